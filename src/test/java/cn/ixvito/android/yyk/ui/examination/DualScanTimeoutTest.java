package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dual scan's wait: the main phone waits its 120 ticks (119 s) for the second phone, then closes the scan screen and marks the session aborted (-1). */
@RunWith(RobolectricTestRunner.class)
public class DualScanTimeoutTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server(); // before the app's Application builds its API client
    }

    @Test
    public void noSecondPhoneFor120SecondsAbortsTheSession() throws Exception {
        Activity notice = DualScanScreens.openExamNotice();
        TestScheduler clock = new TestScheduler(); // the countdown's clock, advanced by hand
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        notice.findViewById(R.id.buttonStart).performClick();
        DualScanActivity dual = (DualScanActivity) AppDriver.waitForNext(notice);
        Bitmap qr = DualScanScreens.waitForQr(dual);
        AppDriver.idle(500);
        clock.triggerActions();
        AppDriver.idle(100);

        // 120 ticks a second apart, the first at once: 119 s of countdown shown, then the end
        assertEquals("剩余时间：01:59", AppDriver.visibleText(dual.findViewById(R.id.time_out)).trim());
        clock.advanceTimeBy(118, TimeUnit.SECONDS);
        AppDriver.idle(100);
        assertEquals("剩余时间：00:01", AppDriver.visibleText(dual.findViewById(R.id.time_out)).trim());
        assertFalse(dual.isFinishing());

        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        AppDriver.waitUntil(dual::isFinishing, "the scan screen closed");
        AppDriver.waitUntil(() -> Long.valueOf(-1).equals(DualScanScreens.serverState(qr).stopFlag), "stop flag -1");
        assertTrue(dual.isFinishing());
    }
}
