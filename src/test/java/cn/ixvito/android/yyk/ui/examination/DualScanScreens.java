package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.ui.home.UserLogin;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.ExamFormalPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.remote.entity.DualRecord;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import cn.ixvito.android.yyk.remote.response.CacheResult;
import cn.ixvito.android.yyk.ui.login.MobileLoginActivity;
import xin.lance.android.utils.AesUtil;
import xin.lance.android.utils.FileManager;

import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.io.UncheckedIOException;

import static org.robolectric.Shadows.shadowOf;

/** The two phones of the dual recording as a user drives them: student 1002 (school S2002, group 601). */
class DualScanScreens {
    static final String CERT = "11010120060202567X", NAME = "Li Xiaohong", MOBILE = "13800000002";

    /** Main phone: starts the app, accepts the agreement, logs in by SMS code, opens Violin's test exam and starts it. */
    static DualScanActivity startDualScan() throws Exception {
        Activity notice = openExamNotice();
        notice.findViewById(R.id.buttonStart).performClick();
        return (DualScanActivity) AppDriver.waitForNext(notice);
    }

    /** Main phone: starts the app, accepts the agreement, logs in by SMS code, opens Violin's test exam notice. */
    static Activity openExamNotice() throws Exception {
        Activity main = UserLogin.as(CERT, NAME, MOBILE);
        // the launch screen, finished but not destroyed under Robolectric, still hears the login and
        // asks for the main screen a second time: Android would have destroyed it
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        roomForVideos();
        RecyclerView list = main.findViewById(R.id.list);
        AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, "the exam list");
        View testButton = null;
        for (int i = 0; testButton == null; i++) {
            list.scrollToPosition(i);
            AppDriver.idle(100);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView name = holder.itemView.findViewById(R.id.textGroupName);
            View button = holder.itemView.findViewById(R.id.buttonTextExam);
            if (button != null && name.getText().toString().startsWith("Violin")) {
                testButton = button;
            }
        }
        testButton.performClick();
        Activity notice = AppDriver.waitForNext(main);
        View start = notice.findViewById(R.id.buttonStart);
        AppDriver.waitUntil(() -> start.isEnabled() && notice.findViewById(R.id.body).getVisibility() == View.VISIBLE, "the exam notice");
        return notice;
    }

    /** Main phone: the upload confirm of the exam's record, opened as the record list opens it. */
    static Activity openUploadConfirm(Activity from) {
        VideoRecord record = ApiClient.getInstance().getExamService().getVideoRecordList(601L, "test").blockingFirst().records.get(0);
        Intent open = new Intent(from, UploadConfirmActivity.class)
                .putExtra("VideoRecord", record).putExtra("ExamType", "test")
                .putExtra("EntityExamFormal", PresenterRegistry.get(ExamFormalPresenter.class).getResult().mEntityExamFormal);
        return Robolectric.buildActivity(UploadConfirmActivity.class, open).setup().get();
    }

    /** The QR code the main phone shows, once it shows one. */
    static Bitmap waitForQr(Activity screen) throws Exception {
        ImageView qr = screen.findViewById(R.id.qr_code);
        AppDriver.waitUntil(() -> qr.getDrawable() instanceof BitmapDrawable, "the QR code");
        return ((BitmapDrawable) qr.getDrawable()).getBitmap();
    }

    /** Second phone: its login screen, the dual scan button, the scanner's camera reads `qr`; the login screen gets the result. */
    static MobileLoginActivity scanOnSecondPhone(Bitmap qr) throws Exception {
        MobileLoginActivity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        roomForVideos();
        click(login, R.id.dual_scan);
        ShadowActivity.IntentForResult scanRequest = shadowOf(login).peekNextStartedActivityForResult();
        Activity scanner = AppDriver.next(login);
        // no camera here: the scanner view decodes the picture the camera would see
        ((QRCodeView) scanner.findViewById(R.id.capture_crop_layout)).decodeQRCode(qr);
        AppDriver.waitUntil(scanner::isFinishing, "the scanner's result");
        shadowOf(login).receiveResult(scanRequest.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return login;
    }

    /** The shared state as the server's cache holds it now (null once gone), read by the key the QR code carries. */
    static DualRecord serverState(Bitmap qr) {
        String key = AesUtil.decrypt(QRCodeView.syncDecodeQRCode(qr), "AES_KEY_PLACEHOLDER");
        CacheResult result;
        try {
            result = ApiClient.getInstance().getUserService().getCache(key).execute().body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result.cache == null ? null : ApiClient.getInstance().getGson()
                .fromJson(AesUtil.decrypt(result.cache.value, "AES_KEY_PLACEHOLDER"), DualRecord.class);
    }

    /** Second phone: scans `qr`, the record screen's camera opens and records `video`; returns that screen with the video saved. */
    static Activity recordMonitorVideo(Bitmap qr, byte[] video) throws Exception {
        Activity relate = AppDriver.waitForNext(scanOnSecondPhone(qr));
        // the screen asked for portrait: Android reports the rotation, then the camera opens
        relate.onConfigurationChanged(relate.getResources().getConfiguration());
        CameraView camera = relate.findViewById(R.id.camera);
        cameraOpened(camera);
        recordVideo(camera, new File(FileManager.getInstance().getDirPath("data", true), "video.mp4"), video);
        AppDriver.waitUntil(() -> relate.findViewById(R.id.buttonExit).getVisibility() == View.VISIBLE, "the video saved");
        return relate;
    }

    /** Stands in for the camera engine (there is no camera here): hands the CameraView's listeners what a device's engine would. */
    static void cameraOpened(CameraView camera) throws Exception {
        callbackMethod(camera, "dispatchOnCameraOpened", CameraOptions.class).invoke(callbacks(camera), new CameraOptions() { });
        AppDriver.idle(600);
    }

    /** The engine records: start, the recorder writes `video` to `file`, end, the video taken. */
    static void recordVideo(CameraView camera, File file, byte[] video) throws Exception {
        callbackMethod(camera, "dispatchOnVideoRecordingStart").invoke(callbacks(camera));
        AppDriver.idle(100);
        Files.write(file.toPath(), video);
        callbackMethod(camera, "dispatchOnVideoRecordingEnd").invoke(callbacks(camera));
        AppDriver.idle(100);
        Constructor<VideoResult.Stub> make = VideoResult.Stub.class.getDeclaredConstructor();
        make.setAccessible(true);
        VideoResult.Stub result = make.newInstance();
        result.file = file;
        result.size = new Size(1080, 1920);
        result.facing = camera.getFacing();
        result.audio = camera.getAudio();
        result.audioCodec = camera.getAudioCodec();
        result.videoCodec = camera.getVideoCodec();
        result.videoBitRate = camera.getVideoBitRate();
        result.maxDuration = camera.getVideoMaxDuration();
        result.endReason = VideoResult.REASON_MAX_DURATION_REACHED;
        callbackMethod(camera, "dispatchOnVideoTaken", VideoResult.Stub.class).invoke(callbacks(camera), result);
        AppDriver.idle(100);
    }

    private static Object callbacks(CameraView camera) throws Exception {
        Field field = CameraView.class.getDeclaredField("mCameraCallbacks");
        field.setAccessible(true);
        return field.get(camera);
    }

    private static Method callbackMethod(CameraView camera, String name, Class<?>... types) throws Exception {
        Method method = callbacks(camera).getClass().getMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    /** The phone has room for the videos (the start and scan buttons check it). */
    static void roomForVideos() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppDriver.idle(100);
    }

}
