package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.otaliastudios.cameraview.CameraView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.entity.DualRecord;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The second phone scans the main phone's QR code, records the monitor video and saves
 * it: the relate record on the server gets the video, the shared state says "stopped by the
 * second phone" (2), which closes the main phone's scan screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RelateRecordTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server(); // before the app's Application builds its API client
    }

    @Test
    public void secondPhoneRecordsAndSavesTheMonitorVideo() throws Exception {
        DualScanActivity dual = DualScanScreens.startDualScan();
        Bitmap qr = DualScanScreens.waitForQr(dual);
        Activity relate = AppDriver.waitForNext(DualScanScreens.scanOnSecondPhone(qr));
        assertEquals(RelateRecordActivity.class, relate.getClass());
        DualRecord state = DualScanScreens.serverState(qr);

        // the screen asked for portrait: Android reports the rotation, then the camera opens
        relate.onConfigurationChanged(relate.getResources().getConfiguration());
        CameraView camera = relate.findViewById(R.id.camera);
        DualScanScreens.cameraOpened(camera);
        TextView remaining = relate.findViewById(R.id.warn);
        AppDriver.waitUntil(() -> remaining.getText().toString().startsWith("剩余录制时间："), "the recording countdown");

        // the recorder writes where the screen asked it to
        File file = new File(FileManager.getInstance().getDirPath("data", true), "video.mp4");
        byte[] video = "a small monitor video".getBytes();
        DualScanScreens.recordVideo(camera, file, video);
        TextView mask = relate.findViewById(R.id.mastViewText);
        AppDriver.waitUntil(() -> relate.findViewById(R.id.buttonExit).getVisibility() == View.VISIBLE, "the video saved");
        assertEquals("监控视频录制完成", mask.getText().toString());

        String md5 = BinaryUtil.calculateBase64Md5(video);
        assertTrue(FileManager.getInstance().getFile(Md5Util.md5(md5), "data").exists());
        VideoRecord saved = ApiClient.getInstance().getExamService().getVideoRecordDetail(state.relateRecord.record_id)
                .execute().body().recordDetail.record;
        assertEquals(md5, saved.video_file_md5);
        assertEquals(Long.valueOf(video.length), saved.video_file_size);
        assertEquals(state.record.record_id, saved.parent_record_id);
        AppDriver.waitUntil(() -> Long.valueOf(2).equals(DualScanScreens.serverState(qr).stopFlag), "stop flag 2");
        AppDriver.waitUntil(dual::isFinishing, "the main phone's scan screen closed");

        DualScanScreens.click(relate, R.id.buttonExit);
        assertTrue(relate.isFinishing());
    }

    @Test
    public void aPhoneAlreadyUprightRecordsWithoutARotation() throws Exception {
        DualScanActivity dual = DualScanScreens.startDualScan();
        Activity relate = AppDriver.waitForNext(DualScanScreens.scanOnSecondPhone(DualScanScreens.waitForQr(dual)));
        // portrait asked of a portrait device: no configuration change comes, the camera opens from onResume
        DualScanScreens.cameraOpened(relate.findViewById(R.id.camera));
        TextView remaining = relate.findViewById(R.id.warn);
        AppDriver.waitUntil(() -> remaining.getText().toString().startsWith("剩余录制时间："), "the recording countdown");
    }
}
