/*
 * Runs the collector against Robolectric's content resolver. One test sends a log through
 * CollectorService.sendLog, polls the provider until the log is stored and checks its fields. The
 * other inserts rows for today and yesterday and then triggers the provider's cleanup.
 */
package app.collector;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.collector.data.LogItem;
import app.collector.data.LogProvider;
import xin.lance.android.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CollectorServiceTest {

    @Test
    public void sentLogLandsInProviderWithDeviceColumnsInPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before sending, because the sn column checked below must equal the id set here.
        TestLogs.giveDeviceAnId(app);
        CollectorService.sendLog("SCREEN", "enter", new JSONObject().put("screen", "login"));

        LogItem item = TestLogs.waitFor(app, "SCREEN", 1).get(0);
        assertEquals("enter", item.name);
        assertEquals("login", new JSONObject(item.info).getString("screen"));
        assertEquals(Build.PRODUCT, item.product);
        assertEquals(Build.DISPLAY, item.display);
        assertEquals(Build.BOARD, item.board);
        assertEquals("a1b2c3d4e5f60718", item.sn);
        assertNotNull(item.seq);
        // The stored time is the failure message. The pattern wants a four-digit year, a date, and
        // a time down to milliseconds.
        assertTrue(item.time, item.time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void expiredCleanupDeletesOlderDaysAndKeepsToday() {
        Application app = RuntimeEnvironment.getApplication();
        TestLogs.giveDeviceAnId(app);
        ContentResolver resolver = app.getContentResolver();
        String today = DateUtils.formatNow(DateUtils.dateCompactFormat);
        String yesterday = DateUtils.format(DateUtils.getYesterday(), DateUtils.dateCompactFormat);
        // The first argument is the compact day string, the same key readLogs takes below, so each
        // row is filed under its own day.
        LogProvider.insertLog(resolver, today, "t", "c", "CLEANUP", "today", null);
        LogProvider.insertLog(resolver, yesterday, "t", "c", "CLEANUP", "yesterday", null);

        // The test expects a delete on this checkDelete path to drop the yesterday row and keep
        // today's. Both days are checked below.
        resolver.delete(Uri.parse("content://cn.ixvito.android.collector.provider/checkDelete"), null, null);
        assertEquals(1, TestLogs.of(app, "CLEANUP").size());
        assertTrue(LogProvider.readLogs(resolver, yesterday).isEmpty());
    }
}
