/*
 * Records a single front-camera video for the time limit the presenter supplies, then waits for
 * the presenter to save it. The presenter comes from PresenterRegistry and drives the activity
 * through the RelateRecordView callbacks. Portrait is forced and the camera is opened in onResume,
 * or in onConfigurationChanged while a rotation is pending. The opened camera calls startRecord,
 * which starts capture half a second later. Timeout, stop-flag, back-press and pause events all go
 * through stopExam; stopping a running video ends in startExportVideo and then onReady or onError.
 * The flags recording, stopping, paused and orientationLocked are shared by these paths, and most
 * steps are also reported to RelateRecordAspect.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.RelateRecordView;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.RecordPresenter;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.RelateRecordAspect;
import cn.ixvito.android.yyk.widget.CircularProgressView;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.ToastUtil;

public class RelateRecordActivity extends BaseActivity implements RelateRecordView, View.OnClickListener {
    private static final String TAG = RelateRecordActivity.class.getName();
    // Join points handed to RelateRecordAspect, built once when the class loads
    private static final Factory JP_FACTORY = new Factory("RelateRecordActivity.java", RelateRecordActivity.class);
    private static final JoinPoint.StaticPart JP_ON_BACK_PRESSED = makeSJP("1", "onBackPressed", "", "", 393);
    private static final JoinPoint.StaticPart JP_START_TAKE_VIDEO = makeSJP("1", "startTakeVideo", "", "", 404);
    private static final JoinPoint.StaticPart JP_ON_PAUSE = makeSJP("4", "onPause", "", "", 453);
    private static final JoinPoint.StaticPart JP_VIDEO_RECORDING_START = makeSJP("2", "proformVideoRecordingStart", "", "", 165);
    private static final JoinPoint.StaticPart JP_VIDEO_RECORDING_END = makeSJP("2", "proformVideoRecordingEnd", "", "", 145);
    private static final JoinPoint.StaticPart JP_STOP_EXAM = makeSJP("2", "stopExam", "", "", 195);
    private static final JoinPoint.StaticPart JP_START_EXPORT_VIDEO = makeSJP("2", "startExportVideo", "", "", 172);
    private static final JoinPoint.StaticPart JP_ON_READY = makeSJP("1", "onReady", "", "", 256);
    private static final JoinPoint.StaticPart JP_ON_ERROR = makeSJP("1", "onError", "xin.lance.android.mvp.ConnectException", "e", 241);
    private static final JoinPoint.StaticPart JP_ON_RETRY_ERROR = makeSJP("1", "onRetryError", "xin.lance.android.mvp.ConnectException", "e", 234);
    private static final JoinPoint.StaticPart JP_ON_SEEK = makeSJP("1", "onSeek", "long", "stopFlag", 288);
    private static final JoinPoint.StaticPart JP_ON_BUFFERING = makeSJP("1", "onBuffering", "", "", 224);
    private static final JoinPoint.StaticPart JP_CAMERA_ERROR = makeSJP("2", "proformCameraError", "com.otaliastudios.cameraview.CameraException", "e", 136);
    private static final JoinPoint.StaticPart JP_CAMERA_CLOSE = makeSJP("2", "proformCameraClose", "", "", 132);
    private static final JoinPoint.StaticPart JP_VIDEO_TOKEN = makeSJP("2", "proformVideoToken", "com.otaliastudios.cameraview.VideoResult", "result", 161);

    /**
     * Builds a static part for a void method-execution join point on this class. The modifiers
     * string follows java.lang.reflect.Modifier bits: "1" public, "2" private, "4" protected. The
     * types and names strings describe the single parameter, or are empty when there is none.
     */
    private static JoinPoint.StaticPart makeSJP(String modifiers, String name, String types, String names, int line) {
        return JP_FACTORY.makeSJP("method-execution", JP_FACTORY.makeMethodSig(modifiers, name,
                "cn.ixvito.android.yyk.ui.examination.RelateRecordActivity", types, names, "", "void"), line);
    }

    private RecordPresenter examController;
    private ImageButton faceScanButton;
    private View faceScanMask;
    private LinearLayout dialogLayout;
    private RelativeLayout mastLayout;
    private TextView mastText;
    private LinearLayout bottomPanel;
    private View stopPanel;
    private ImageButton stopPanelButton;
    private Button exitButton;
    private ImageView recordCompleteImage;
    private TextView warnText;
    /**
     * Placeholder length in seconds; startTakeVideo overwrites it with the presenter's
     * maxRecordSeconds before capture begins.
     */
    private long recordDuration = 10;
    /**
     * Stays -1 until startTakeVideo runs, which keeps onPositionChanged from drawing progress
     * before a limit is known.
     */
    private long totalTime = -1;
    /**
     * True only between the camera's recording-start and recording-end callbacks; stopExam and
     * onBackPressed use it to tell whether a video must be stopped.
     */
    private boolean recording = false;
    private boolean hasResumed = false;
    /**
     * Set once stopping or export has begun and never cleared, so later stop requests are ignored.
     */
    private boolean stopping = false;
    /**
     * True while the forced portrait rotation is still pending; the camera must not open or record
     * until it clears.
     */
    private boolean orientationLocked = false;
    /**
     * Set by onPause; when set, the recording-end, save-success and configuration paths react
     * differently.
     */
    private boolean paused = false;
    /**
     * Camera callbacks forward to the proform* methods so each event is reported to the aspect and
     * logged in one place.
     */
    private CameraListener cameraListener = new CameraListener() {
        @Override
        public void onCameraClosed() {
            super.onCameraClosed();
            Log.d(TAG, "onCameraClosed ");
            proformCameraClose();
        }

        @Override
        public void onCameraError(@NonNull CameraException exception) {
            super.onCameraError(exception);
            CrashReport.postCatchedException(exception);
            proformCameraError(exception);
        }

        @Override
        public void onCameraOpened(@NonNull CameraOptions options) {
            super.onCameraOpened(options);
            Log.d(TAG, "onCameraOpened " + getRequestedOrientation());
            if (!isAlive()) {
                return;
            }
            // Recording starts from the open event, not from onResume, so capture begins only once
            // the camera is ready and the orientation has settled.
            if (!orientationLocked) {
                startRecord();
            }
        }

        @Override
        public void onPictureTaken(@NonNull PictureResult result) {
            super.onPictureTaken(result);
        }

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
            proformVideoRecordingEnd();
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            proformVideoRecordingStart();
        }

        @Override
        public void onVideoTaken(@NonNull VideoResult result) {
            super.onVideoTaken(result);
            Log.d(TAG, "onVideoTaken ");
            proformVideoToken(result);
        }
    };
    private CircularProgressView progressView;
    private Handler handler;
    private CameraView cameraView;

    //退出检测
    private void buttonExitClick() {
        Logger.error(TAG, "buttonExitClick:");
        finish();
    }

    private void proformCameraClose() {
        RelateRecordAspect.getInstance().onCameraClose(Factory.makeJP(JP_CAMERA_CLOSE, this, this));
        Logger.debugWithTag(TAG, "proformCameraClose");
    }

    private void proformCameraError(CameraException e) {
        RelateRecordAspect.getInstance().onCameraError(Factory.makeJP(JP_CAMERA_ERROR, this, this, e), e);
        Logger.error(TAG, "proformCameraError: " + e);
        CrashReport.postCatchedException(e);
        // A second report carries the presenter's cached info, which gives the camera failure its
        // exam context.
        CrashReport.postCatchedException(new Exception("proformCameraError:" + examController.getCacheInfo(false)));
        ToastUtil.showText(RelateRecordActivity.this, "Got CameraException #" + e.getReason(), Toast.LENGTH_LONG);
    }

    private void proformVideoRecordingEnd() {
        RelateRecordAspect.getInstance().onEnd(Factory.makeJP(JP_VIDEO_RECORDING_END, this, this));
        if (!isAlive()) {
            return;
        }
        recording = false;
        Logger.info(TAG, "onVideoRecordingEnd");
        // Closing the camera here means a later onResume will reopen it, because that path checks
        // isOpened.
        cameraView.close();
        // When leaving the screen caused the stop, command 2 is sent again before export starts.
        if (paused) {
            examController.setRecordCommand(2L);
        }
        startExportVideo();
    }

    private void proformVideoToken(VideoResult result) {
        RelateRecordAspect.getInstance().onVideoToken(Factory.makeJP(JP_VIDEO_TOKEN, this, this, result), result);
        Logger.debugWithTag(TAG, "proformVideoToken");
    }

    private void proformVideoRecordingStart() {
        RelateRecordAspect.getInstance().onRecordStart(Factory.makeJP(JP_VIDEO_RECORDING_START, this, this));
        Logger.debugWithTag(TAG, "proformVideoRecordingStart");
        recording = true;
        mastLayout.setVisibility(View.GONE);
    }

    private void startExportVideo() {
        RelateRecordAspect.getInstance().onStartExport(Factory.makeJP(JP_START_EXPORT_VIDEO, this, this));
        recording = false;
        // Setting stopping here also blocks stopExam and onSeek from acting after the recording
        // has already ended.
        stopping = true;
        bottomPanel.setVisibility(View.GONE);
        // The mask covers the preview while the presenter handles the file; onReady or onError
        // ends this state.
        mastLayout.setVisibility(View.VISIBLE);
        mastText.setText(R.string.warm4);
    }

    private void startRecord() {
        Logger.debugWithTag(TAG, "startRecord");
        // The 500 ms delay lets the freshly opened camera settle before takeVideo. The presenter's
        // record command is sent at once, before capture starts.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startTakeVideo();
            }
        }, 500);
        examController.startRecordCommand();
    }

    private void stopExam() {
        RelateRecordAspect.getInstance().onStop(Factory.makeJP(JP_STOP_EXAM, this, this));
        // Guards against double stops, for example a timeout and a pause arriving together.
        if (stopping) {
            return;
        }
        stopping = true;
        // A running video is only stopped here; export and finishing follow from the recording-end
        // callback. With nothing recorded there is no file to save, so the activity finishes at
        // once.
        if (cameraView.isTakingVideo() && recording) {
            cameraView.stopVideo();
        } else {
            finish();
        }
    }

    /**
     * The parameter totalTime shadows the field. The countdown text uses the parameter, while the
     * progress uses the field set from maxRecordSeconds. Dividing by a Float forces float
     * division: with a field of 30 and elapse 15, 15 / 30.0f = 0.5, giving progress 50, where long
     * division would give 0.
     */
    @Override
    public void onPositionChanged(long totalTime, long elapse) {
        Logger.debugWithTag(TAG, "onRecordTimeChange");
        warnText.setText(getResources().getString(R.string.relate_time_limit, CommonUtils.formatSecondsLong(totalTime - elapse)));
        if (this.totalTime != -1) {
            int progress = (int) ((elapse / new Float(this.totalTime)) * 100);
            progressView.setProgress(progress);
        }
    }

    /**
     * Reported to the aspect as the maximum-time timeout, so reaching the limit stops the
     * recording like any other stop request.
     */
    @Override
    public void onBuffering() {
        RelateRecordAspect.getInstance().onMaxTimeout(Factory.makeJP(JP_ON_BUFFERING, this, this));
        Logger.debugWithTag(TAG, "record time out");
        stopExam();
    }

    @Override
    public void onPaused() {
    }

    /**
     * A failure to start recording shows the error and leaves the screen.
     */
    @Override
    public void onRetryError(ConnectException e) {
        RelateRecordAspect.getInstance().onStartFailed(Factory.makeJP(JP_ON_RETRY_ERROR, this, this, e), e);
        Logger.error(TAG, "onStartRecordError:" + e);
        e.showToast(this);
        finish();
    }

    /**
     * Reported as a save failure, coming after export has started; the activity shows the error
     * and finishes.
     */
    @Override
    public void onError(ConnectException e) {
        RelateRecordAspect.getInstance().onSaveFailed(Factory.makeJP(JP_ON_ERROR, this, this, e), e);
        e.showToast(this);
        Logger.error(TAG, "onExamSaveFailed");
        finish();
    }

    @Override
    public void onSeekError(ConnectException e) {
    }

    @Override
    public void onEnded() {
    }

    /**
     * Reported as a successful save. The mask switches to the completion text, colours, image and
     * exit button, leaving the user to close the screen with that button.
     */
    @Override
    public void onReady() {
        RelateRecordAspect.getInstance().onSaveSuccess(Factory.makeJP(JP_ON_READY, this, this));
        Logger.debugWithTag(TAG, "exam save success");
        // A save that completes after the user left the screen closes the activity.
        if (paused) {
            Logger.error(TAG, "onExamSaveSuccess but paused");
            finish();
        }
        mastText.setText(R.string.warm14);
        mastText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        mastLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        exitButton.setVisibility(View.VISIBLE);
        mastText.setVisibility(View.VISIBLE);
        recordCompleteImage.setVisibility(View.VISIBLE);
    }

    public boolean keepScreenOn() {
        return true;
    }

    @Override
    public boolean isActionBarHidden() {
        return true;
    }

    public boolean isFullScreen() {
        return true;
    }

    /**
     * Stop flags 1, -1 and 2 each end the recording. The outer stopping check also keeps the
     * aspect's onStop from being reported again once a stop is under way.
     */
    @Override
    public void onSeek(long stopFlag) {
        RelateRecordAspect.getInstance().onStopFlagChange(Factory.makeJP(JP_ON_SEEK, this, this, Conversions.longObject(stopFlag)), stopFlag);
        Logger.debugWithTag(TAG, "onStopFlagChange:" + stopFlag);
        if ((stopFlag == 1L || stopFlag == -1L || stopFlag == 2L)
                && !stopping) {
            stopExam();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonExit) {
            buttonExitClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");
        // Forcing portrait on a device not held upright triggers a configuration change, so the
        // camera is not opened until onConfigurationChanged clears orientationLocked; opening
        // earlier would start recording in the wrong orientation.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientationLocked = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        }
        setContentView(R.layout.activity_exam_record);
        warnText = findViewById(R.id.warn);
        faceScanButton = findViewById(R.id.buttonFaceScan);
        faceScanButton.setVisibility(View.GONE);
        stopPanel = findViewById(R.id.stopPanel);
        stopPanel.setVisibility(View.VISIBLE);
        stopPanelButton = findViewById(R.id.stopPanelButton);
        stopPanelButton.setVisibility(View.GONE);
        dialogLayout = findViewById(R.id.dialog);
        dialogLayout.setVisibility(View.GONE);

        faceScanMask = findViewById(R.id.faceScanMaskBackground);
        faceScanMask.setVisibility(View.GONE);
        mastLayout = findViewById(R.id.mastView);
        mastText = findViewById(R.id.mastViewText);

        recordCompleteImage = findViewById(R.id.recordComplete);
        exitButton = findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(this);
        bottomPanel = findViewById(R.id.bottomPanel);
        progressView = findViewById(R.id.stopPanelProgress);
        cameraView = findViewById(R.id.camera);

        // Device orientation is ignored for output, consistent with the forced portrait layout.
        cameraView.setFacing(Facing.FRONT);
        cameraView.setUseDeviceOrientation(false);
        // Width is pinned to exactly 1080 by equal min and max bounds, and height to 1920. The
        // second selector, with height 1280, is the fallback when no 1080x1920 size exists.
        cameraView.setVideoSize(SizeSelectors.or(
                SizeSelectors.and(
                        SizeSelectors.maxWidth(1080),
                        SizeSelectors.minWidth(1080),
                        SizeSelectors.minHeight(1920),
                        SizeSelectors.maxHeight(1920)),
                SizeSelectors.and(
                        SizeSelectors.maxWidth(1080),
                        SizeSelectors.minWidth(1080),
                        SizeSelectors.minHeight(1280),
                        SizeSelectors.maxHeight(1280))));
        cameraView.setFrameProcessingMaxHeight(960);
        cameraView.setFrameProcessingMaxWidth(720);
        cameraView.set(Mode.VIDEO);
        cameraView.addCameraListener(cameraListener);
        cameraView.setPlaySounds(false);
        cameraView.set(Flash.OFF);
        // 4 x 1024 x 1024 = 4,194,304 bits per second.
        cameraView.setVideoBitRate(1024 * 1024 * 4);

        // The presenter is shared through the registry and needs the camera view before attach,
        // since its callbacks may act on the camera.
        examController = PresenterRegistry.get(RecordPresenter.class);
        examController.setCameraView(cameraView);
        examController.attach(this);
        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        // Detaching before the camera is destroyed stops presenter callbacks from reaching this
        // activity afterwards.
        examController.detach(this);
        examController = null;
        cameraView.destroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled on release, and only for a tracked, uncancelled press, so a
        // cancelled press does not stop the recording.
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.isTracking()
                && !event.isCanceled()) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        RelateRecordAspect.getInstance().onBackClick(Factory.makeJP(JP_ON_BACK_PRESSED, this, this));
        Logger.info(TAG, "onBackPressed");
        // While recording, back stops and saves the video instead of leaving at once.
        if (recording) {
            stopExam();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs from the delayed post in startRecord. It does nothing if a capture is already running
     * or the activity is closing.
     */
    public void startTakeVideo() {
        RelateRecordAspect.getInstance().onTakeVideoStart(Factory.makeJP(JP_START_TAKE_VIDEO, this, this));
        Logger.debugWithTag(TAG, "startTakeVideo");
        if (cameraView.isTakingPicture() || cameraView.isTakingVideo()) {
            return;
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Without the presenter's cached info there is no time limit, so the problem is reported
        // and the screen closes.
        if (examController.getCacheInfo(false) == null) {
            CrashReport.postCatchedException(new Exception("未获取到二维码信息,请重新扫码"));
            finish();
            return;
        }
        recordDuration = examController.getCacheInfo(false).maxRecordSeconds;
        totalTime = recordDuration;
        // The same data/video.mp4 path is used on every run, so a new recording overwrites the
        // previous file.
        File file = new File(
                FileManager.getInstance().getDirPath("data", true),
                "video.mp4");
        Logger.debugWithTag(TAG, "recordFile:" + file.getAbsolutePath());
        // The presenter receives the camera again right before capture, in addition to the
        // setCameraView call in onCreate.
        examController.attachCamera(cameraView);
        Logger.debugWithTag(TAG, "Recording for " + recordDuration + " seconds...");
        Logger.debugWithTag(TAG, "videoMaxDuration:" + cameraView.getVideoMaxDuration());
        // The duration is passed in milliseconds; 30 maxRecordSeconds becomes 30000.
        cameraView.takeVideo(file, (int) (recordDuration * 1000));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        if (!hasResumed) {
            hasResumed = true;
        }
        // While the portrait lock is pending, opening waits for onConfigurationChanged. A camera
        // closed after recording ended is reopened here on resume.
        if (!orientationLocked) {
            if (!cameraView.isOpened()) {
                cameraView.open();
            }
        }
    }

    // Leaving the screen ends the exam.
    @Override
    protected void onPause() {
        RelateRecordAspect.getInstance().onPause(Factory.makeJP(JP_ON_PAUSE, this, this));
        super.onPause();
        paused = true;
        Logger.info(TAG, "onPause");
        ToastUtil.showShortRes(this, R.string.exit_exam);
        // Record command 2 is sent before stopping. proformVideoRecordingEnd sends it again once
        // the video ends while paused.
        examController.setRecordCommand(2L);
        stopExam();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "onConfigurationChanged");
        // The forced rotation has arrived, so the lock is lifted and the camera may open. A paused
        // activity leaves the opening to onResume.
        orientationLocked = false;
        if (!cameraView.isOpened()) {
            if (!paused) {
                cameraView.open();
            }
        }
    }
}
