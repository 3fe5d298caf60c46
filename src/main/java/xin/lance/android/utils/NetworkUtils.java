/*
 * Reports connectivity as short labels and booleans, using the Android connectivity, telephony and
 * wifi services. toGeneration maps a TelephonyManager network type to a generation number, and
 * getMobileGeneration reads the current type when READ_PHONE_STATE is granted. getNetworkType
 * combines the active network with that number into a label such as "wifi", "4g" or "disconnect".
 * isNetworkAvailable derives from that label, while isConnected queries the wifi and mobile
 * network entries directly, so the two can disagree for other network types.
 */
package xin.lance.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * Android网络工具类
 */
public class NetworkUtils {
    /**
     * 获取网络类型
     *
     * @param type {@link TelephonyManager#getNetworkType()}返回的网络类型常量
     * @return 网络类型[0-5]
     */
    public static int toGeneration(int type) {
        // Returns 1 for GSM, 2 to 5 for the grouped radio families, and 0 for any type not listed,
        // including NETWORK_TYPE_UNKNOWN; for example, NETWORK_TYPE_LTE gives 4.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            default:
                return 0;
        }
    }

    public static int getMobileGeneration(Context ctx) {
        // A value of -1 marks a missing telephony service or a denied READ_PHONE_STATE permission,
        // distinct from 0 for an unrecognised type.
        int ret = -1;
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                ret = toGeneration(manager.getNetworkType());
            }
        }

        return ret;
    }

    /**
     * 获取网络类型的名称
     *
     * @param type 参考{@link TelephonyManager#getNetworkType()}
     * @return 名称
     */
    public static String generationName(int type) {
        // Goes through toGeneration, so it expects a raw TelephonyManager type and not a
        // generation number. For example, passing 4 yields "2g" because 4 is NETWORK_TYPE_CDMA.
        switch (toGeneration(type)) {
            case 0:
                return "unknown";
            case 1:
                return "gsm";
            case 2:
                return "2g";
            case 3:
                return "3g";
            case 4:
                return "4g";
            case 5:
                return "5g";
            default:
        }

        return "unknown";
    }

    /**
     * 获取网络类型
     */
    public static String getNetworkType(Context context) {
        // Stays "disconnect" when there is no connectivity service, no active network, or the
        // active network is not connected.
        String ret = "disconnect";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                int type = networkInfo.getType();
                if (ConnectivityManager.TYPE_WIFI == type) {
                    ret = "wifi";
                } else if (ConnectivityManager.TYPE_MOBILE == type) {
                    // Example: a connected mobile network on LTE with the permission granted gives
                    // generation 4 and the label "4g"; without the permission it gives -1 and
                    // "unknown".
                    int generation = getMobileGeneration(context);
                    // 无权限(-1)时为"unknown"
                    if (generation <= 0) {
                        ret = "unknown";
                    } else if (generation == 1) {
                        ret = "gsm";
                    } else if (generation == 2) {
                        ret = "2g";
                    } else if (generation == 3) {
                        ret = "3g";
                    } else if (generation == 4) {
                        ret = "4g";
                    } else if (generation == 5) {
                        ret = "5g";
                    }
                } else {
                    // Active networks that are neither wifi nor mobile are labelled "unknown" but
                    // still count as connected.
                    ret = "unknown";
                }
            }
        }

        return ret;
    }

    /**
     * Gets wifi connected status.
     *
     * @param context The context.
     * @return wifi connected status.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State state = wifiNetworkInfo.getState();
        return NetworkInfo.State.CONNECTED == state;
    }

    /**
     * Gets mobile data connected status.
     *
     * @param context The context.
     * @return mobile connected status.
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetworkInfo == null) {
            return false; // 无移动网络的设备(如仅wifi的平板)
        }
        NetworkInfo.State state = mobileNetworkInfo.getState();
        return NetworkInfo.State.CONNECTED == state;
    }

    /**
     * 判断设备是否有可用的网络
     *
     * @return 是否已连接
     */
    public static boolean isNetworkAvailable(Context context) {
        // True for any connected active network, even one labelled "unknown", since only
        // "disconnect" counts as unavailable.
        return !"disconnect".equals(getNetworkType(context));
    }

    /**
     * Gets wifi enabled status.
     *
     * @param context The context.
     * @return wifi enabled status.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Only WIFI_STATE_ENABLED counts; the enabling and disabling transition states return
        // false.
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * Gets connected status.
     *
     * @param context The context.
     * @return connected status.
     */
    public static boolean isConnected(Context context) {
        // Only checks the wifi and mobile entries, so a connection over another type makes this
        // false while isNetworkAvailable is true.
        return isWifiConnected(context) || isMobileConnected(context);
    }
}
