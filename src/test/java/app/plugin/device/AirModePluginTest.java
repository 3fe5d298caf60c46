/*
 * Sends airplane-mode on twice, then off, and expects two logs, one per real change, so the
 * repeated on must not be logged again.
 */
package app.plugin.device;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.collector.TestLogs;
import app.collector.data.LogItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AirModePluginTest {

    @Test
    public void logsEachRealChangeOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestLogs.giveDeviceAnId(app);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        // Runs the main looper's queued work, so the receivers handle all three broadcasts before
        // the logs are polled.
        shadowOf(Looper.getMainLooper()).idle();

        TestLogs.waitFor(app, "AIRMODE", 2);
        // waitFor returns as soon as two logs exist. This pause gives a wrongly logged third entry
        // time to arrive before the exact count is checked.
        Thread.sleep(200);
        List<LogItem> items = TestLogs.of(app, "AIRMODE");
        assertEquals(2, items.size());
        // Compared as sets, so the order in which the rows come back does not matter.
        assertEquals(new HashSet<>(Arrays.asList("AIRMODE_ON", "AIRMODE_OFF")),
                new HashSet<>(Arrays.asList(items.get(0).name, items.get(1).name)));
    }
}
