/*
 * Runs the recording screen twice, reached through the notice each time. In the first run the
 * camera is opened and recording through ExamRecordCamera, and a face snapshot is taken so the
 * exam starts. Back and the stop-panel button each raise a confirmation: cancel leaves the screen
 * running, OK finishes it. In the second run a video arrives with no face snapshot, and cancelling
 * the upload must leave the presenter with no subscriptions.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.DialogInterface;

import com.otaliastudios.cameraview.engine.CameraEngine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.ExamRecordPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The recording's stop: once the exam runs, back and the stop button ask first; cancel carries on, OK ends
 * the exam (the camera reports no recording under Robolectric, so the screen closes at once).
 */
@RunWith(RobolectricTestRunner.class)
public class ExamRecordStopTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void backAndStopAskFirst() throws Exception {
        ExamRecordActivity screen = ExamRecordScreens.startRecording(ExamRecordScreens.testExamNotice(ExamRecordScreens.login()));
        CameraEngine.Callback camera = ExamRecordCamera.recording(screen);
        // The face scan followed by a reported picture starts the exam; the stop panel shows only
        // once the exam runs.
        ExamRecordScreens.click(screen, R.id.buttonFaceScan);
        camera.dispatchOnPictureTaken(ExamRecordCamera.picture(new byte[]{(byte) 0xFF, (byte) 0xD8, 1}, 4, 4));
        AppDriver.waitUntil(() -> screen.findViewById(R.id.stopPanel).isShown(), "the exam start");

        screen.onBackPressed();
        assertTrue(AppDriver.latestDialog().isShowing());
        AppDriver.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps the exam going, so the screen is not finishing.
        assertFalse(screen.isFinishing());

        ExamRecordScreens.click(screen, R.id.stopPanelButton);
        assertTrue(AppDriver.latestDialog().isShowing());
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRecordingWithoutAFaceEndsTheUploadWait() throws Exception {
        ExamRecordActivity screen = ExamRecordScreens.startRecording(ExamRecordScreens.testExamNotice(ExamRecordScreens.login()));
        CameraEngine.Callback camera = ExamRecordCamera.recording(screen);
        // The video is reported before any face snapshot, and the temp file behind it is empty.
        camera.dispatchOnVideoTaken(ExamRecordCamera.video(File.createTempFile("exam", ".mp4"))); // no face captured
        AppDriver.idle(100);
        ExamRecordPresenter recorder = PresenterRegistry.get(ExamRecordPresenter.class);
        recorder.cancelUpload();
        // After cancelUpload the presenter's composite must hold no subscriptions.
        assertEquals(0, recorder.getCompositeDisposable().size());
    }
}
