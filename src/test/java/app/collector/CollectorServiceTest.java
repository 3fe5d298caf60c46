package app.collector;

import android.app.Application;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.collector.data.LogItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CollectorServiceTest {

    @Test
    public void sentLogLandsInProviderWithDeviceColumnsInPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        assertTrue(item.time, item.time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }
}
