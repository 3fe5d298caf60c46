/*
 * Runs the screen where a recorded exam video, and for some exam groups a set of photos, is
 * confirmed and uploaded. onCreate reads the record, exam and exam type from the intent, binds the
 * views, attaches itself to an upload presenter and a dual-record presenter, then calls
 * bindRecordInfo to fill in the record details. For a record with relate_flag 1 it first starts a
 * secondary upload, shows the returned QR code and waits for verification before showing the
 * normal upload controls. A submit click goes through preview and confirm checks into
 * checkUploadPicture, which uploads the photos before the video; the "test" type uses a slow photo
 * upload and a simulated video upload instead. Presenter callbacks post their view changes with
 * runOnUiThread, and the flags uploading, verifying and waitingRelate stop repeated actions. Each
 * tracked step builds an AspectJ JoinPoint and passes it to UploadConfirmAspect and, for some
 * steps, RelateUploadAspect.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ImagePicker;

import cn.ixvito.android.imageselector.common.Constant;
import cn.ixvito.android.imageselector.common.ImageLoader;
import cn.ixvito.android.imageselector.config.ISListConfig;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.DualRecordPresenter;
import cn.ixvito.android.yyk.presenter.DualRecordView;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.VideoRecordView;
import cn.ixvito.android.yyk.presenter.VideoUploadPresenter;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import cn.ixvito.android.yyk.remote.response.VideoRecordListResult;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.RelateUploadAspect;
import cn.ixvito.android.yyk.ui.aspect.UploadConfirmAspect;
import cn.ixvito.android.yyk.widget.NoticeDialog;
import cn.ixvito.android.yyk.widget.ProgressButton;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

/**
 * Attached as the view of both presenters, so callbacks from the photo, video and relate flows all
 * reach this one object. Every click is routed through onClick.
 */
public class UploadConfirmActivity extends BaseActivity implements VideoRecordView, DualRecordView, View.OnClickListener {
    private static final String TAG = UploadConfirmActivity.class.getName();
    private TextView uploadNotice;
    private View body;
    private View loading;

    private ImageButton buttonPlay;
    private TextView videoNotFound;
    private TextView recordTime;
    private TextView recordSize;
    private TextView recordTimeLimit;
    private LinearLayout imagePanel;
    private Button buttonChooseExamData;
    private LinearLayout imageList;
    private TextView labelImageNotChoose;
    private LinearLayout bottomPanel;
    private View imagePanelBody;
    private ProgressButton submitButton;
    private TextView titleExamResource;

    private View relatePanelBody, relatePanel;
    private Button relateUploadVerifyButton;
    private ImageView qrCode;

    private RelativeLayout mastView;
    private VideoRecord videoRecord;
    private EntityExamFormal examFormal;
    private String examType;
    /**
     * Set when any photo or video upload starts and again by onDownloadStarted. onListError and
     * onDetailError clear it. While set, preview, image picking and further submit clicks are
     * ignored.
     */
    private boolean uploading = false;
    /**
     * Last whole percentage drawn on the submit button. It starts at 0, so a first report of 0%
     * triggers no redraw.
     */
    private int lastProgress = 0;
    /**
     * Tens bucket (progress / 10) last reported to the aspects. For example 0–9% is bucket 0 and
     * 10–19% is bucket 1.
     */
    private int lastProgressStep = 0;
    /**
     * Allows only one relate-state check at a time. It is cleared by onDurationLoaded and
     * onCheckFailed.
     */
    private boolean verifying = false;
    /**
     * True from the QR code request until onDurationLoaded. While true, updateImageList shows the
     * empty-photo state with submit disabled, even for groups that need no photos.
     */
    private boolean waitingRelate = false;
    private ScrollView scrollView;
    /**
     * Replaced as a whole by each picker result. It stays null until the first successful pick.
     */
    private List<String> imagePathList;
    private VideoUploadPresenter uploadPresenter;
    private DualRecordPresenter dualRecordPresenter;
    /**
     * Set only by onUploadVideo, so onExitClick can cancel the real video upload. The simulated
     * test upload never fills it.
     */
    private OSSAsyncTask uploadTask;
    private Button buttonExit;

