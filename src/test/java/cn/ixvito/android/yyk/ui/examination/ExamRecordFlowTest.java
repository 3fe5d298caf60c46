package cn.ixvito.android.yyk.ui.examination;

import android.widget.TextView;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.otaliastudios.cameraview.engine.CameraEngine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The test exam's recording screen, reached as a user reaches it. No camera opens under
 * Robolectric: the screen reports the camera error; then the test reports what a camera would
 * (opened, recording, picture, video) and the screen runs the face snapshot, the pre-record, the
 * 3-2-1, the first exam node and the save of the record on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamRecordFlowTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void faceSnapshotCountdownNodesAndSave() throws Exception {
        ExamRecordActivity screen = ExamRecordScreens.startRecording(ExamRecordScreens.testExamNotice(ExamRecordScreens.login()));
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, "the camera error");
        assertEquals("调用摄像头失败 #6", ShadowToast.getTextOfLatestToast());

        CameraEngine.Callback camera = ExamRecordCamera.recording(screen);
        assertTrue(screen.findViewById(R.id.buttonFaceScan).isShown());

        ExamRecordScreens.click(screen, R.id.buttonFaceScan);
        assertEquals(screen.getString(R.string.warm7), text(screen, R.id.mastViewText));
        camera.dispatchOnPictureTaken(ExamRecordCamera.picture(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, 4, 4));
        // the snapshot is accepted and the pre-record made: no prepare step here, the 3-2-1 starts
        AppDriver.waitUntil(() -> "3".equals(text(screen, R.id.mastViewText2)), "the 3-2-1");
        AppDriver.waitUntil(() -> screen.findViewById(R.id.stopPanel).isShown(), "the exam start");
        AppDriver.waitUntil(() -> screen.findViewById(R.id.dialog).isShown(), "the first exam node");
        assertEquals("Intro", text(screen, R.id.title));
        AppDriver.idle(11_000); // the node's dialog counts its topic_show_seconds down and closes
        assertFalse(screen.findViewById(R.id.dialog).isShown());

        // the recording ends; the recorder left its file where the screen told it to
        File video = new File(FileManager.getInstance().getDirPath("data", true), "video.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        String md5 = BinaryUtil.calculateBase64Md5(video.getPath());
        camera.dispatchOnVideoRecordingEnd();
        AppDriver.idle(100);
        assertEquals(screen.getString(R.string.warm4), text(screen, R.id.mastViewText));
        camera.dispatchOnVideoTaken(ExamRecordCamera.video(video));
        AppDriver.waitUntil(() -> screen.getString(R.string.warm5).equals(text(screen, R.id.mastViewText)), "the saved record");

        List<VideoRecord> records = ApiClient.getInstance().getExamService().getVideoRecordList(501L, "test").blockingFirst().records;
        assertEquals(1, records.size());
        assertEquals(md5, records.get(0).getVideoFileMd5());
        assertEquals(Long.valueOf(12), records.get(0).getVideoFileSize());
        assertFalse(video.exists());
        assertTrue(FileManager.getInstance().getFile(Md5Util.md5(md5), "data").exists());

        ExamRecordScreens.click(screen, R.id.buttonExit);
        assertTrue(screen.isFinishing());
    }

    private static String text(ExamRecordActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
