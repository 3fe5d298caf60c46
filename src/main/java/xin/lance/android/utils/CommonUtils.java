/*
 * Static helpers around Android APIs: encoding and mirroring bitmaps, formatting second counts as
 * clock text, and turning plain text with newlines into Html. They also read device identifiers,
 * volume, free storage and package version data, and set the music stream volume.
 */
package xin.lance.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import java.io.ByteArrayOutputStream;

public class CommonUtils {

    private static final String TAG = "xin.lance.android.utils.e";

    /**
     * The bitmap must be non-null; it is compressed to lossless PNG in memory.
     */
    public static byte[] bitmapToPng(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static String formatSeconds(Integer seconds) {
        // Null, zero and negative inputs are treated as 1, so they format as "00:01".
        if(seconds == null || seconds < 1) {
            seconds = 1;
        }
        // Example: 3725 gives hour 1, min 2, sec 5 and "01:02:05"; 125 has hour 0 and takes the
        // short form "02:05".
        int hour = seconds / 3600;
        int min = (seconds % 3600) / 60;
        int sec = (seconds % 3600) % 60;
        if (hour <= 0) {
            return String.format("%02d:%02d", min, sec);
        } else {
            return String.format("%02d:%02d:%02d", hour, min, sec);
        }
    }

    public static String formatSecondsLong(Long seconds) {
        // Same clamp and layout as formatSeconds, but with long arithmetic for values beyond the
        // int range.
        if(seconds == null || seconds < 1L) {
            seconds = 1L;
        }
        long hour = seconds / 3600;
        long min = (seconds % 3600) / 60;
        long sec = (seconds % 3600) % 60;
        if (hour <= 0) {
            return String.format("%02d:%02d", min, sec);
        } else {
            return String.format("%02d:%02d:%02d", hour, min, sec);
        }
    }

    /**
     * 翻转图片
     *
     * @param bmp
     * @return
     */
    public static Bitmap flipHorizontal(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // Create new bitmap
        Matrix m = new Matrix();
        // Scaling x by -1 mirrors the image left to right; createBitmap applies the matrix with
        // filtering because the last argument is true.
        m.postScale(-1, 1);   //镜像水平翻转
        Bitmap ret = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
        // The source is recycled, so callers must use only the returned bitmap afterwards.
        bmp.recycle();
        return ret;
    }

    public static Spanned toHtml(String text) {
        if (StringUtils.isEmpty(text)) {
            // Text that StringUtils.isEmpty rejects shows as a single dash instead of an empty
            // span.
            return new SpannedString("-");
        }
        // Replacing \r\n before \n turns a Windows line ending into one <br/> instead of leaving a
        // stray \r in front of it.
        text = text.replace("\r\n", "<br/>").replace("\n", "<br/>");
        Spanned html;
        // The overload with flags exists only from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            html = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
        }else{
            html = Html.fromHtml(text);
        }
        return html;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取设备配置音量大小
     */
    public static int getVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reads the current STREAM_MUSIC level, in the same units as getMaxVolume and setVolume.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 获取硬盘剩余空间
     *
     * @return 单位MB
     */
    public static long getAvailableStorageMb(Context context) {
        long start = System.currentTimeMillis();
        StatFs fsStat = new StatFs(context.getFilesDir().getAbsolutePath());
        long blockSize = fsStat.getBlockSizeLong();
        long blocks = fsStat.getAvailableBlocksLong();
        // Available bytes are blocks times block size; for example, 1000 blocks of 4096 bytes make
        // 4096000 bytes, which integer division turns into 3 MB.
        long bytes = blocks * blockSize;
        long mb = bytes / 1024L / 1024L;
        Logger.debugWithTag(TAG,"getFsAvalable Use Time: "+(System.currentTimeMillis()-start)/1000);
        return mb;
    }

    /**
     * 获取设备最大音量
     */
    public static int getMaxVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getRawResourceId(Context context, String resourceName) {
        return context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
    }

    /**
     * 获取应用版本号
     *
     * @return 版本号，获取失败返回-1
     */
    public static long getVersionCode(Context context) {
        long versionCode = -1;
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Reads the int versionCode field; -1 is returned when the package lookup fails.
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取应用版本名
     *
     * @return 版本名，获取失败返回null
     */
    public static String getVersionName(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packInfo.versionName;
    }


    public static boolean isDebuggable(Context ctx) {

        boolean debuggable = false;
        try {
            ApplicationInfo appinfo = ctx.getApplicationInfo();
            // Any exception leaves debuggable false.
            debuggable = ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {

        }
        return debuggable;
    }

    /**
     * 设置音量大小
     *
     * @param context
     * @param volume
     */
    public static void setVolume(Context context, int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Devices with fixed volume skip the call; flag 0 changes the level without showing the
        // system volume UI.
        if (!audioManager.isVolumeFixed()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    public static void setVolumeToMax(Context context) {
        setVolume(context, getMaxVolume(context));
    }


}
