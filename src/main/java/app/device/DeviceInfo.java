/*
 * Holds device and app identification values in static fields and methods, so every caller in the
 * process shares one copy. The custom, Android and generated IDs all read "unknow" until their
 * setter or init method runs, so the init methods must be called before the getters give real
 * values. Board, device, display and product are read live from android.os.Build on each call,
 * while the platform name and version code are fixed literals.
 */
package app.device;

import android.content.Context;
import android.os.Build;

import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.ObjectId;

/**
 * 设备参数，均为静态值
 */
public class DeviceInfo {
    // 自定义标识
    private static String customId = "unknow";
    private static String androidId = "unknow";
    // 生成的ID
    private static String uuid = "unknow";

    public static String getCustomId() {
        return customId;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getDisplay() {
        return Build.DISPLAY;
    }

    public static String getPlatformName() {
        return "YYKAndroid";
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String newObjectId() {
        return new ObjectId().toString();
    }

    public static int getVersionCode() {
        return 1;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getUuid() {
        return uuid;
    }

    public static void initAndroidId(Context context) {
        setAndroidId(CommonUtils.getAndroidId(context));
    }

    public static void initUuid(Context context) {
        // The context argument is not used. Each call makes a new ObjectId string and overwrites
        // uuid, so the value stays stable only if this runs once per process.
        uuid = newObjectId();
    }

    public static void setCustomId(String customId) {
        DeviceInfo.customId = customId;
    }

    public static void setAndroidId(String androidId) {
        DeviceInfo.androidId = androidId;
    }
}