    private View videoFirmaBody;
    private TextView recordTitle;
    /**
     * Static join point parts, built once by the static initializer. Each one describes the method
     * whose execution it stands for, and Factory.makeJP combines it with this instance and the
     * call's arguments.
     */
    private static JoinPoint.StaticPart JP_COMMAND_CREATE_RECORD_UPLOAD_QRCODE;
    private static JoinPoint.StaticPart JP_CHOOSE_IMAGE;
    private static JoinPoint.StaticPart JP_ON_IMAGE_CHOOSE;
    private static JoinPoint.StaticPart JP_ON_RELATE_UPLOAD_VERIFY;
    private static JoinPoint.StaticPart JP_ON_RESUME;
    private static JoinPoint.StaticPart JP_ON_PLAY;
    private static JoinPoint.StaticPart JP_CHECK_UPLOAD_VIDEO;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_VIDEO;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_VIDEO_TEST;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_CLICK;
    private static JoinPoint.StaticPart JP_CHECK_UPLOAD_PICTURE_TEST;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_PICTURE_TEST;
    private static JoinPoint.StaticPart JP_CHECK_UPLOAD_PICTURE;
    private static JoinPoint.StaticPart JP_PHOTO_NOT_CHOOSE_ALERT;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_PICTURE;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_SUCCESS;
    private static JoinPoint.StaticPart JP_SHOW_CLOSE_DIALOG;
    private static JoinPoint.StaticPart JP_SHOW_UPLOAD_ALERT_DIALOG;
    private static JoinPoint.StaticPart JP_SHOW_PREVIEW_VIDEO_DIALOG;
    private static JoinPoint.StaticPart JP_PROFORM_UPLOAD_CHANGE10;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_FAILED;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_PICTURE_SUCCESS;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_PICTURE_START;
    private static JoinPoint.StaticPart JP_ON_UPLOAD_PICTURE_FAILED;
    private static JoinPoint.StaticPart JP_ON_EXIT_CLICK;
    private static JoinPoint.StaticPart JP_ON_RELATE_WAIT_TIMEOUT;
    private static JoinPoint.StaticPart JP_ON_RELATE_CHECK_FAILED;
    private static JoinPoint.StaticPart JP_ON_RELATE_CHECK_ERROR;
    private static JoinPoint.StaticPart JP_ON_CREATE_QR_CODE_ERROR;
    private static JoinPoint.StaticPart JP_ON_QR_CODE_CREATE_SUCCESS;
    private static JoinPoint.StaticPart JP_ON_RELATE_UPLOADED;

