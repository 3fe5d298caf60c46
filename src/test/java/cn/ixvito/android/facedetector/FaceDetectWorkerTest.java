package cn.ixvito.android.facedetector;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.otaliastudios.cameraview.frame.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Camera preview frames (NV21, as Camera1 hands them to CameraView's frame processors) go
 * to the worker, which decodes them, asks MTCNN (the libmtcnn stand-in) for a face and maps its box
 * to the view. The App started the worker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = YuvJpegShadow.class)
public class FaceDetectWorkerTest {
    private static final int VIEW_WIDTH = 320, VIEW_HEIGHT = 480;

    private static class Result {
        final boolean hasFace;
        final RectF face;
        final Bitmap bitmap;

        Result(boolean hasFace, RectF face, Bitmap bitmap) {
            this.hasFace = hasFace;
            this.face = face;
            this.bitmap = bitmap;
        }
    }

    @Test
    public void aFaceLikePatchIsFoundAndMappedToTheViewAUniformFrameHasNone() throws Exception {
        BlockingQueue<Result> results = new LinkedBlockingQueue<>();
        FaceDetectWorker.setCallback((bitmap, hasFace, frameId, face) -> results.add(new Result(hasFace, face, bitmap)));

        // a bright 200x200 patch in the middle of a grey frame
        Result found = detect(PreviewFrames.frame(220, 140, 200), results);
        assertTrue(found.hasFace);
        // the frame is decoded at a quarter and fitted to the 320x480 view: x2, 120 px down
        assertEquals(110, found.face.left, 4);
        assertEquals(190, found.face.top, 4);
        assertEquals(210, found.face.right, 4);
        assertEquals(290, found.face.bottom, 4);
        assertTrue(FaceDetectWorker.isFaceCenter(found.face, 0, VIEW_HEIGHT, VIEW_WIDTH));
        assertFalse(found.bitmap.isRecycled());

        Result none = detect(PreviewFrames.frame(0, 0, 0), results);
        assertFalse(none.hasFace);
        assertNull(none.face);
    }

    @Test
    public void aModelAssetThatCannotBeCopiedLeavesNoFileBehind() {
        // the models are not in this build's assets
        new MTCNN(RuntimeEnvironment.getApplication());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mtcnn/det1.bin").exists());
    }

    @Test
    public void onlyAFaceInTheMiddleBandIsCentred() {
        assertTrue(FaceDetectWorker.isFaceCenter(new RectF(110, 190, 210, 290), 0, VIEW_HEIGHT, VIEW_WIDTH));
        // too far left, too high, too wide
        assertFalse(FaceDetectWorker.isFaceCenter(new RectF(40, 190, 140, 290), 0, VIEW_HEIGHT, VIEW_WIDTH));
        assertFalse(FaceDetectWorker.isFaceCenter(new RectF(110, 60, 210, 160), 0, VIEW_HEIGHT, VIEW_WIDTH));
        assertFalse(FaceDetectWorker.isFaceCenter(new RectF(50, 150, 270, 370), 0, VIEW_HEIGHT, VIEW_WIDTH));
        assertFalse(FaceDetectWorker.isFaceCenter(null, 0, VIEW_HEIGHT, VIEW_WIDTH));
    }

    /** Posts the frame as a camera streams its frames (the worker drops those that come while it is busy) until a result comes. */
    private static Result detect(Frame frame, BlockingQueue<Result> results) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            FaceDetectWorker.postFrame(frame, VIEW_WIDTH, VIEW_HEIGHT, false);
            Result result = results.poll(100, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no face result");
    }
}
