package cn.ixvito.android.facedetector;

import android.graphics.ImageFormat;

import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.size.Size;

import java.util.Arrays;

/** Camera preview frames for the face detection tests. */
public class PreviewFrames {
    private static final int WIDTH = 640, HEIGHT = 480;

    /** A grey NV21 preview frame as the camera's frame manager hands it out, with a bright size x size patch at x, y. */
    public static Frame frame(int x, int y, int size) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int row = y; row < y + size; row++) {
            Arrays.fill(nv21, row * WIDTH + x, row * WIDTH + x + size, (byte) 250);
        }
        ByteBufferFrameManager frames = new ByteBufferFrameManager(1, null);
        frames.setUp(ImageFormat.NV21, new Size(WIDTH, HEIGHT), new Angles());
        return frames.getFrame(nv21, System.currentTimeMillis());
    }
}