    /**
     * Starts the photo upload for a formal exam. The video follows only after the last photo
     * succeeds (see onDownloadProgress).
     */
    private void onUploadPicture() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_PICTURE, this, this);
        UploadConfirmAspect.getInstance().logUploadPictureStart(joinPoint);
        uploading = true;
        uploadPresenter.uploadPictures(videoRecord, imagePathList);
    }

    /**
     * Test counterpart of onUploadPicture, using uploadPicturesSlowly. Submit is not disabled
     * here; it is disabled when onDownloadStarted reports the first photo.
     */
    private void onUploadPictureTest() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_PICTURE_TEST, this, this);
        UploadConfirmAspect.getInstance().logUploadPictureTestStart(joinPoint);
        uploading = true;
        uploadPresenter.uploadPicturesSlowly(videoRecord, imagePathList);
    }

    /**
     * Looks up the local video under the MD5 of the record's video MD5 in the "data" directory.
     * bindRecordInfo and onUploadClick use the same key. The key is passed to VideoPreviewActivity
     * as the "md5" extra.
     */
    private void onPlay(VideoRecord item) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_PLAY, this, this, item);
        UploadConfirmAspect.getInstance().logPlayClick(joinPoint, item);
        RelateUploadAspect.getInstance().onPlayClick(joinPoint, item);
        // The aspect calls above run before this check, so a click made during an upload is still
        // reported to the aspects even though it is ignored.
        if (uploading) {
            // 上传状态就不能再预览
            return;
        }
        String md5 = Md5Util.md5(item.getVideoFileMd5());
        File videoFile = FileManager.getInstance().getFile(md5, "data");
        if (!videoFile.exists()) {
            ToastUtil.showShortRes(this, R.string.video_not_found);
        } else {
            Intent intent = new Intent(this, VideoPreviewActivity.class);
            intent.putExtra("md5", md5);
            startActivity(intent);
        }
    }

    /**
     * Keeps the returned task for onExitClick. Submit stays disabled until a failure callback
     * re-enables it, or until the success dialog closes the screen.
     */
    private void onUploadVideo() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_VIDEO, this, this);
        UploadConfirmAspect.getInstance().logUploadVideoStartName(joinPoint);
        RelateUploadAspect.getInstance().onUploadStart(joinPoint);
        uploading = true;
        this.uploadTask = uploadPresenter.uploadVideo(videoRecord);
        submitButton.setEnabled(false);
    }

    /**
     * Simulated video upload for the "test" type. No task is stored, so onExitClick has nothing to
     * cancel on this path.
     */
    private void onUploadVideoTest() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_VIDEO_TEST, this, this);
        UploadConfirmAspect.getInstance().logUploadVideoTestStart(joinPoint);
        RelateUploadAspect.getInstance().onUploadTestStart(joinPoint);
        uploading = true;
        uploadPresenter.simulateVideoUpload(videoRecord);
        submitButton.setEnabled(false);
    }

    private void photoNotChooseAlert() {
        JoinPoint joinPoint = Factory.makeJP(JP_PHOTO_NOT_CHOOSE_ALERT, this, this);
        UploadConfirmAspect.getInstance().logPhotoNotChooseAlert(joinPoint);
        ToastUtil.showShortRes(this, R.string.image_not_choose);
    }

    /**
     * Posts to the UI thread because progress arrives through onRecordProgress. Only the
     * percentage is shown: for example 42 fills the button to 42 and labels it 上传进度：42%.
     */
    private void updateUploadProgress(VideoRecord record, int progress, long currentSize, long totalSize) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                submitButton.setProgress(progress);
                submitButton.setText("上传进度：" + progress + "%");
            }
        });

    }

    /**
     * Does no view work and only forwards the values to both aspects. onRecordProgress calls it
     * once each time progress crosses into a new tens bucket.
     */
    private void proformUploadChange10(VideoRecord record, int progress, long currentSize, long totalSize) {
        JoinPoint joinPoint = Factory.makeJP(JP_PROFORM_UPLOAD_CHANGE10, this, this, new Object[]{record, Conversions.intObject(progress), Conversions.longObject(currentSize), Conversions.longObject(totalSize)});
        UploadConfirmAspect.getInstance().logUploadVideoProgress(joinPoint, record, progress, currentSize, totalSize);
        RelateUploadAspect.getInstance().onUploadProgress(joinPoint, record, progress, currentSize, totalSize);
    }

    /**
     * Shown from onRecordLoaded on the UI thread. Its only button finishes the activity, so a
     * successful upload always ends the screen once the user confirms.
     */
    private void showCloseDialog() {
        JoinPoint joinPoint = Factory.makeJP(JP_SHOW_CLOSE_DIALOG, this, this);
        UploadConfirmAspect.getInstance().logShowCloseAlert(joinPoint);
        RelateUploadAspect.getInstance().onCloseAlert(joinPoint);
        NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.upload_success);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UploadConfirmActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Reached when no preview flag is stored for this video. It only shows a message, so the user
     * must open the preview and then press submit again.
     */
    private void showPreviewVideoDialog() {
        JoinPoint joinPoint = Factory.makeJP(JP_SHOW_PREVIEW_VIDEO_DIALOG, this, this);
        UploadConfirmAspect.getInstance().logPreviewFirstAlert(joinPoint);
        RelateUploadAspect.getInstance().onPreviewAlert(joinPoint);
        NoticeDialog.showMessage(this, R.string.preview_video_alert);
    }

    /**
     * Final confirmation before any upload. OK continues into checkUploadPicture. Cancel has an
     * empty handler, so nothing changes and submit can be pressed again.
     */
    private void showUploadAlertDialog() {
        JoinPoint joinPoint = Factory.makeJP(JP_SHOW_UPLOAD_ALERT_DIALOG, this, this);
        UploadConfirmAspect.getInstance().logConfirmAlert(joinPoint);
        RelateUploadAspect.getInstance().onConfirmAlert(joinPoint);
        int message = "test".equals(this.examType) ? R.string.relate_upload_alert : R.string.upload_alert;
        NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(CommonUtils.toHtml(getResources().getString(message)));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UploadConfirmActivity.this.checkUploadPicture();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    static {
        // Fills every JoinPoint.StaticPart field when the class loads, before any instance method
        // can build a join point.
        initJoinPoints();
    }

    // Static parts of the join points for the aspect calls in this class
    private static void initJoinPoints() {
        // The signature strings follow java.lang.reflect.Modifier codes ("1" public, "2" private,
        // "4" protected). Parameter types and names are colon-separated lists that line up one to
        // one.
        Factory factory = new Factory("UploadConfirmActivity.java", UploadConfirmActivity.class);
        JP_COMMAND_CREATE_RECORD_UPLOAD_QRCODE = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "commandCreateRecordUploadQrcode",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 265);
        JP_CHOOSE_IMAGE = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "chooseImage", "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "", "", "", "void"), 310);
        JP_CHECK_UPLOAD_PICTURE_TEST = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkUploadPictureTest",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 441);
        JP_ON_UPLOAD_PICTURE_TEST = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onUploadPictureTest",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 452);
        JP_CHECK_UPLOAD_PICTURE = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkUploadPicture",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 457);
        JP_PHOTO_NOT_CHOOSE_ALERT = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "photoNotChooseAlert",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 473);
        JP_ON_UPLOAD_PICTURE = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onUploadPicture",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 477);
        JP_ON_UPLOAD_SUCCESS = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onUploadSuccess",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "cn.ixvito.android.yyk.remote.entity.VideoRecord", "record", "", "void"), 503);
        JP_SHOW_CLOSE_DIALOG = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "showCloseDialog",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 513);
        JP_SHOW_UPLOAD_ALERT_DIALOG = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "showUploadAlertDialog",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 530);
        JP_SHOW_PREVIEW_VIDEO_DIALOG = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "showPreviewVideoDialog",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 557);
        JP_PROFORM_UPLOAD_CHANGE10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "proformUploadChange10",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "cn.ixvito.android.yyk.remote.entity.VideoRecord:int:long:long",
                "record:progress:currentSize:totalSize", "", "void"), 576);
        JP_ON_IMAGE_CHOOSE = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onImageChoose",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "java.util.List", "imagePathList", "", "void"), 340);
        JP_ON_UPLOAD_FAILED = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onUploadFailed",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "xin.lance.android.mvp.ConnectException", "e", "", "void"), 590);
        JP_ON_UPLOAD_PICTURE_SUCCESS = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onUploadPictureSuccess",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "java.lang.String:int:int", "filePath:index:total", "", "void"), 615);
        JP_ON_UPLOAD_PICTURE_START = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onUploadPictureStart",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "java.lang.String:int:int", "filePath:index:total", "", "void"), 622);
        JP_ON_UPLOAD_PICTURE_FAILED = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onUploadPictureFailed",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "xin.lance.android.mvp.ConnectException", "e", "", "void"), 634);
        JP_ON_EXIT_CLICK = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onExitClick",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 675);
        JP_ON_RELATE_WAIT_TIMEOUT = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onRelateWaitTimeout",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 693);
        JP_ON_RELATE_CHECK_FAILED = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onRelateCheckFailed",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 705);
        JP_ON_RELATE_CHECK_ERROR = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onRelateCheckError",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "xin.lance.android.mvp.ConnectException", "e", "", "void"), 718);
        JP_ON_CREATE_QR_CODE_ERROR = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onCreateQrCodeError",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "xin.lance.android.mvp.ConnectException", "e", "", "void"), 729);
        JP_ON_QR_CODE_CREATE_SUCCESS = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onQrCodeCreateSuccess",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "android.graphics.Bitmap", "bitmap", "", "void"), 747);
        JP_ON_RELATE_UPLOAD_VERIFY = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onRelateUploadVerify",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 370);
        JP_ON_RELATE_UPLOADED = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onRelateUploaded",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "java.lang.Long", "recordId", "", "void"), 777);
        JP_ON_RESUME = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onResume",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 379);
        JP_ON_PLAY = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onPlay", "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity",
                "cn.ixvito.android.yyk.remote.entity.VideoRecord", "item", "", "void"), 383);
        JP_CHECK_UPLOAD_VIDEO = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkUploadVideo",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 403);
        JP_ON_UPLOAD_VIDEO = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onUploadVideo",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 411);
        JP_ON_UPLOAD_VIDEO_TEST = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onUploadVideoTest",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 417);
        JP_ON_UPLOAD_CLICK = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onUploadClick",
                "cn.ixvito.android.yyk.ui.examination.UploadConfirmActivity", "", "", "", "void"), 424);
    }

    /**
     * Chooses the upload route. The "test" type always goes to checkUploadPictureTest. A formal
     * exam whose group needs photos must have at least one chosen and uploads them first. Other
     * formal exams go straight to checkUploadVideo.
     */
    private void checkUploadPicture() {
        JoinPoint joinPoint = Factory.makeJP(JP_CHECK_UPLOAD_PICTURE, this, this);
        UploadConfirmAspect.getInstance().logCheckUploadPicture(joinPoint);
        if ("test".equals(this.examType)) {
            this.checkUploadPictureTest();
            return;
        }
        if (examFormal.group.isPhotoRequired()) {
            // A null list, meaning nothing has been picked yet, is treated the same as an empty
            // one and stops the upload with a toast.
            if (imagePathList == null || imagePathList.size() == 0) {
                this.photoNotChooseAlert();
                return;
            }
        }
        if (!examFormal.group.isPhotoRequired()) {
            this.checkUploadVideo();
        } else {
            this.onUploadPicture();
        }
    }

    /**
     * Same routing as the formal branch, but a missing photo returns silently with no toast. With
     * photos it uses the slow picture upload, and without them it starts the simulated video
     * upload.
     */
    private void checkUploadPictureTest() {
        JoinPoint joinPoint = Factory.makeJP(JP_CHECK_UPLOAD_PICTURE_TEST, this, this);
        UploadConfirmAspect.getInstance().logCheckUploadPictureTest(joinPoint);
        if (examFormal.group.isPhotoRequired()) {
            if (imagePathList == null || imagePathList.size() == 0) {
                return;
            }
        }
        if (!examFormal.group.isPhotoRequired()) {
            this.onUploadVideoTest();
        } else {
            this.onUploadPictureTest();
        }

    }

    /**
     * Reached directly for photo-free groups, or from onDownloadProgress after the last photo. The
     * exam type chooses a real or a simulated video upload.
     */
    private void checkUploadVideo() {
        JoinPoint joinPoint = Factory.makeJP(JP_CHECK_UPLOAD_VIDEO, this, this);
        UploadConfirmAspect.getInstance().logCheckUploadVideo(joinPoint);
        RelateUploadAspect.getInstance().onUploadCheck(joinPoint);
        if ("test".equals(this.examType)) {
            this.onUploadVideoTest();
        } else {
            this.onUploadVideo();
        }

    }

    /**
     * Opens the multi-select image picker, limited to the group's photo_num. It returns early when
     * no photo count is configured or while an upload runs.
     */
    private void chooseImage() {
        JoinPoint joinPoint = Factory.makeJP(JP_CHOOSE_IMAGE, this, this);
        UploadConfirmAspect.getInstance().logImageChooseClick(joinPoint);
        if (examFormal == null || examFormal.group == null || examFormal.group.photo_num == null) {
            return;
        }
        if (uploading) {
            return;
        }
        ISListConfig.Builder builder = new ISListConfig.Builder();
        builder.maxNum(examFormal.group.photo_num);
        builder.multiSelect(true);
        builder.rememberSelected(true);
        builder.statusBarColor(getResources().getColor(R.color.colorPrimary));
        ISListConfig config = builder.build();
        // Request code 0 must match the check in onActivityResult, or the picked paths are never
        // read.
        ImagePicker.getInstance().startSelector(this, config, 0);
    }

    /**
     * Asks the dual-record presenter to start the secondary upload. Its QR code arrives in
     * showCover or onLoadFailed. From here the screen stays in the waiting
     * state.
     */
    private void commandCreateRecordUploadQrcode() {
        JoinPoint joinPoint = Factory.makeJP(JP_COMMAND_CREATE_RECORD_UPLOAD_QRCODE, this, this);
        UploadConfirmAspect.getInstance().logRelateQrcodeCreateStart(joinPoint);
        dualRecordPresenter.startSecondaryUpload(videoRecord);
        waitingRelate = true;
    }

    /**
     * Draws one of three states: no photo panel for groups without required photos, an empty
     * placeholder with submit disabled, or the chosen images with submit enabled. Waiting for a
     * relate upload always forces the placeholder state.
     */
    private void updateImageList() {
        if (!examFormal.group.isPhotoRequired() && !waitingRelate) {
            // 免照片形式
            imagePanel.setVisibility(View.GONE);
            submitButton.setText(R.string.upload_confirm);
            submitButton.setEnabled(true);
        } else if (imagePathList == null || imagePathList.size() == 0 || waitingRelate) {
            imagePanel.setVisibility(View.VISIBLE);
            labelImageNotChoose.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.image_not_choose);
            submitButton.setEnabled(false);
            // 照片数量
            String label_title = getResources().getString(R.string.label_exam_attachment_count,
                    String.valueOf(0), String.valueOf(examFormal.group.photo_num));
            titleExamResource.setText(label_title);
            // 清空图片布局
            imageList.removeAllViews();
        } else {
            labelImageNotChoose.setVisibility(View.GONE);
            submitButton.setText(R.string.upload_confirm);
            submitButton.setEnabled(true);
            // 添加图片
            // 照片数量
            String label_title = getResources().getString(R.string.label_exam_attachment_count,
                    String.valueOf(imagePathList.size()), String.valueOf(examFormal.group.photo_num));
            titleExamResource.setText(label_title);
            // 清空图片布局
            LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgparams.bottomMargin = 20;
            imageList.removeAllViews();
            for (int i = 0; i < imagePathList.size(); i++) {
                ImageView img = new ImageView(this);
                Glide.with(this).load(imagePathList.get(i)).into(img);
                imageList.addView(img, imgparams);
            }
            imageList.requestLayout();
        }
    }

    /**
     * Called once from onCreate after every view and both presenters are bound. It fills the
     * notice, time, duration, size and play button, sets the title, then decides between relate
     * mode and the normal photo panel.
     */
    private void bindRecordInfo() {
        // 提示语
        uploadNotice.setText(CommonUtils.toHtml(examFormal.uploadRemark.remark));
        // 录制时间
        String recordTimeStr = videoRecord.getRecordTime();
        // A missing record time is shown as "0", and a missing duration as "0s".
        if (recordTimeStr == null) {
            recordTimeStr = "0";
        }
        recordTime.setText(recordTimeStr);
        // 录制时长
        Integer recordSeconds = videoRecord.getVideoFileTimes();
        if (recordSeconds == null) {
            recordSeconds = 0;
        }
        recordTimeLimit.setText(recordSeconds + "s");
        // Converts bytes to KB, MB or GB with truncating integer division. For example 5,242,880
        // bytes gives 5120 KB, which is at least 1024, so it shows "5MB". 1,500,000 bytes gives
        // 1464 KB and then "1MB".
        Long total = 0L;
        if (videoRecord.getVideoFileSize() != null) {
            total = videoRecord.getVideoFileSize() / 1024;
        }
        String rs = "";
        if (total < 1024) {
            rs = String.valueOf(total) + "KB";
        } else {
            total = total / 1024;
            if (total < 1024) {
                rs = String.valueOf(total) + "MB";
            } else {
                total = total / 1024;
                rs = String.valueOf(total) + "GB";
            }
        }
        recordSize.setText(rs);
        String path = Md5Util.md5(videoRecord.getVideoFileMd5());
        // With the video on disk, play is enabled and shows either the stored cover, found by its
        // photo MD5, or a default video icon. Without it, the button is greyed out, disabled and
        // the not-found label appears.
        if (FileManager.getInstance().exists(path, "data")) {
            {
                String cover_md5 = videoRecord.getPhotoMd5();
                if (StringUtils.isEmpty(cover_md5)) {
                    buttonPlay.setBackgroundResource(R.drawable.bkg_black_radius_10);
                    buttonPlay.setImageResource(R.drawable.ic_video);
                } else {
                    String cover_path = FileManager.getInstance().getFilePath(cover_md5, "data");
                    // 有固定封面
                    Glide.with(buttonPlay).load(cover_path).centerCrop().into(buttonPlay);
                }
                videoNotFound.setVisibility(View.GONE);
                buttonPlay.setEnabled(true);
            }
        } else {
            // 本地没有视频
            buttonPlay.setBackgroundResource(R.drawable.bkg_light_grey_radius_10);
            buttonPlay.setImageResource(R.drawable.transparent);
            buttonPlay.setEnabled(false);
            videoNotFound.setVisibility(View.VISIBLE);
        }
        this.mastView.setVisibility(View.GONE);
        // Only the exact type "formal" gets the formal title. Any other value, including "test",
        // gets the test title.
        String title = "formal".equals(examType) ? getResources().getString(R.string.title_image_upload_comform,
                getResources().getString(R.string.exam_type_formal)) : getResources().getString(
                R.string.title_image_upload_comform, getResources().getString(R.string.exam_type_test));
        setTitle(title);
        // Relate mode hides everything but the loading view and resets the dual-record session. It
        // then attaches this view again and requests the QR code. The screen stays hidden until
        // showCover or onLoadFailed responds.
        if (videoRecord.relate_flag == 1) {
            imagePanel.setVisibility(View.GONE);
            imagePanelBody.setVisibility(View.GONE);
            body.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            recordTitle.setVisibility(View.GONE);
            videoFirmaBody.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            this.dualRecordPresenter.finishSession(true);
            this.dualRecordPresenter.attach(this);
            commandCreateRecordUploadQrcode();
        } else {
            // 图片模块
            imagePanel.setVisibility(View.VISIBLE);
            imagePanelBody.setVisibility(View.VISIBLE);
            this.relatePanelBody.setVisibility(View.GONE);
            this.relatePanel.setVisibility(View.GONE);
            // A normal record never waits for a relate upload, so updateImageList below draws the
            // real photo state.
            waitingRelate = false;
        }
        // 图片模块
        updateImageList();

    }

    /**
     * Cancels a real video upload that is neither completed nor cancelled before closing. Both
     * branches finish the activity.
     */
    private void onExitClick() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_EXIT_CLICK, this, this);
        UploadConfirmAspect.getInstance().logExitClick(joinPoint);
        RelateUploadAspect.getInstance().onExitClick(joinPoint);
        if (this.uploadTask != null && !this.uploadTask.isCompleted() && !this.uploadTask.isCanceled()) {
            this.uploadTask.cancel();

            finish();
        } else {
            finish();
        }
    }

    /**
     * The parameter is the same list that onActivityResult has just stored in the field. It is
     * only logged here, and updateImageList reads the field.
     */
    private void onImageChoose(List<String> imagePathList) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_IMAGE_CHOOSE, this, this, imagePathList);
        UploadConfirmAspect.getInstance().logOnImageChoose(joinPoint, imagePathList);
        for (int i = 0; i < imagePathList.size(); i++) {
            String s = imagePathList.get(i);
            Logger.debugWithTag(TAG, "onActivityResult:" + s);
        }
        this.updateImageList();
    }

    /**
     * Starts one relate-state check. The answer arrives in onDurationLoaded (passed),
     * onCheckFailed or onPlayError.
     */
    private void onRelateUploadVerify() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_RELATE_UPLOAD_VERIFY, this, this);
        UploadConfirmAspect.getInstance().logRelateUploadVerifyClick(joinPoint);
        if (verifying) {
            return;
        }
        verifying = true;
        dualRecordPresenter.checkRecordState(videoRecord);
    }


    /**
     * The "test" type skips both dialogs and goes straight to checkUploadPicture. A formal exam
     * must first have a preview flag stored, then passes through the confirmation dialog.
     */
    private void onUploadClick() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_CLICK, this, this);
        UploadConfirmAspect.getInstance().logUploadClick(joinPoint);
        RelateUploadAspect.getInstance().onUploadClick(joinPoint);
        if (uploading) {
            // 正在上传时不再响应
            return;
        }
        if ("test".equals(examType)) {
            checkUploadPicture();
        } else {
            String mp4Md5 = Md5Util.md5(videoRecord.getVideoFileMd5());
            // The flag is read with a default of false, so a video with no stored entry counts as
            // not yet previewed.
            boolean previewVideo = ConfigStore.getBoolean(this.getContentResolver(), mp4Md5, false);
            if (!previewVideo) {
                // 没有观看视频提示用户观看
                this.showPreviewVideoDialog();
            } else {
                // 观看过视频询问用户是否把视频上传到平台
                this.showUploadAlertDialog();
            }
        }
    }

    /**
     * Used as the per-photo start callback, as its join point shows. It marks the screen as
     * uploading and shows the photo position, for example 正在上传图片：2/3 for the second of three.
     */
    @Override
    public void onDownloadStarted(final String filePath, final int index, final int total) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_PICTURE_START, this, this, new Object[]{filePath, Conversions.intObject(index), Conversions.intObject(total)});
        UploadConfirmAspect.getInstance().logUploadPictureProgress(joinPoint, filePath, index, total);
        uploading = true;
        runOnUiThread(new Runnable() {
            public void run() {
                submitButton.setEnabled(false);
                submitButton.setText("正在上传图片：" + index + "/" + total);
            }
        });
    }

    @Override
    public boolean isAlive() {
        return !this.isDestroyed() && !this.isFinishing();
    }

    /**
     * Turns bytes into a whole percentage through float division. For example 3,500,000 of
     * 10,000,000 gives 35.0, then 35 and bucket 3. A totalSize of 0 gives Infinity or NaN, which
     * the int cast turns into Integer.MAX_VALUE or 0.
     */
    @Override
    public void onRecordProgress(final VideoRecord record, long currentSize, long totalSize) {
        float result = new Float(currentSize * 100) / new Float(totalSize);
        final int progressValue = (int) result;
        int changeCount = progressValue / 10;
        // Redraws only when the whole percentage changes, so many small byte updates within the
        // same percent post only one UI update.
        if (lastProgress != progressValue) {
            lastProgress = progressValue;
            updateUploadProgress(record, progressValue, currentSize, totalSize);
        }
        // lastProgress was already updated above, so the aspects receive the new percentage that
        // crossed the bucket boundary.
        if (lastProgressStep != changeCount) {
            lastProgressStep = changeCount;
            proformUploadChange10(record, lastProgress, currentSize, totalSize);
        }
    }

    @Override
    public void showCover(final Bitmap bitmap) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_QR_CODE_CREATE_SUCCESS, this, this, bitmap);
        UploadConfirmAspect.getInstance().logRelateQrcodeCreateSuccess(joinPoint);
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isAlive()) {
                    return;
                }
                loading.setVisibility(View.GONE);
                body.setVisibility(View.VISIBLE);
                imagePanel.setVisibility(View.GONE);
                imagePanelBody.setVisibility(View.GONE);
                relatePanelBody.setVisibility(View.VISIBLE);
                relatePanel.setVisibility(View.VISIBLE);
                qrCode.setImageBitmap(bitmap);
                // The scroll to the bottom is posted with a 500 ms delay, giving the newly shown
                // panels time to lay out before scrolling.
                scrollView.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 500);
            }
        });
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public void onPrepared() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_RELATE_WAIT_TIMEOUT, this, this);
        UploadConfirmAspect.getInstance().logRelateWaitTimeout(joinPoint);
        runOnUiThread(new Runnable() {
            public void run() {
                ToastUtil.showShort(UploadConfirmActivity.this, "等待时间过期");
                finish();
            }
        });
    }

    @Override
    public void onDurationLoaded(Long recordId) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_RELATE_UPLOADED, this, this, recordId);
        UploadConfirmAspect.getInstance().logRelateUploadVerifyUploaded(joinPoint);
        runOnUiThread(new Runnable() {
            public void run() {
                // Cleared before the isAlive check, so the verify guard is released even when the
                // screen is already closing.
                verifying = false;
                if (!isAlive()) {
                    return;
                }
                loading.setVisibility(View.GONE);
                body.setVisibility(View.VISIBLE);
                imagePanel.setVisibility(View.VISIBLE);
                imagePanelBody.setVisibility(View.VISIBLE);
                relatePanelBody.setVisibility(View.GONE);
                relatePanel.setVisibility(View.GONE);
                recordTitle.setVisibility(View.VISIBLE);
                videoFirmaBody.setVisibility(View.VISIBLE);
                bottomPanel.setVisibility(View.VISIBLE);
                waitingRelate = false;
                updateImageList();
            }
        });
    }

    @Override
    public void onCheckFailed() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_RELATE_CHECK_FAILED, this, this);
        UploadConfirmAspect.getInstance().logRelateUploadVerifyFail(joinPoint);
        runOnUiThread(new Runnable() {
            public void run() {
                verifying = false;

                if (!isAlive()) {
                    return;
                }
                ToastUtil.showShortRes(UploadConfirmActivity.this, R.string.notice_relate_verify_failed);
            }
        });
    }

    @Override
    public void onCheckPassed() {

    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onIndexChanged(int newPosition) {

    }

    @Override
    public void onProgress(long position) {

    }

    @Override
    public void onListError(final ConnectException e) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_FAILED, this, this, e);
        UploadConfirmAspect.getInstance().logUploadVideoFailed(joinPoint, e);
        RelateUploadAspect.getInstance().onUploadFailed(joinPoint, e);
        Logger.debugWithTag(TAG, "onUploadPictureFailed");
        uploading = false;
        runOnUiThread(new Runnable() {
            public void run() {
                submitButton.reset();
                submitButton.setEnabled(true);
                submitButton.setText(R.string.upload_confirm);
                ToastUtil.showText(UploadConfirmActivity.this, e.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void showError(final ConnectException e) {
        e.printStackTrace();
        Logger.debugWithTag(TAG, "onUploadFailed");
        runOnUiThread(new Runnable() {
            public void run() {
                submitButton.reset();
                submitButton.setEnabled(true);
                submitButton.setText(R.string.upload_confirm);
                ToastUtil.showText(UploadConfirmActivity.this, e.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void onRecordLoaded(final VideoRecord record) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_SUCCESS, this, this, record);
        UploadConfirmAspect.getInstance().logUploadVideoSuccess(joinPoint, record);
        RelateUploadAspect.getInstance().onUploadSuccess(joinPoint, record);
        Logger.debugWithTag(TAG, "onUploadSuccess:" + record);
        runOnUiThread(new Runnable() {
            public void run() {
                showCloseDialog();
            }
        });
    }

    @Override
    public void showLoading(boolean pullToRefresh) {

    }

    @Override
    public void showVideoInfo(VideoRecordListResult result) {

    }

    @Override
    public void onDetailError(final ConnectException e) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_PICTURE_FAILED, this, this, e);
        UploadConfirmAspect.getInstance().logUploadPictureFailed(joinPoint, e);
        Logger.debugWithTag(TAG, "onUploadPictureFailed");
        uploading = false;
        runOnUiThread(new Runnable() {
            public void run() {
                submitButton.reset();
                submitButton.setEnabled(true);
                submitButton.setText(R.string.upload_confirm);
                ToastUtil.showText(UploadConfirmActivity.this, e.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void onDownloadProgress(final String filePath, final int index, final int total) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_UPLOAD_PICTURE_SUCCESS, this, this, new Object[]{filePath, Conversions.intObject(index), Conversions.intObject(total)});
        UploadConfirmAspect.getInstance().logUploadPictureSuccess(joinPoint);
        if (index == total) {
            checkUploadVideo();
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            imagePathList = data.getStringArrayListExtra("result");
            onImageChoose(imagePathList);
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id. Both buttonChooseExamData and labelImageNotChoose open the
        // picker, and ids not listed are ignored.
        switch (v.getId()) {
            case R.id.relateUploadVerify: {
                onRelateUploadVerify();
            }
            break;
            case R.id.buttonPlay: {
                onPlay(videoRecord);
            }
            break;
            case R.id.buttonChooseExamData: {
                // 生活照片
                chooseImage();
            }
            break;
            case R.id.submit: {
                onUploadClick();
            }
            break;
            case R.id.buttonExit: {
                onExitClick();
            }
            break;
            case R.id.labelImageNotChoose: {
                // 图片布局点击
                chooseImage();
            }
            break;
        }
    }

    @Override
    public void onLoadFailed(final ConnectException e) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_CREATE_QR_CODE_ERROR, this, this, e);
        UploadConfirmAspect.getInstance().logRelateQrcodeCreateError(joinPoint, e);
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isAlive()) {
                    return;
                }
                e.showToast(UploadConfirmActivity.this);
                finish();
            }
        });
    }

    @Override
    public void onProgressChanged(int duration) {

    }

    @Override
    public void onPlayError(final ConnectException e) {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_RELATE_CHECK_ERROR, this, this, e);
        UploadConfirmAspect.getInstance().logRelateUploadVerifyError(joinPoint, e);
        runOnUiThread(new Runnable() {
            public void run() {
                e.showToast(UploadConfirmActivity.this);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            Intent intent = getIntent();
            videoRecord = (VideoRecord) intent.getSerializableExtra("VideoRecord");
            examFormal = (EntityExamFormal) intent.getSerializableExtra("EntityExamFormal");
            examType = (String) intent.getSerializableExtra("ExamType");
            if (examFormal == null || examFormal.group == null || examFormal.uploadRemark == null || examType == null || videoRecord == null) {
                ToastUtil.showShortRes(this, R.string.warm6);
                finish();
                return;
            }
            // Views are bound and listeners set before bindRecordInfo runs, because that method
            // writes to them all.
            this.setContentView(R.layout.activity_upload_confirm);
            uploadNotice = this.findViewById(R.id.uploadNotice);
            body = this.findViewById(R.id.body);
            loading = this.findViewById(R.id.loading);

            buttonPlay = this.findViewById(R.id.buttonPlay);
            videoNotFound = this.findViewById(R.id.video_not_found);

            recordTime = this.findViewById(R.id.recordTime);
            recordSize = this.findViewById(R.id.recordSize);
            recordTimeLimit = this.findViewById(R.id.recortTimeLimit);
            imagePanel = this.findViewById(R.id.imagePanel);
            imagePanelBody = this.findViewById(R.id.imagePanelBody);
            buttonChooseExamData = this.findViewById(R.id.buttonChooseExamData);
            imageList = this.findViewById(R.id.imageList);
            labelImageNotChoose = this.findViewById(R.id.labelImageNotChoose);
            bottomPanel = this.findViewById(R.id.bottomPanel);
            submitButton = this.findViewById(R.id.submit);

            titleExamResource = this.findViewById(R.id.titleExamResource);
            mastView = this.findViewById(R.id.mastView);

            recordTitle = this.findViewById(R.id.recordTitle);
            videoFirmaBody = this.findViewById(R.id.videoFirmaBody);
            qrCode = this.findViewById(R.id.qr_code);

            relatePanelBody = findViewById(R.id.relatePanelBody);
            relatePanel = findViewById(R.id.relatePanel);
            relateUploadVerifyButton = findViewById(R.id.relateUploadVerify);
            // Looked up with the same id as body, so scrollView and body are the same view.
            scrollView = this.findViewById(R.id.body);

            buttonExit = this.findViewById(R.id.buttonExit);
            buttonPlay.setOnClickListener(this);
            buttonChooseExamData.setOnClickListener(this);
            submitButton.setOnClickListener(this);
            labelImageNotChoose.setOnClickListener(this);
            buttonExit.setOnClickListener(this);
            relateUploadVerifyButton.setOnClickListener(this);
            // Sets a Glide-backed loader on the picker singleton. The picker's thumbnails load
            // through Glide for later uses as well.
            ImagePicker.getInstance().setImageLoader(new ImageLoader() {
                @Override
                public void loadImage(Context context, String path, ImageView imageView) {
                    Glide.with(context).load(path).into(imageView);
                }
            });

            // Both presenters come from the shared registry and are attached before
            // bindRecordInfo. Relate mode calls dualRecordPresenter immediately inside
            // bindRecordInfo.
            uploadPresenter = PresenterRegistry.get(VideoUploadPresenter.class);
            uploadPresenter.attach(this);

            dualRecordPresenter = PresenterRegistry.get(DualRecordPresenter.class);
            dualRecordPresenter.attach(this);
            // Empties the image selector library's shared static list each time this screen is
            // created.
            Constant.imageList.clear();
            bindRecordInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenters are not created when onCreate finishes early
        if (uploadPresenter != null) {
            uploadPresenter.detach(this);
            uploadPresenter.cancel();
            uploadPresenter = null;
        }

        if (this.dualRecordPresenter != null) {
            this.dualRecordPresenter.detach(this);
            this.dualRecordPresenter.finishSession(true);
            dualRecordPresenter = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onResume() {
        JoinPoint joinPoint = Factory.makeJP(JP_ON_RESUME, this, this);
        UploadConfirmAspect.getInstance().logConfirmEnter(joinPoint);
        RelateUploadAspect.getInstance().onEnter(joinPoint);
        super.onResume();
    }

    @Override
    public void setRefreshing(boolean show) {
        Logger.debugWithTag(TAG, "setUploading " + show);
        if (show) {
            submitButton.setEnabled(false);
        }
    }

}
