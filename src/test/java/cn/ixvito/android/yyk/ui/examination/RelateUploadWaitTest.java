/*
 * Checks the upload confirm's verify against an RxJava computation clock moved by hand. Verify
 * before any upload must toast the not-uploaded message and keep the screen open. Then the second
 * phone uploads and verify passes. After that, moving the clock by 120 s must leave the screen
 * open with its relate panel hidden. The clock is installed before the confirm screen opens, and
 * the upload wait runs on it.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The upload confirm's verify: before the second phone has uploaded, 验证 says so and the screen waits; once
 * verified, the 120 s upload wait no longer closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RelateUploadWaitTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server(); // before the app's Application builds its API client
    }

    @Test
    public void verifyWaitsForTheUploadAndThenStopsTheWait() throws Exception {
        DualScanActivity dual = DualScanScreens.startDualScan();
        DualScanScreens.recordMonitorVideo(DualScanScreens.waitForQr(dual), "a small monitor video".getBytes());
        TestScheduler clock = new TestScheduler(); // the upload wait's clock, advanced by hand
        // Installed before the confirm screen opens so the screen's timed wait is scheduled on
        // this clock instead of real time.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Activity confirm = DualScanScreens.openUploadConfirm(dual);
        Bitmap qr = DualScanScreens.waitForQr(confirm);

        DualScanScreens.click(confirm, R.id.relateUploadVerify);
        // The exact toast text is compared, so a wording change in the app breaks this wait.
        AppDriver.waitUntil(() -> "监控视频尚未上传，请稍后再验证".equals(ShadowToast.getTextOfLatestToast()), "not uploaded yet");
        assertFalse(confirm.isFinishing());

        Activity upload = AppDriver.waitForNext(DualScanScreens.scanOnSecondPhone(qr));
        DualScanScreens.click(upload, R.id.buttonPlay);
        AppDriver.next(upload);
        DualScanScreens.click(upload, R.id.submit);
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil(() -> {
            // Each poll moves the clock 200 ms, so work timed on the computation scheduler can go
            // on while the test waits for the flag.
            clock.advanceTimeBy(200, TimeUnit.MILLISECONDS);
            return DualScanScreens.serverState(qr).relateRecord.upload_flag == 1;
        }, "the upload in the shared state");

        DualScanScreens.click(confirm, R.id.relateUploadVerify);
        AppDriver.waitUntil(() -> confirm.findViewById(R.id.bottomPanel).getVisibility() == View.VISIBLE, "the verify passed");
        // Runs every timer due within the next 120 s at once; idle then lets any main-thread work
        // those timers posted run before the checks.
        clock.advanceTimeBy(120, TimeUnit.SECONDS);
        AppDriver.idle(1000);
        assertFalse(confirm.isFinishing());
        assertEquals(View.GONE, confirm.findViewById(R.id.relatePanel).getVisibility());
    }
}
