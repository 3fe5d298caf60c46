package cn.ixvito.android.yyk.ui.examination;

import android.view.View;
import android.widget.TextView;

import com.otaliastudios.cameraview.engine.CameraEngine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.ixvito.android.facedetector.PreviewFrames;
import cn.ixvito.android.facedetector.YuvJpegShadow;
import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Face auto-capture on the recording screen: preview frames reach the face detector through the screen's
 * frame processor; a centred face marks the view, and the eighth centred face in a row takes the
 * face snapshot by itself; a frame without a face starts the count again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = YuvJpegShadow.class)
public class ExamRecordFaceCaptureTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void eightCentredFacesInARowTakeTheSnapshot() throws Exception {
        ExamRecordActivity screen = ExamRecordScreens.startRecording(ExamRecordScreens.testExamNotice(ExamRecordScreens.login()));
        CameraEngine.Callback camera = ExamRecordCamera.engine(screen.findViewById(R.id.camera));
        View faceMark = screen.findViewById(R.id.watermark);

        for (int hits = 1; hits <= 4; hits++) {
            stream(camera, screen, hits, true);
        }
        assertEquals(View.VISIBLE, faceMark.getVisibility());
        stream(camera, screen, 0, false);
        assertEquals(View.GONE, faceMark.getVisibility());

        for (int hits = 1; hits <= 7; hits++) {
            stream(camera, screen, hits, true);
        }
        assertTrue(screen.findViewById(R.id.bottomPanel).isShown());
        stream(camera, screen, 8, true);
        assertEquals(screen.getString(R.string.warm7), ((TextView) screen.findViewById(R.id.mastViewText)).getText().toString());
        assertTrue(screen.findViewById(R.id.mastView).isShown());
    }

    /** Sends a preview frame, again if the detector dropped it while busy, until the screen has counted `hits`. */
    private static void stream(CameraEngine.Callback camera, ExamRecordActivity screen, int hits, boolean face) throws Exception {
        for (int tries = 0; tries < 10; tries++) {
            camera.dispatchFrame(face ? PreviewFrames.frame(220, 140, 200) : PreviewFrames.frame(0, 0, 0));
            for (int wait = 0; wait < 20; wait++) {
                AppDriver.idle(50);
                if (screen.faceHitCount == hits) {
                    return;
                }
                Thread.sleep(50);
            }
        }
        throw new AssertionError("the screen did not count " + hits + " centred faces");
    }
}
