/*
 * Runs one recorded exam session on a camera screen: it opens the camera, starts a video
 * recording, and requires a face picture that the presenter verifies before the timed exam begins.
 * After verification the presenter runs a prepare countdown and then the exam nodes, whose results
 * arrive through the NodeView and DualRecordView methods here; these show text or topic panels,
 * play voice files and finally show the completion mask. The timers are Runnables posted on one
 * main-thread Handler and share the mutable countdown and flag fields, and each returns early once
 * the activity is going away or the finished flag is set. The exam timers, presenter progress
 * codes, the stop dialog and onPause all end the session through stopExam, which either stops the
 * video so the recording-end callback can close the camera and show the export state, or finishes
 * the activity when nothing is recording. Many steps first report a join point to
 * ExamRecordAspect.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.ixvito.android.facedetector.FaceDetectWorker;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.DualRecordPresenter;
import cn.ixvito.android.yyk.presenter.ExamRecordPresenter;
import cn.ixvito.android.yyk.presenter.DualRecordView;
import cn.ixvito.android.yyk.presenter.NodeView;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import cn.ixvito.android.yyk.remote.entity.Node;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.ExamRecordAspect;
import cn.ixvito.android.yyk.widget.NoticeDialog;

import com.bumptech.glide.Glide;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.DateUtils;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

public class ExamRecordActivity extends BaseActivity implements View.OnClickListener, NodeView, DualRecordView, cn.ixvito.android.facedetector.FaceDetectWorker.FaceCallback {

    private static final String TAG = ExamRecordActivity.class.getName();
    // Join points handed to ExamRecordAspect, built once when the class loads
    private static final Factory JP_FACTORY = new Factory("ExamRecordActivity.java", ExamRecordActivity.class);
    /**
     * Each static part records a method signature so Factory.makeJP can build the join point on
     * every call; the modifier code follows java.lang.reflect.Modifier (1 public, 2 private, 4
     * protected), and parameter types and names are colon-separated lists.
     */
    private static final JoinPoint.StaticPart JP_START_EXAM = makeSJP("2", "startExam", "java.lang.String:cn.ixvito.android.yyk.remote.entity.EntityExamFormal", "examType:entityExamFormal", 971);
    private static final JoinPoint.StaticPart JP_START_EXPORT_VIDEO = makeSJP("2", "startExportVideo", "", "", 958);
    private static final JoinPoint.StaticPart JP_STOP_EXAM = makeSJP("2", "stopExam", "", "", 944);
    private static final JoinPoint.StaticPart JP_BUTTON_EXIT_CLICK = makeSJP("2", "buttonExitClick", "", "", 752);
    private static final JoinPoint.StaticPart JP_ON_BACK_PRESSED = makeSJP("1", "onBackPressed", "", "", 707);
    private static final JoinPoint.StaticPart JP_STOP_EXAM_ALERT = makeSJP("2", "stopExamAlert", "", "", 286);
    private static final JoinPoint.StaticPart JP_STOP_EXAM_ALERT_CONFIRM = makeSJP("2", "stopExamAlertConfirm", "", "", 319);
    private static final JoinPoint.StaticPart JP_STOP_EXAM_ALERT_CANCEL = makeSJP("2", "stopExamAlertCancel", "", "", 315);
    private static final JoinPoint.StaticPart JP_ON_SUBMIT = makeSJP("1", "onSubmit", "java.lang.Long:java.lang.String:java.lang.String", "seconds:text:resUrl", 648);
    private static final JoinPoint.StaticPart JP_ON_REFRESH = makeSJP("1", "onRefresh", "", "", 549);
    private static final JoinPoint.StaticPart JP_SHOW_RETRY_ERROR = makeSJP("1", "showRetryError", "xin.lance.android.mvp.ConnectException", "error", 580);
    private static final JoinPoint.StaticPart JP_VERIFY_FACE_SCAN = makeSJP("2", "verifyFaceScan", "com.otaliastudios.cameraview.PictureResult", "result", 403);
    private static final JoinPoint.StaticPart JP_ON_CLEAR = makeSJP("1", "onClear", "", "", 1040);
    private static final JoinPoint.StaticPart JP_ON_NODE_ERROR = makeSJP("1", "onNodeError", "xin.lance.android.mvp.ConnectException", "error", 599);
    private static final JoinPoint.StaticPart JP_LOAD_VOICE = makeSJP("2", "loadVoice", "", "", 452);
    private static final JoinPoint.StaticPart JP_ON_COMPLETED = makeSJP("1", "onCompleted", "", "", 540);
    private static final JoinPoint.StaticPart JP_SHOW_ERROR = makeSJP("1", "showError", "xin.lance.android.mvp.ConnectException", "error", 528);
    private static final JoinPoint.StaticPart JP_VIDEO_RECORDING_START = makeSJP("2", "proformVideoRecordingStart", "", "", 420);
    private static final JoinPoint.StaticPart JP_START_TAKE_VIDEO = makeSJP("2", "startTakeVideo", "", "", 342);
    private static final JoinPoint.StaticPart JP_START_FACE_SCAN = makeSJP("2", "startFaceScan", "", "", 324);
    private static final JoinPoint.StaticPart JP_ON_PAUSE = makeSJP("4", "onPause", "", "", 909);
    private static final JoinPoint.StaticPart JP_VIDEO_RECORDING_END = makeSJP("2", "proformVideoRecordingEnd", "", "", 408);
    private static final JoinPoint.StaticPart JP_ON_NODE_SELECTED = makeSJP("1", "onNodeSelected", "cn.ixvito.android.yyk.remote.entity.Node", "node", 492);
    private static final JoinPoint.StaticPart JP_SHOW_NODE = makeSJP("1", "showNode", "cn.ixvito.android.yyk.remote.entity.Node", "node", 632);
    private static final JoinPoint.StaticPart JP_PICTURE_TOKEN = makeSJP("2", "proformPictureToken", "com.otaliastudios.cameraview.PictureResult", "result", 385);
    private static final JoinPoint.StaticPart JP_VIDEO_TOKEN = makeSJP("2", "proformVideoToken", "com.otaliastudios.cameraview.VideoResult", "result", 436);
    private static final JoinPoint.StaticPart JP_SETUP_AUDIO_VOLUME = makeSJP("2", "setupAudioVolume", "", "", 627);
    private static final JoinPoint.StaticPart JP_CAMERA_ERROR = makeSJP("2", "proformCameraError", "com.otaliastudios.cameraview.CameraException", "exception", 440);
    private static final JoinPoint.StaticPart JP_CAMERA_CLOSE = makeSJP("2", "proformCameraClose", "", "", 399);
    private static final JoinPoint.StaticPart JP_ON_CONFIGURATION_CHANGED = makeSJP("1", "onConfigurationChanged", "android.content.res.Configuration", "newConfig", 717);

    /**
     * Builds a method-execution static part for a void method of this class; empty type and name
     * strings mean the method takes no parameters, and the final int is kept with the join point
     * as its source position.
     */
    private static JoinPoint.StaticPart makeSJP(String modifiers, String name, String types, String names, int line) {
        return JP_FACTORY.makeSJP("method-execution", JP_FACTORY.makeMethodSig(modifiers, name,
                "cn.ixvito.android.yyk.ui.examination.ExamRecordActivity", types, names, "", "void"), line);
    }

    /**
     * Seconds shown on the mask countdown; onSubmit overwrites it with the prepare length,
     * examCountdownTask runs it down to 3, and recordCountdownTask carries it from 3 through 0 to
     * -1, at which point the exam itself starts.
     */
    private Long countdown = 3L;

    private com.otaliastudios.cameraview.CameraView cameraView;
    private android.os.Handler handler;
    private android.widget.TextView warnText;
    private ExamRecordPresenter examPresenter;
    private ImageButton faceScanButton;
    private RelativeLayout maskView;
    private TextView maskText;
    private TextView maskCountdownText;
    private android.widget.LinearLayout bottomPanel;
    /**
     * Both counters are reset from exam.group.exam_seconds in startTakeVideo; examProgressTask
     * counts remainingSeconds down and uses totalSeconds only for the progress percentage.
     */
    private long remainingSeconds = 10;
    private long totalSeconds = 10;
    private cn.ixvito.android.yyk.widget.CircularProgressView progressView;
    private View stopPanel;
    private ImageButton stopPanelButton;
    /**
     * Seconds allowed for a successful face verification after recording starts; faceScanTask
     * counts it down and stops the exam once it drops below zero.
     */
    private int faceScanSeconds = 120;
    /**
     * Set while a takePicture for face verification is outstanding; it blocks a second capture and
     * makes onFaceResult ignore frames until the picture arrives.
     */
    private boolean awaitingFaceCapture = false;
    /**
     * Becomes true once the presenter accepts the face in onClear; it ends faceScanTask and face
     * detection, and startExportVideo uses it to choose between finishing and showing the export
     * state.
     */
    private boolean faceUploaded = false;
    /**
     * True between handing a picture to the presenter and hearing back through onClear or
     * onNodeError; face detection stays paused meanwhile.
     */
    private boolean faceVerifying = false;
    /**
     * Set when video recording is requested and cleared only when recordCountdownTask consumes it
     * to call startExam, so a second startTakeVideo is refused in between.
     */
    private boolean recordPending = false;
    private String examType;
    /**
     * True from face verification until export starts; while set, the back key opens the stop
     * confirmation dialog instead of leaving.
     */
    private boolean stopRequested = false;
    /**
     * Created lazily by stopExamAlert and reused, so updateStopDialogTitle can refresh its title
     * every second.
     */
    private NoticeDialog stopDialog;
    /**
     * Read from the intent; the value 1 links this recording to the record held by
     * DualRecordPresenter.
     */
    private Integer needRelateRecord = 0;
    private android.widget.LinearLayout dialogLayout;
    /**
     * Seconds left for the current text or topic panel, counted down by dialogCountdownTask.
     */
    private Long dialogSeconds = 0L;
    /**
     * Guards the one-time voice load and volume setup in onResume.
     */
    private boolean initialized = false;
    /**
     * Set by stopExam and startExportVideo; it makes stopExam act only once and lets the timers,
     * showNode and onProgress ignore work after the exam has ended.
     */
    private boolean finished = false;
    /**
     * True while the orientation requested in onCreate has not been applied yet, so the camera is
     * opened only after the new orientation arrives.
     */
    private boolean orientationChanging = false;
    private EntityExamFormal exam;
    /**
     * Set when the presenter reports progress code 2; onRefresh then shows the timeout text
     * instead of the completion notice.
     */
    private boolean examTimedOut = false;
    private android.widget.ImageView watermarkView;
    /**
     * Set in onPause and never cleared; it cancels the delayed video start and makes the save
     * callbacks release media or finish.
     */
    private boolean paused = false;
    /**
     * Set by onCompleted; onPause releases exam media only after this is true.
     */
    private boolean examSaved = false;
    private View faceScanMaskBackground;
    private ImageView recordCompleteImage;
    /**
     * Each camera callback forwards to a proform method so the aspect sees it; only onCameraOpened
     * carries logic of its own.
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
            proformCameraError(exception);
        }

        @Override
        public void onCameraOpened(@NonNull CameraOptions options) {
            super.onCameraOpened(options);
            android.util.Log.d(TAG, "onCameraOpened " + getRequestedOrientation());
            // Camera callbacks can still arrive after the activity has started finishing.
            if (!isAlive()) {
                return;
            }
            // Recording waits while an orientation change is pending; onConfigurationChanged
            // clears the flag and opens the camera if it is not open.
            if (orientationChanging) {
                return;
            }
            // Recording starts half a second later, and not at all if onPause ran in the meantime.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        return;
                    }
                    startTakeVideo();

                }
            }, 500);
        }

        @Override
        public void onPictureTaken(@NonNull PictureResult result) {
            super.onPictureTaken(result);
            proformPictureToken(result);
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
        public void onVideoTaken(@NonNull final VideoResult result) {
            super.onVideoTaken(result);
            Log.d(TAG, "onVideoTaken ");
            proformVideoToken(result);
        }


    };

    /**
     * Shows the prepare countdown started by onSubmit: it displays the value, decrements, and
     * reposts only while the new value is above 3, so with 6 seconds it shows 6, 5, 4 and stops
     * with countdown at 3, leaving 3 to 1 for recordCountdownTask.
     */
    private Runnable examCountdownTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed() || finished) return;


            if (countdown > 0) {
                maskCountdownText.setText(String.valueOf(countdown));
            }
            countdown--;


            if (countdown > 3) {
                handler.postDelayed(this, 1_000);
            }

        }

    };


    /**
     * Final countdown posted by playReady: for 3, 2 and 1 it plays the raw sound named p plus the
     * number and shows the digit, then one more tick at 0 drops the value to -1 and starts the
     * exam if a recording is pending. Starting from 3 this takes four ticks, the first 2.5 s after
     * playReady and then one per second.
     */
    private Runnable recordCountdownTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed() || finished) return;

            if (countdown > 0 && countdown <= 3) {
                int id = CommonUtils.getRawResourceId(ExamRecordActivity.this, "p" + countdown);
                cn.ixvito.android.yyk.utils.SoundPoolUtils.getInstance()
                        .playRaw(id);

                maskCountdownText.setText(String.valueOf(countdown >= 0 ? countdown : 0));
            }

            countdown--;
            if (countdown > -1) {
                handler.postDelayed(this, 1_000);
            } else {
                // Only a pending recording request starts the exam, and the flag is consumed here
                // before startExam runs.
                if (recordPending) {
                    recordPending = false;
                    startExam(examType, exam);
                }
            }
        }

    };


    /**
     * Runs once per second during the exam: it shows the remaining time, sets the progress from
     * the elapsed share, then decrements and either reposts or stops the exam at zero. With 600
     * total and 450 remaining the percent is (150 / 600.0) * 100 = 25; the first tick shows 0.
     */
    private Runnable examProgressTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed() || finished) return;

            warnText.setText(getResources().getString(R.string.warm3, CommonUtils.formatSecondsLong(remainingSeconds)));
            int percent = (int) ((totalSeconds - remainingSeconds) / new Float(totalSeconds) * 100);
            progressView.setProgress(percent);

            remainingSeconds--;
            // Keeps an open stop dialog title in step with the new remaining time.
            updateStopDialogTitle();
            if (remainingSeconds > 0) {
                handler.postDelayed(this, 1_000);
            } else {
                stopExam();
            }

        }

    };

    /**
     * Does nothing until stopExamAlert has created the dialog, and only retitles it while it is on
     * screen.
     */
    private void updateStopDialogTitle() {
        if (stopDialog == null) return;

        if (stopDialog.isShowing()) {
            stopDialog.setTitle(DateUtils.formatDuration(remainingSeconds));
        }
    }

    /**
     * Face verification deadline: it shows the seconds left and decrements; from the starting 120
     * it shows 120 down to 0 and then stops the exam, unless onClear removes it or faceUploaded
     * makes it return first.
     */
    private Runnable faceScanTask = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed() || finished || faceUploaded) {
                return;
            }
            warnText.setText(getResources().getString(R.string.warm_start_reco, String.valueOf(faceScanSeconds)));

            faceScanSeconds--;
            if (faceScanSeconds >= 0) {
                handler.postDelayed(this, 1_000);
            } else {
                stopExam();
            }

        }

    };

    /**
     * Counts down the text or topic panel. With 5 seconds the panel first shows 5, then 4 down to
     * 0 at one-second steps, and the next tick hides it, so it stays about six seconds. Hiding the
     * panel elsewhere ends the loop, because the task returns while the panel is gone.
     */
    private Runnable dialogCountdownTask = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed() || isFinishing() || dialogLayout.getVisibility() == View.GONE || finished) {
                return;
            }
            if (dialogSeconds <= 0) {
                hideDialogPanel();
                return;
            }
            dialogSeconds--;
            TextView view = dialogLayout.findViewById(R.id.dialogShowSecouds);
            view.setText(getResources().getString(R.string.dialog_time_secouds, String.valueOf(dialogSeconds)));
            handler.postDelayed(this, 1_000);
        }


    };

    /**
     * Links this exam to the record cached in DualRecordPresenter by passing its record_id to the
     * exam presenter as the previous record, then attaches this activity as that presenter's view;
     * releaseListeners detaches it in onDestroy.
     */
    private void bindRelatedRecord() {
        long recordId = cn.ixvito.android.yyk.presenter.PresenterRegistry.get(DualRecordPresenter.class).getDualCache().record.record_id;

        examPresenter.setPreRecordId(recordId);

        cn.ixvito.android.yyk.presenter.PresenterRegistry.get(DualRecordPresenter.class)
                .attach(this);
    }

    /**
     * Shows the stop confirmation with the remaining exam time as its title; confirming calls
     * stopExam, cancelling only reports to the aspect.
     */
    private void stopExamAlert() {
        ExamRecordAspect.getInstance().onStopExamAlert(Factory.makeJP(JP_STOP_EXAM_ALERT, this, this));
        if (stopDialog == null) {
            stopDialog = createStopDialog();

        }
        stopDialog.setTitle(DateUtils.formatDuration(remainingSeconds));
        stopDialog.setMessage(getResources().getString(R.string.info_exam_stop_notice));
        stopDialog.show();

    }

    /**
     * Both buttons route through stopExamAlertConfirm or stopExamAlertCancel, so each choice is
     * reported to the aspect.
     */
    private NoticeDialog createStopDialog() {
        NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder(this);
        builder.setIconRes(R.mipmap.ic_time);
        builder.setPositiveButtonRes(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopExamAlertConfirm();
            }
        });
        builder.setNegativeButtonRes(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                stopExamAlertCancel();
            }
        });
        return builder.create();
    }

    private void stopExamAlertCancel() {
        ExamRecordAspect.getInstance().onStopExamAlertCancel(Factory.makeJP(JP_STOP_EXAM_ALERT_CANCEL, this, this));

    }

    private void stopExamAlertConfirm() {
        ExamRecordAspect.getInstance().onStopExamAlertConfirm(Factory.makeJP(JP_STOP_EXAM_ALERT_CONFIRM, this, this));
        stopExam();

    }

    /**
     * Takes one still picture for face verification, reached from the face scan button and from
     * showFaceMask after enough centered frames. The picture arrives in proformPictureToken, and
     * awaitingFaceCapture stays set until then, so repeated calls are ignored.
     */
    private void startFaceScan() {
        ExamRecordAspect.getInstance().onExamRecordFaceScanClick(Factory.makeJP(JP_START_FACE_SCAN, this, this));
        if (cameraView.isTakingPicture()) {
            return;
        }
        if (awaitingFaceCapture) {
            return;
        }
        Logger.debugWithTag(TAG, "Capturing picture...");
        maskText.setText(R.string.warm7);
        maskView.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.GONE);
        if (!"Active".equals(exam.group.mask_status)) {
            faceScanMaskBackground.setVisibility(View.GONE);
        }
        awaitingFaceCapture = true;
        cameraView.takePicture();
    }

    /**
     * Starts the exam video and is called from onCameraOpened. It returns if the camera is busy or
     * a request is already pending, resets both timers to the group's exam_seconds, and binds the
     * camera to the presenter before recording into video.mp4 in the data directory; the
     * recording-start callback then opens the face scan phase.
     */
    private void startTakeVideo() {
        ExamRecordAspect.getInstance().onExamRecordStartTakeVideo(Factory.makeJP(JP_START_TAKE_VIDEO, this, this));
        if (cameraView.isTakingPicture()) {
            return;
        }
        if (cameraView.isTakingVideo()) {
            return;
        }

        if (recordPending) {
            return;
        }

        Logger.debugWithTag(TAG, "Recording for " + remainingSeconds + "seconds...");
        recordPending = true;
        // Both counters restart here, so examProgressTask shows 0% on its first tick.
        totalSeconds = remainingSeconds = exam.group.exam_seconds;


        File recordFile = new File(FileManager.getInstance().getDirPath("data", true), "video.mp4");
        Logger.debugWithTag(TAG, "recordFile:" + recordFile.getAbsolutePath());
        examPresenter.bindCameraView(cameraView);
        Logger.debugWithTag(TAG, "videoMaxDuration:" + cameraView.getVideoMaxDuration());
        cameraView.takeVideo(recordFile);
    }

    /**
     * Called from onNodeEmpty to begin the last countdown: it shows the current countdown, starts
     * the background animation, plays the start sound and posts recordCountdownTask after 2.5 s.
     */
    private void playReady() {
        maskText.setVisibility(View.GONE);
        maskCountdownText.setVisibility(View.VISIBLE);
        maskCountdownText.setText(String.valueOf(countdown));


        maskCountdownText.getBackground();
        // Only an animated vector background that is not already running is started; any other
        // drawable is left alone.
        if (maskCountdownText.getBackground() instanceof AnimatedVectorDrawable) {
            if (!((AnimatedVectorDrawable) maskCountdownText.getBackground()).isRunning()) {
                ((AnimatedVectorDrawable) maskCountdownText.getBackground()).start();
            }
        }

        cn.ixvito.android.yyk.utils.SoundPoolUtils.getInstance().playRaw(R.raw.exam_start_3);
        maskCountdownText.setText(String.valueOf(countdown));
        handler.postDelayed(recordCountdownTask, 2_500);

    }

    /**
     * Pictures count only while a face capture is pending; the flag is cleared after the picture
     * is handed off, and faceVerifying then keeps face detection paused until the result comes
     * back.
     */
    private void proformPictureToken(PictureResult result) {
        ExamRecordAspect.getInstance().onExamRecordPictureToken(Factory.makeJP(JP_PICTURE_TOKEN, this, this, result));

        if (!isAlive()) {
            return;
        }
        if (awaitingFaceCapture) {
            verifyFaceScan(result);
            awaitingFaceCapture = false;
            return;
        }


    }

    private void proformCameraClose() {
        ExamRecordAspect.getInstance().onExamRecordCameraClose(Factory.makeJP(JP_CAMERA_CLOSE, this, this));

    }

    /**
     * Sends the picture with the group's ly_group_id to the presenter; success arrives as onClear
     * and failure as onNodeError.
     */
    private void verifyFaceScan(PictureResult result) {
        ExamRecordAspect.getInstance().onExamStartVerifyFacePicture(Factory.makeJP(JP_VERIFY_FACE_SCAN, this, this, result));
        faceVerifying = true;
        examPresenter.captureFace(result, exam.group.ly_group_id);
    }

    /**
     * Recording has stopped, as requested by stopExam. The camera is closed before
     * startExportVideo decides between finishing and showing the export state.
     */
    private void proformVideoRecordingEnd() {
        ExamRecordAspect.getInstance().onExamRecordEnd(Factory.makeJP(JP_VIDEO_RECORDING_END, this, this));
        if (!isAlive()) {
            return;
        }

        Logger.info(TAG, "onVideoRecordingEnd");
        cameraView.close();

        startExportVideo();

    }

    /**
     * Recording is live, so the mask is hidden, the face scan button shown and the face
     * verification deadline started at once.
     */
    private void proformVideoRecordingStart() {
        ExamRecordAspect.getInstance().onExamRecordStart(Factory.makeJP(JP_VIDEO_RECORDING_START, this, this));
        if (!isAlive()) {
            return;
        }

        maskView.setBackgroundResource(cn.ixvito.android.yyk.R.color.colorFaceScan);
        // Hide the mask
        maskView.setVisibility(View.GONE);
        faceScanButton.setVisibility(View.VISIBLE);

        // Start the face scan countdown
        cn.ixvito.android.yyk.utils.SoundPoolUtils.getInstance().playRaw(cn.ixvito.android.yyk.R.raw.face_recofintion);
        handler.post(faceScanTask);

    }

    /**
     * Only reports the finished video and its result to the aspect; the file itself is not handled
     * here.
     */
    private void proformVideoToken(VideoResult result) {
        ExamRecordAspect.getInstance().onExamRecordVideoToken(Factory.makeJP(JP_VIDEO_TOKEN, this, this, result), result);

    }

    /**
     * Reports the exception and the current exam text to Bugly, then shows a long toast with the
     * camera's reason code.
     */
    private void proformCameraError(CameraException exception) {
        ExamRecordAspect.getInstance().onExamRecordCameraError(Factory.makeJP(JP_CAMERA_ERROR, this, this, exception), exception);
        CrashReport.postCatchedException(exception);
        CrashReport.postCatchedException(new Exception("proformCameraError:" + (exam == null ? null : exam.toString())));
        showMessage("调用摄像头失败 #" + exception.getReason(), true);
    }

    /**
     * Runs from onDestroy whether or not bindRelatedRecord attached this view; it sets the dual
     * presenter's stop flag to 1 and detaches.
     */
    private void releaseListeners() {

        cn.ixvito.android.yyk.presenter.PresenterRegistry.get(DualRecordPresenter.class).setStopFlag(1L);
        cn.ixvito.android.yyk.presenter.PresenterRegistry.get(DualRecordPresenter.class).detach(this);
    }

    /**
     * One-time start from onResume that hands the exam to the presenter.
     */
    private void loadVoice() {
        ExamRecordAspect.getInstance().onExamRecordStartLoadVoice(Factory.makeJP(JP_LOAD_VOICE, this, this));

        examPresenter.startExam(this.exam);
    }

    /**
     * A true flag picks a long toast and false a short one.
     */
    private void showMessage(String message, Boolean toast) {
        android.util.Log.d(TAG, message);

        Toast.makeText(this, message, toast ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    /**
     * Used by camera callbacks to drop events once the activity is going away.
     */
    @Override
    public boolean isAlive() {
        return !isDestroyed() && !isFinishing();
    }


    /**
     * Switching is refused while a picture or video is being taken.
     */
    private void toggleCameraFacing() {
        if (cameraView.isTakingPicture() || cameraView.isTakingVideo()) {
            return;
        }
        if (cameraView.toggleFacing() == Facing.BACK) {
            Logger.debugWithTag(TAG, "Switched to back camera!");
        } else {
            Logger.debugWithTag(TAG, "Switched to front camera!");
        }
    }


    @Override
    public void showCover(Bitmap bitmap) {

    }

    /**
     * Called when a node ends; it only reports and logs.
     */
    @Override
    public void onNodeSelected(Node node) {
        ExamRecordAspect.getInstance().onExamNodeEnd(Factory.makeJP(JP_ON_NODE_SELECTED, this, this, node), node);
        Logger.debugWithTag(TAG, "on node end " + node.toString());
    }

    /**
     * Hands over to the final countdown through playReady.
     */
    @Override
    public void onNodeEmpty() {
        playReady();
    }

    @Override
    public void onDurationLoaded(Long seconds) {

    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onCheckPassed() {

    }

    @Override
    public void onCheckFailed() {

    }


    @Override
    public void showLoading(boolean show) {

    }

    /**
     * A presenter failure here closes the screen after toasting the error.
     */
    @Override
    public void showError(ConnectException error) {
        ExamRecordAspect.getInstance().onExamRecordLoadVoiceFail(Factory.makeJP(JP_SHOW_ERROR, this, this, error), error);
        error.showToast(this);
        finish();
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }


    /**
     * Marks the exam media as saved; if the screen is already paused, onPause has already passed
     * its own release check, so the media is released here instead.
     */
    @Override
    public void onCompleted() {
        ExamRecordAspect.getInstance().onExamRecordLoadVoiceSuccess(Factory.makeJP(JP_ON_COMPLETED, this, this));

        examSaved = true;
        if (paused) {
            examPresenter.releaseExamMedia(exam);
        }
    }

    /**
     * Shows the completion state after a successful save: the timeout text if progress code 2
     * arrived, otherwise the exam's exam_complete_notice setting, falling back to the default
     * string when that is empty. If the screen is paused the activity is finished, and the views
     * below are still updated.
     */
    @Override
    public void onRefresh() {
        ExamRecordAspect.getInstance().onExamSaveSuccess(Factory.makeJP(JP_ON_REFRESH, this, this));
        Logger.debugWithTag(TAG, "exam save success");

        if (paused)
            finish();

        if (examTimedOut) {
            maskText.setText(R.string.warm13);
        } else {
            String alertMessage = exam.getConfigValue("exam_complete_notice");

            if (!StringUtils.isEmpty(alertMessage)) {
                maskText.setText(alertMessage);
            } else {


                maskText.setText(R.string.warm5);
            }
        }
        maskText.setVisibility(View.VISIBLE);
        maskCountdownText.setVisibility(View.GONE);
        maskText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        maskView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        exitButton.setVisibility(View.VISIBLE);
        recordCompleteImage.setVisibility(View.VISIBLE);

    }

    private Button exitButton;

    /**
     * Toasts the error, and offers the exit dialog only while an ApiClient session exists.
     */
    @Override
    public void showRetryError(ConnectException error) {
        ExamRecordAspect.getInstance().onExamSaveFailed(Factory.makeJP(JP_SHOW_RETRY_ERROR, this, this, error), error);
        error.showToast(this);
        if (ApiClient.getInstance().getSession() == null) {
            return;
        }
        showExitDialog(error.getMessage());
    }

    @Override
    public void onLoadFailed(ConnectException error) {

    }

    @Override
    public void onPlayError(ConnectException error) {

    }

    /**
     * Face verification failed: the bottom panel and mask background return and faceVerifying is
     * cleared, so onFaceResult starts counting centered frames again for another try.
     */
    @Override
    public void onNodeError(ConnectException error) {
        ExamRecordAspect.getInstance().onExamVerifyFacePictureFail(Factory.makeJP(JP_ON_NODE_ERROR, this, this, error), error);

        error.showToast(this);
        bottomPanel.setVisibility(View.VISIBLE);
        faceScanMaskBackground.setVisibility(View.VISIBLE);
        maskView.setVisibility(View.GONE);
        faceVerifying = false;
    }

    /**
     * Codes 1, -1 and 2 end the exam, with 2 also marking it as timed out; any other value is
     * ignored, as are all codes after finished is set.
     */
    @Override
    public void onProgress(long progress) {

        if ((progress == 1 || progress == -1 || progress == 2) && !finished) {

            if (progress == 2) {
                this.examTimedOut = true;
            }
            stopExam();
        }


    }

    @Override
    public void onIndexChanged(int index) {

    }

    /**
     * Raises the volume to maximum; onResume calls this only when allowsScreenCapture returns
     * false.
     */
    private void setupAudioVolume() {
        ExamRecordAspect.getInstance().onExamRecordSetAudioVoice(Factory.makeJP(JP_SETUP_AUDIO_VOLUME, this, this));
        CommonUtils.setVolumeToMax(this);
    }

    /**
     * Text and Topic nodes open the timed panel; Voice nodes close it and play the audio file
     * named by the MD5 of res_url. Other node types change nothing on screen, and nothing is shown
     * once finished is set.
     */
    @Override
    public void showNode(Node node) {
        ExamRecordAspect.getInstance().onExamNodeStart(Factory.makeJP(JP_SHOW_NODE, this, this, node), node);

        Logger.debugWithTag(TAG, "on node start " + node.toString());


        if (finished) return;
        if ("Text".equals(node.node_type) || "Topic".equals(node.node_type)) {
            showNodeDialog(node.node_name, node.node_desc, node.image_url, node.topic_show_seconds);
        } else if ("Voice".equals(node.node_type)) {
            hideDialogPanel();
            String fileName = Md5Util.md5(node.res_url);
            cn.ixvito.android.yyk.utils.SoundPoolUtils.getInstance().playVideo(fileName);
        }
    }

    /**
     * Starts the prepare phase: it closes any node panel, plays the audio named by the MD5 of
     * resUrl, shows the mask with a countdown of the given seconds and posts examCountdownTask at
     * once.
     */
    @Override
    public void onSubmit(Long seconds, String text, String resUrl) {
        ExamRecordAspect.getInstance().onExamStartPrePrepare(Factory.makeJP(JP_ON_SUBMIT, this, this, new Object[]{seconds, text, resUrl}));
        hideDialogPanel();
        Logger.debugWithTag(TAG, "oonPreNodeStart:" + resUrl);
        String resId = Md5Util.md5(resUrl);
        cn.ixvito.android.yyk.utils.SoundPoolUtils.getInstance().playVideo(resId);

        maskView.setVisibility(View.VISIBLE);
        countdown = seconds;
        maskText.setVisibility(View.GONE);
        maskCountdownText.setVisibility(View.VISIBLE);
        maskCountdownText.setText(String.valueOf(countdown));

        maskCountdownText.getBackground();
        if (maskCountdownText.getBackground() instanceof AnimatedVectorDrawable) {
            if (!((AnimatedVectorDrawable) maskCountdownText.getBackground()).isRunning()) {
                ((AnimatedVectorDrawable) maskCountdownText.getBackground()).start();
            }
        }
        handler.post(examCountdownTask);
    }

    /**
     * Fills the node panel: without an image URL the description is shown as HTML, otherwise the
     * image is loaded from the tmp file named by the URL's MD5.
     */
    private void showNodeDialog(String name, String desc, String fileUrl, Long seconds) {

        dialogSeconds = seconds;
        TextView title = dialogLayout.findViewById(R.id.title);
        TextView message = dialogLayout.findViewById(R.id.message);
        ImageView image = dialogLayout.findViewById(R.id.image);
        TextView showSecouds = dialogLayout.findViewById(R.id.dialogShowSecouds);
        title.setText(name);
        if (StringUtils.isEmpty(fileUrl)) {


            message.setText(CommonUtils.toHtml(desc));
            image.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
            String baseFileName = Md5Util.md5(fileUrl);
            String filePath = FileManager.getInstance().getFilePath(baseFileName, "tmp");

            Glide.with(image)
                    .load(filePath)
                    .centerCrop()
                    .into(image);

        }
        showSecouds.setText(getResources().getString(R.string.dialog_time_secouds, String.valueOf(seconds)));
        dialogLayout.setVisibility(View.VISIBLE);
        // Removing the pending tick first keeps a previous node's countdown from running alongside
        // this one.
        handler.removeCallbacks(dialogCountdownTask);
        handler.postDelayed(dialogCountdownTask, 1_000);
    }

    private void hideDialogPanel() {
        if (dialogLayout.getVisibility() == View.VISIBLE) {
            dialogLayout.setVisibility(View.GONE);
        }
    }

    /**
     * From face verification until export, back opens the stop dialog instead of leaving.
     */
    @Override
    public void onBackPressed() {
        ExamRecordAspect.getInstance().onExamBackClick(Factory.makeJP(JP_ON_BACK_PRESSED, this, this));
        Logger.info(TAG, "onBackPressed");
        if (stopRequested) {
            stopExamAlert();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Arrives after the requested orientation is applied; clearing orientationChanging lets
     * onCameraOpened start recording, and the camera is opened here if it is not open yet.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        ExamRecordAspect.getInstance().onExamConfigurationChange(Factory.makeJP(JP_ON_CONFIGURATION_CHANGED, this, this, newConfig));
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "onConfigurationChanged");
        orientationChanging = false;
        if (!cameraView.isOpened()) {
            cameraView.open();
        }
    }

    @Override
    public boolean isActionBarHidden() {
        return true;
    }

    /**
     * Routes the four controls whose click listener is set in onCreate.
     */
    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.toggleCamera:
                toggleCameraFacing();
                break;
            case R.id.buttonExit:
                buttonExitClick();
                break;
            case R.id.buttonFaceScan:
                startFaceScan();
                break;
            case R.id.stopPanelButton:
                stopExamAlert();
                break;
        }

    }

    /**
     * Finishes the screen without stopping anything itself; onPause then runs stopExam.
     */
    private void buttonExitClick() {
        ExamRecordAspect.getInstance().onExamExitClick(Factory.makeJP(JP_BUTTON_EXIT_CLICK, this, this));

        this.finish();
    }

    /**
     * Reads the exam, exam type and relate flag from the intent, and closes the screen if the
     * exam, its group or the type is missing or the exam length is zero.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

        handler = new android.os.Handler(android.os.Looper.myLooper());

        exam = (EntityExamFormal) getIntent().getSerializableExtra("EntityExamFormal");
        examType = getIntent().getStringExtra("ExamType");
        needRelateRecord = getIntent().getIntExtra("needRelateRecord", 0);
        if (exam == null || exam.group == null || examType == null) {
            ToastUtil.showShortRes(ExamRecordActivity.this, R.string.warm6);
            finish();
            return;
        }
        if (exam.group.getExamSeconds() == 0) {
            ToastUtil.showShortRes(ExamRecordActivity.this, R.string.warm11);
            finish();
            return;
        }


        // orientationChanging is true only when the current configuration does not yet match the
        // requested orientation, which defers opening the camera.
        if ("Horizontal".equals(exam.group.screen_mode)
                && getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            orientationChanging = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        } else if ("Vertical".equals(exam.group.screen_mode) && getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientationChanging = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        }


        // The layout follows the requested orientation, so a landscape request uses the landscape
        // layout.
        int layout = getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ? R.layout.activity_exam_record_landscape : cn.ixvito.android.yyk.R.layout.activity_exam_record;

        setContentView(layout);


        warnText = findViewById(R.id.warn);
        faceScanButton = findViewById(R.id.buttonFaceScan);
        faceScanButton.setVisibility(View.GONE);
        stopPanel = findViewById(R.id.stopPanel);
        stopPanelButton = findViewById(R.id.stopPanelButton);
        dialogLayout = findViewById(R.id.dialog);
        dialogLayout.setVisibility(View.GONE);
        faceScanMaskBackground = findViewById(R.id.faceScanMaskBackground);
        maskView = findViewById(cn.ixvito.android.yyk.R.id.mastView);
        maskText = findViewById(R.id.mastViewText);
        maskCountdownText = findViewById(R.id.mastViewText2);
        recordCompleteImage = findViewById(R.id.recordComplete);
        exitButton = findViewById(R.id.buttonExit);
        bottomPanel = findViewById(R.id.bottomPanel);
        progressView = findViewById(R.id.stopPanelProgress);


        faceScanButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        findViewById(R.id.toggleCamera).setOnClickListener(this);

        stopPanelButton.setOnClickListener(this);


        watermarkView = findViewById(R.id.watermark);

        cameraView = findViewById(cn.ixvito.android.yyk.R.id.camera);
        cameraView.setFacing(Facing.BACK);
        cameraView.setUseDeviceOrientation(false);
        // Video sizes must match one of two exact pairs: width 1920 or 1280 with height 1080 for
        // horizontal groups, width 1080 with height 1920 or 1280 otherwise; the frame processing
        // limits cap the frames passed to the face detector.
        if ("Horizontal".equals(exam.group.screen_mode)) {
            cameraView.setVideoSize(SizeSelectors.or(
                    SizeSelectors.and(SizeSelectors.maxWidth(1920),
                            SizeSelectors.minWidth(1920), SizeSelectors.minHeight(1080),
                            SizeSelectors.maxHeight(1080)),
                    SizeSelectors.and(SizeSelectors.maxWidth(1280),
                            SizeSelectors.minWidth(1280), SizeSelectors.minHeight(1080),
                            SizeSelectors.maxHeight(1080))));

            cameraView.setFrameProcessingMaxHeight(720);
            cameraView.setFrameProcessingMaxWidth(960);
        } else {
            cameraView.setVideoSize(SizeSelectors.or(
                    SizeSelectors.and(SizeSelectors.maxWidth(1080),
                            SizeSelectors.minWidth(1080), SizeSelectors.minHeight(1920),
                            SizeSelectors.maxHeight(1920)),
                    SizeSelectors.and(SizeSelectors.maxWidth(1080),
                            SizeSelectors.minWidth(1080), SizeSelectors.minHeight(1280),
                            SizeSelectors.maxHeight(1280))));

            cameraView.setFrameProcessingMaxHeight(960);
            cameraView.setFrameProcessingMaxWidth(720);
        }


        cameraView.set(Mode.VIDEO);
        cameraView.addCameraListener(cameraListener);
        // Preview frames go to the face detector, whose results come back in onFaceResult
        cameraView.addFrameProcessor(frame -> FaceDetectWorker.postFrame(frame,
                cameraView.getWidth(), cameraView.getHeight(), cameraView.getFacing() == Facing.FRONT));
        cameraView.setPlaySounds(false);
        cameraView.set(Flash.OFF);
        // The facing set earlier is replaced here by the group's camera_mode: Front selects the
        // front camera, any other value the back one.
        if ("Front".equals(exam.group.camera_mode)) {
            cameraView.setFacing(Facing.FRONT);
        } else {
            cameraView.setFacing(Facing.BACK);
        }
        // 1024 * 4096 gives 4,194,304 bits per second.
        cameraView.setVideoBitRate(1024 * 4096);
        cameraView.setPreviewFrameRate(30);

        // The presenter comes from a shared registry, so it is configured for this exam and camera
        // before the activity attaches as its view.
        examPresenter = cn.ixvito.android.yyk.presenter.PresenterRegistry.get(ExamRecordPresenter.class);
        examPresenter.setExamFormal(exam);
        examPresenter.setRecordType(examType);

        examPresenter.attachCameraView(cameraView);

        examPresenter.attach(this);

        cn.ixvito.android.facedetector.FaceDetectWorker.setCallback(this);

        if (needRelateRecord == 1) {
            bindRelatedRecord();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        // releaseListeners runs even when onCreate returned early.
        releaseListeners();
        if (examPresenter != null) {
            examPresenter.detach(this);
        }
        // onCreate may have finished before the camera view was looked up
        if (cameraView != null) {
            cameraView.destroy();
        }
    }

    /**
     * Back is handled on key up only for a tracked, uncanceled press, and returning true consumes
     * the event so the default handling does not run; handleExitRequest prompts while
     * stopRequested is set and finishes otherwise.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.ECLAIR) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
                handleExitRequest();
                return true;
            }
        }
        return false;
    }

    private void handleExitRequest() {

        if (stopRequested) {

            stopExamAlert();
        } else {
            finish();
        }
    }

    /**
     * Leaving the screen ends the exam: timers are cancelled, saved media is released, current
     * audio stops and stopExam runs; paused then blocks the delayed video start and makes later
     * save callbacks clean up or finish.
     */
    @Override
    protected void onPause() {
        ExamRecordAspect.getInstance().onExamRecordPause(Factory.makeJP(JP_ON_PAUSE, this, this));
        super.onPause();
        Logger.info(TAG, "onPause");
        paused = true;
        ToastUtil.showShortRes(ExamRecordActivity.this, R.string.exit_exam);

        handler.removeCallbacks(this.recordCountdownTask);
        handler.removeCallbacks(this.dialogCountdownTask);
        handler.removeCallbacks(this.recordCountdownTask);
        handler.removeCallbacks(this.faceScanTask);

        if (examSaved) {
            examPresenter.releaseExamMedia(exam);
        }
        cn.ixvito.android.yyk.utils.SoundPoolUtils.getInstance().stopCurrent();
        stopExam();
    }

    /**
     * The voice load and volume setup run only on the first resume; the camera is opened on every
     * resume unless an orientation change is still pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        if (!initialized) {
            loadVoice();
            if (!allowsScreenCapture()) {
                setupAudioVolume();
            }
            initialized = true;
        }

        if (!orientationChanging && !cameraView.isOpened()) {
            this.cameraView.open();
        }
    }

    /**
     * Ends the exam and acts only once thanks to finished. With a recording running it only stops
     * the video, and the end callback continues in proformVideoRecordingEnd; otherwise the
     * activity finishes straight away.
     */
    private void stopExam() {
        ExamRecordAspect.getInstance().onExamStop(Factory.makeJP(JP_STOP_EXAM, this, this));
        if (finished) {
            return;
        }
        finished = true;
        cn.ixvito.android.yyk.utils.SoundPoolUtils.getInstance().stopCurrent();
        if (cameraView.isTakingVideo()) {

            this.cameraView.stopVideo();
        } else {
            finish();
        }
    }

    /**
     * Finishes the screen when no face was accepted; otherwise back-key prompting ends and the
     * mask shows the export message until onRefresh replaces it.
     */
    private void startExportVideo() {
        ExamRecordAspect.getInstance().onExamStartExport(Factory.makeJP(JP_START_EXPORT_VIDEO, this, this));
        if (!faceUploaded) {
            finish();
            return;
        }
        stopRequested = false;
        finished = true;

        bottomPanel.setVisibility(View.GONE);
        maskView.setVisibility(View.VISIBLE);
        maskText.setText(R.string.warm4);
    }

    /**
     * Starts the timed part after the final countdown: the mask and face button go away, the stop
     * panel appears, the presenter runs the exam nodes and examProgressTask begins at once.
     */
    private void startExam(String examType, EntityExamFormal entityExamFormal) {
        ExamRecordAspect.getInstance().onExamStart(Factory.makeJP(JP_START_EXAM, this, this, examType, entityExamFormal), examType, entityExamFormal);
        maskView.setVisibility(View.GONE);
        maskText.setVisibility(View.VISIBLE);
        maskCountdownText.setVisibility(View.GONE);
        faceScanButton.setVisibility(View.GONE);
        stopPanel.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
        setTitle(R.string.title_start_exam);
        examPresenter.runExamNodes(entityExamFormal);
        handler.post(examProgressTask);

    }

    /**
     * Called from onClear once the face is accepted; it asks the presenter for the prepare
     * countdown.
     */
    private void submitExam() {
        examPresenter.runPrepareCountdown(exam);
    }

    /**
     * Places the face_mask overlay over the detected face rectangle using its margins and size,
     * and starts a capture once the centered streak is long enough.
     */
    private void showFaceMask(RectF faceRect, Bitmap image) {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) watermarkView.getLayoutParams();


        layoutParams.leftMargin = (int) faceRect.left;
        layoutParams.topMargin = (int) faceRect.top;
        layoutParams.width = (int) faceRect.width();
        layoutParams.height = (int) faceRect.height();

        watermarkView.setVisibility(View.VISIBLE);
        watermarkView.setImageResource(cn.ixvito.android.yyk.R.drawable.face_mask);
        // Eight consecutive centered frames start the capture; startFaceScan sets
        // awaitingFaceCapture, which makes onFaceResult hide the overlay and reset the count.
        if (faceHitCount >= 8) {
            startFaceScan();
        }
        watermarkView.requestLayout();


    }

    /**
     * Detector results are applied on the UI thread, where the view and flag fields are read.
     */
    @Override
    public void onFaceResult(final Bitmap image, final boolean foundFace, final int layoutWidth, final RectF faceRect) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Frames count only while no capture, verification or accepted face is in
                // progress; otherwise the overlay is hidden and the streak resets.
                if (!foundFace
                        || !isAlive()
                        || awaitingFaceCapture
                        || faceVerifying
                        || faceUploaded
                        || faceRect == null
                ) {
                    watermarkView.setVisibility(View.GONE);
                    faceHitCount = 0;
                    return;
                }

                // A centered face extends the streak and any off-center one resets it to 0, so 7
                // centered frames followed by one off-center frame start again from zero.
                faceHitCount =
                        FaceDetectWorker.isFaceCenter(faceRect, layoutWidth, cameraView.getHeight(), cameraView.getWidth())
                                ? faceHitCount + 1 : 0;

                showFaceMask(faceRect, image);


            }
        });
    }


    /**
     * Consecutive frames with a centered face, compared with 8 in showFaceMask.
     */
    int faceHitCount = 0;

    /**
     * Face accepted: the flags stop detection and make back prompt for stopping, the face deadline
     * is cancelled, and the prepare countdown is requested.
     */
    @Override
    public void onClear() {
        ExamRecordAspect.getInstance().onExamVerifyFacePictureSuccess(Factory.makeJP(JP_ON_CLEAR, this, this));
        faceUploaded = true;
        faceVerifying = false;
        stopRequested = true;
        handler.removeCallbacks(faceScanTask);
        submitExam();
    }


}
