/*
 * Runs the dual-phone upload with both phones in one process. The main phone's dual scan records a
 * monitor video; its upload confirm screen then shows a QR whose shared server state carries the
 * start_upload command. The second phone scans that QR, previews the video and submits it. The
 * main phone's verify runs only after the done dialog and upload_flag 1 appear. It must then show
 * the bottom panel, hide the relate panel and keep the screen open.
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

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main phone's upload confirm shows an upload QR code; the second phone scans it,
 * previews and uploads the monitor video; the main phone's 验证 then finds it uploaded and shows
 * its own upload.
 */
@RunWith(RobolectricTestRunner.class)
public class RelateUploadTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server(); // before the app's Application builds its API client
    }

    @Test
    public void secondPhoneUploadsThenMainPhoneVerifies() throws Exception {
        DualScanActivity dual = DualScanScreens.startDualScan();
        // Records on the second phone first, as the record test does, so a monitor video exists to
        // upload.
        DualScanScreens.recordMonitorVideo(DualScanScreens.waitForQr(dual), "a small monitor video".getBytes());

        Activity confirm = DualScanScreens.openUploadConfirm(dual);
        Bitmap qr = DualScanScreens.waitForQr(confirm);
        assertEquals("start_upload", DualScanScreens.serverState(qr).command);

        Activity upload = AppDriver.waitForNext(DualScanScreens.scanOnSecondPhone(qr));
        assertEquals(RelateUploadActivity.class, upload.getClass());
        DualScanScreens.click(upload, R.id.buttonPlay);
        // The play button starts the preview screen, which AppDriver.next returns as the upload
        // screen's next started screen.
        assertEquals(VideoPreviewActivity.class, AppDriver.next(upload).getClass());
        DualScanScreens.click(upload, R.id.submit);
        // Confirms the dialog that submit opens, which starts the upload.
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil(() -> AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView()).contains("监控视频上传完成"), "the upload done");
        // The done dialog can show before the shared state changes, so the flag is waited for on
        // its own before verifying.
        AppDriver.waitUntil(() -> DualScanScreens.serverState(qr).relateRecord.upload_flag == 1, "the upload in the shared state");

        DualScanScreens.click(confirm, R.id.relateUploadVerify);
        AppDriver.waitUntil(() -> confirm.findViewById(R.id.bottomPanel).getVisibility() == View.VISIBLE, "the verify passed");
        assertEquals(View.GONE, confirm.findViewById(R.id.relatePanel).getVisibility());
        assertTrue(!confirm.isFinishing());
    }
}
