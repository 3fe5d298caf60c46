/*
 * Reaches into a CameraView for the callback its engine would call, and builds the results that
 * such a callback carries. recording() reports the camera opened and then recording started
 * through that callback. It idles after each step so the screen handles one event before the next.
 * picture() and video() fill the library's result stubs, created through their non-public
 * constructors, for dispatchOnPictureTaken and dispatchOnVideoTaken.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;

import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.AudioCodec;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.engine.CameraEngine;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;

/**
 * The camera's side of a CameraView: no camera opens under Robolectric, so the tests report what a
 * camera engine reports, through the view's own dispatcher (its listeners run as on a device).
 */
class ExamRecordCamera {

    /**
     * mCameraCallbacks is private in CameraView, so it is read by reflection; events passed to it
     * go through the view's dispatcher to the screen's listeners.
     */
    static CameraEngine.Callback engine(CameraView view) throws Exception {
        Field callbacks = CameraView.class.getDeclaredField("mCameraCallbacks");
        callbacks.setAccessible(true);
        return (CameraEngine.Callback) callbacks.get(view);
    }

    /** The screen's camera opens and starts recording, as a device's engine reports it; returns the engine's callback. */
    static CameraEngine.Callback recording(Activity screen) throws Exception {
        CameraEngine.Callback camera = engine(screen.findViewById(R.id.camera));
        // Opening is reported first and given 600 ms, so the screen has handled it before the
        // recording start is dispatched.
        camera.dispatchOnCameraOpened(options());
        AppDriver.idle(600);
        camera.dispatchOnVideoRecordingStart();
        AppDriver.idle(100);
        return camera;
    }

    /**
     * An empty anonymous subclass yields a CameraOptions instance for the open event, with no
     * capability set by the test.
     */
    static CameraOptions options() {
        return new CameraOptions() {
        };
    }

    static PictureResult.Stub picture(byte[] jpeg, int width, int height) throws Exception {
        PictureResult.Stub stub = stub(PictureResult.Stub.class);
        stub.data = jpeg;
        stub.size = new Size(width, height);
        stub.facing = Facing.BACK;
        return stub;
    }

    static VideoResult.Stub video(File file) throws Exception {
        VideoResult.Stub stub = stub(VideoResult.Stub.class);
        stub.file = file;
        stub.facing = Facing.BACK;
        // Portrait 720 by 1280, back camera, device-default codecs and audio on, the fields a
        // finished video result carries.
        stub.size = new Size(720, 1280);
        stub.videoCodec = VideoCodec.DEVICE_DEFAULT;
        stub.audioCodec = AudioCodec.DEVICE_DEFAULT;
        stub.audio = Audio.ON;
        return stub;
    }

    /**
     * getDeclaredConstructor with setAccessible reaches the no-argument constructor even though it
     * is not public; a type without one throws NoSuchMethodException.
     */
    private static <T> T stub(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
