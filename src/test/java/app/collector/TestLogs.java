package app.collector;

import android.app.Application;
import android.provider.Settings;

import java.util.List;

import app.collector.data.LogItem;
import app.collector.data.LogProvider;
import app.device.DeviceInfo;
import xin.lance.android.utils.DateUtils;

/** Reads back what the collector stored today, for tests. */
public class TestLogs {

    /** A device has an Android id (the log table requires it); Robolectric's has none. */
    public static void giveDeviceAnId(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DeviceInfo.initAndroidId(app);
    }

    public static List<LogItem> of(Application app, String type) {
        return LogProvider.readLogsWithSelection(app.getContentResolver(),
                DateUtils.formatNow(DateUtils.dateCompactFormat), "c_type = ?", new String[]{type});
    }

    /** Waits up to 5 s for at least count logs of the type (the collector writes on its own thread). */
    public static List<LogItem> waitFor(Application app, String type, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<LogItem> items = of(app, type);
            if (items.size() >= count) {
                return items;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + count + " logs of " + type + ": " + of(app, type).size());
    }
}
