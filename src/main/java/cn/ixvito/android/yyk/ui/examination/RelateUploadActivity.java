/*
 * Shows the relate recording held in the record cache and uploads it, with a preview check before
 * the upload. bindRecord fills the views from RecordPresenter's cached DualRecord. The submit
 * button runs checkAndUpload, which needs the video to have been opened in VideoPreviewActivity
 * first; that screen stores a flag keyed by the hashed file name, and only then does a confirm
 * dialog start the upload. VideoUploadPresenter then drives the rest through the VideoRecordView
 * callbacks: onRecordProgress updates the button, onRecordLoaded marks the record uploaded and
 * shows a closing dialog, and the error callbacks re-enable the button. The uploading flag, shared
 * by these methods, blocks preview and a second upload while one runs.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvito.android.imageselector.common.ImageLoader;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.remote.response.VideoRecordListResult;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.RecordPresenter;
import cn.ixvito.android.yyk.presenter.VideoRecordView;
import cn.ixvito.android.yyk.presenter.VideoUploadPresenter;
import cn.ixvito.android.yyk.remote.entity.DualRecord;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.widget.NoticeDialog;
import cn.ixvito.android.yyk.widget.ProgressButton;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.bumptech.glide.Glide;

import java.io.File;

import app.picker.ImagePicker;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

public class RelateUploadActivity extends BaseActivity implements VideoRecordView, View.OnClickListener {
    private static final String TAG = RelateUploadActivity.class.getName();
    private RelativeLayout maskView;
    private View relatePanel;
    private View relatePanelBody;
    /**
     * 录音提交
     */
    private ProgressButton submitButton;

    private ImageButton playButton;
    private TextView recordTimeText;
    private TextView recordSizeText;
    private TextView timeLimitText;

    private LinearLayout imagePanel;

    private Button chooseDataButton;
    private TextView imageNotChooseLabel;
    private Button exitButton;
    private String recordType;
    /**
     * Relate record taken from the cached DualRecord in bindRecord. Every preview, hash lookup and
     * upload works on this instance, and it is assigned during onCreate, before any click can be
     * handled.
     */
    private VideoRecord record;
    private TextView videoNotFoundLabel;

    /**
     * Set when an upload starts and cleared only by the two error callbacks. While it is true,
     * previewVideo and checkAndUpload return at once.
     */
    private boolean uploading = false;
    /**
     * 上传录音任务
     */
    private VideoUploadPresenter uploadManager;
    private View uploadRemarkView;

    /**
     * 上传文件
     */
    private OSSAsyncTask uploadTask;
    /**
     * Last whole percentage and last tens digit reported by onRecordProgress. Comparing against
     * them stops the button update and the step callback from running again for the same value.
     */
    private int lastProgress = 0;
    private int lastProgressStep = 0;

    @Override
    public void onDownloadStarted(String signature, int totalBytes, int totalFiles) {

    }

    @Override
    public boolean isAlive() {
        return false;
    }

    @Override
    public void onProgressChanged(int percentage) {
    }

    @Override
    public void showVideoInfo(VideoRecordListResult result) {

    }

    @Override
    public void onDetailError(ConnectException t) {

    }

    /**
     * Opens VideoPreviewActivity for the video if its file is in the "data" store. It passes the
     * hashed name, which the preview uses both to find the file and as the key for its previewed
     * flag.
     */
    private void previewVideo(final VideoRecord selectedVideo) {
        if (uploading) {
            return;
        }

        // The file is stored under the MD5 of the record's video MD5, so the same double hash is
        // used here, in checkAndUpload and in bindRecord.
        String videoMd5 = Md5Util.md5(selectedVideo.getVideoFileMd5());
        File videofile = FileManager.getInstance().getFile(videoMd5, "data");
        if (!videofile.exists()) {
            ToastUtil.showShortRes(this, R.string.video_not_found);
            return;
        }

        Intent previewIntent = new Intent(this, VideoPreviewActivity.class);
        previewIntent.putExtra("md5", videoMd5);
        startActivity(previewIntent);
    }

    /**
     * Chooses the upload path by the record type read in bindRecord: "test" is simulated by the
     * presenter, and any other value, including null, goes to the real upload.
     */
    private void startUpload() {
        if ("test".equals(recordType)) {
            uploadTest();
        } else {
            uploadFormal();
        }
    }

    /**
     * Starts the upload whenever a download report has current equal to total, so it runs on the
     * final progress report.
     */
    @Override
    public void onDownloadProgress(String signature, int current, int total) {
        if (current == total) {
            startUpload();
        }
    }

    @Override
    public void onRecordProgress(VideoRecord recordFile, long current, long total) {
        // Dividing by a Float makes the ratio floating point before the int cast. For example,
        // current 512 and total 2048 give 51200 / 2048.0 = 25, so progress is 25 and progressStep
        // is 2.
        int progress = (int) (100 * current / new Float(total));
        int progressStep = progress / 10;
        //进度每变化1%刷新按钮，每变化10%触发一次步进回调
        if (lastProgress != progress) {
            lastProgress = progress;
            updateProgress(recordFile, progress, current, total);
        }

        if (lastProgressStep != progressStep) {
            lastProgressStep = progressStep;
            onProgressStep(recordFile, lastProgress, current, total);
        }
    }


    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public void showLoading(boolean pullToRefresh) {

    }

    /**
     * Only disables the submit button. Re-enabling is left to the error callbacks, or the activity
     * closes after success.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        Logger.debugWithTag(TAG, "setUploading " + refreshing);
        if (refreshing) {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onEmpty() {

    }

    /**
     * Clears the uploading flag and restores the submit button's progress, state and label so the
     * user can try again, then shows the error message. All view work is posted with
     * runOnUiThread.
     */
    @Override
    public void onListError(ConnectException t) {
        Logger.debugWithTag(TAG, "onUploadPictureFailed");
        uploading = false;
        runOnUiThread(new Runnable() {
            public void run() {
                submitButton.reset();
                submitButton.setEnabled(true);
                submitButton.setText(R.string.upload_confirm);
                ToastUtil.showText(RelateUploadActivity.this, t.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Handles an upload failure the same way as onListError, after printing the stack trace.
     */
    @Override
    public void showError(ConnectException t) {
        t.printStackTrace();
        Logger.debugWithTag(TAG, "onUploadFailed");
        uploading = false;
        runOnUiThread(new Runnable() {
            public void run() {
                submitButton.reset();
                submitButton.setEnabled(true);
                submitButton.setText(R.string.upload_confirm);
                ToastUtil.showText(RelateUploadActivity.this, t.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Upload success: marks the relate record uploaded in RecordPresenter, drops the presenter's
     * cached upload data for test records, and posts the completion dialog, whose OK button closes
     * the activity.
     */
    @Override
    public void onRecordLoaded(VideoRecord record) {
        Logger.debugWithTag(TAG, "onUploadSuccess:" + record);
        //记录上传成功
        RecordPresenter presenter = PresenterRegistry.get(RecordPresenter.class);
        //标记录屏已上传
        presenter.markRelateUploaded(record);
        // The type is the session's recordType set in bindRecord; the relate record's own type
        // is "related".
        if ("test".equals(recordType)) {
            VideoUploadPresenter uploadPresenter = PresenterRegistry.get(VideoUploadPresenter.class);
            //清除文件上传缓存
            uploadPresenter.deleteRecordCache(record);
        }

        //显示上传成功对话框
        runOnUiThread(new Runnable() {
            public void run() {
                showUploadComplete();
            }
        });
    }

    /**
     * Reads the DualRecord from RecordPresenter's cache and fills the time, duration, size and
     * play-button views from its relate record. A missing DualRecord or relate record shows a
     * warning and closes the activity. The record type comes from the DualRecord's record and
     * decides both the upload path and the title.
     */
    private void bindRecord() {
        RecordPresenter recordPresenter = PresenterRegistry.get(RecordPresenter.class);
        DualRecord dualRecord = recordPresenter.getCacheInfo(false);

        if (dualRecord == null) {
            finish();
            ToastUtil.showShortRes(this, R.string.warm6);
            return;
        }
        this.record = dualRecord.relateRecord;
        if (record == null) {
            ToastUtil.showShortRes(this, R.string.warm6);
            finish();
            return;
        }

        recordType = dualRecord.record.record_type;
        Logger.debugWithTag(TAG, "record_type:" + recordType);

        // A missing time or duration shows as "0" or as zero seconds formatted, instead of
        // failing.
        String time = record.getRecordTime();
        if (time == null) {
            time = "0";
        }
        recordTimeText.setText(time);

        Integer seconds = record.getVideoFileTimes();
        if (seconds == null) {
            seconds = 0;
        }
        timeLimitText.setText(CommonUtils.formatSeconds(seconds));

        // The size is in bytes and is divided by 1024 at each unit step, dropping the remainder.
        // For example, 5,242,880 bytes gives 5120 KB, which is not below 1024, so "5MB" is shown.
        // A null size shows "0KB".
        Long size = 0L;
        if (record.getVideoFileSize() != null) {
            size = record.getVideoFileSize() / 1024;
        }
        if (size < 1024) {
            recordSizeText.setText(String.valueOf(size) + "KB");
        } else {
            size = size / 1024;
            if (size < 1024) {
                recordSizeText.setText(String.valueOf(size) + "MB");
            } else {
                size = size / 1024;
                recordSizeText.setText(String.valueOf(size) + "GB");
            }
        }

        String videoFileName = Md5Util.md5(record.getVideoFileMd5());
        // The play button is enabled only when the video file exists. Its face is the stored photo
        // if the record has one, or else a video icon on black. A missing file greys the button
        // out and shows the not-found label.
        boolean videoFileExists = FileManager.getInstance().exists(videoFileName, "data");
        if (videoFileExists) {
            if (StringUtils.isEmpty(record.getPhotoMd5())) {
                playButton.setBackgroundResource(R.drawable.bkg_black_radius_10);
                playButton.setImageResource(R.drawable.ic_video);
            } else {
                String imagePath = FileManager.getInstance().getFilePath(record.getPhotoMd5(), "data");
                Glide.with(playButton).load(imagePath).centerCrop().into(playButton);
            }
            videoNotFoundLabel.setVisibility(View.GONE);
            playButton.setEnabled(true);
        } else {
            playButton.setBackgroundResource(R.drawable.bkg_light_grey_radius_10);
            playButton.setImageResource(R.drawable.transparent);
            playButton.setEnabled(false);

            videoNotFoundLabel.setVisibility(View.VISIBLE);
        }

        // The mask is hidden only after binding succeeds; the early returns above leave it as laid
        // out while the activity closes.
        maskView.setVisibility(View.GONE);

        if ("formal".equals(recordType)) {
            // Any type other than "formal" gets the test title.
            setTitle(getResources().getString(R.string.title_image_upload_comform, getResources().getString(R.string.exam_type_formal)));
        } else {
            setTitle(getResources().getString(R.string.title_image_upload_comform, getResources().getString(R.string.exam_type_test)));
        }
    }

    /**
     * Cancels the OSS upload task only if one exists and is neither completed nor cancelled, then
     * closes the activity in every case. uploadTest never sets uploadTask, so a simulated upload
     * just finishes.
     */
    private void cancelAndFinish() {
        if (uploadTask == null || uploadTask.isCompleted() || uploadTask.isCanceled()) {
            finish();
        } else {
            uploadTask.cancel();
            finish();
        }
    }

    /**
     * Submit handler: the upload is offered only after the video was previewed, which
     * VideoPreviewActivity records in ConfigStore under the same hashed name. Otherwise the user
     * is told to preview first.
     */
    private void checkAndUpload() {
        if (uploading) {
            return;
        }

        String videoMd5 = Md5Util.md5(record.getVideoFileMd5());
        boolean checked = ConfigStore.getBoolean(getContentResolver(), videoMd5, false);
        if (!checked) {
            showPreviewAlert();
        } else {
            //并未检查是否上传了截屏或进行人员验证
            showConfirmDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_confirm);

        playButton = findViewById(R.id.buttonPlay);
        videoNotFoundLabel = findViewById(R.id.video_not_found);

        uploadRemarkView = findViewById(R.id.upload_remark);
        uploadRemarkView.setVisibility(View.GONE);

        recordTimeText = findViewById(R.id.recordTime);
        recordSizeText = findViewById(R.id.recordSize);
        timeLimitText = findViewById(R.id.recortTimeLimit);

        imagePanel = findViewById(R.id.imagePanel);

        imagePanel.setVisibility(View.GONE);

        chooseDataButton = findViewById(R.id.buttonChooseExamData);
        imageNotChooseLabel = findViewById(R.id.labelImageNotChoose);
        submitButton = findViewById(R.id.submit);
        maskView = findViewById(R.id.mastView);
        exitButton = findViewById(R.id.buttonExit);
        relatePanelBody = findViewById(R.id.relatePanelBody);
        relatePanelBody.setVisibility(View.GONE);
        relatePanel = findViewById(R.id.relatePanel);
        relatePanel.setVisibility(View.GONE);

        playButton.setOnClickListener(this);
        chooseDataButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        imageNotChooseLabel.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImageLoader() {
            @Override
            public void loadImage(Context context, String uri, ImageView imageView) {
                Glide.with(context).load(uri).into(imageView);
            }
        });

        // bindRecord runs after all views are found because it writes into them. The presenter is
        // attached afterwards so its callbacks reach this activity.
        bindRecord();
        uploadManager = PresenterRegistry.get(VideoUploadPresenter.class);
        uploadManager.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters this view from the shared presenter, cancels its work, then drops the
        // reference, balancing the attach done in onCreate.
        uploadManager.detach(this);
        uploadManager.cancel();
        uploadManager = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Real upload: keeps the returned OSS task so cancelAndFinish can stop it, raises the
     * uploading flag and disables the button until a callback reports back.
     */
    private void uploadFormal() {
        uploading = true;
        uploadTask = uploadManager.uploadVideo(record);
        submitButton.setEnabled(false);
    }

    /**
     * Test upload goes through the presenter's simulation. No task is kept, so cancelAndFinish has
     * nothing to cancel for it.
     */
    private void uploadTest() {
        uploading = true;
        uploadManager.simulateVideoUpload(record);
        submitButton.setEnabled(false);
    }

    private void onProgressStep(VideoRecord record, int percentage, long current, long total) {

    }

    /**
     * 当录屏、录音文件上传成功时，显示
     * 上传完整提示信息
     */
    private void showUploadComplete() {
        // Shown after a successful upload; OK closes the activity.
        final NoticeDialog.NoticeDialogBuilder ab = new NoticeDialog.NoticeDialogBuilder(this);
        ab.setTitleRes(R.string.notice);
        ab.setMessageRes(R.string.relate_upload_complete);
        ab.setPositiveButtonRes(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        ab.show();
    }

    private void showPreviewAlert() {
        NoticeDialog.showMessage(this, R.string.preview_video_alert);
    }


    private void showConfirmDialog() {
        final NoticeDialog.NoticeDialogBuilder ab = new NoticeDialog.NoticeDialogBuilder(this);
        ab.setTitleRes(R.string.notice);
        // The alert text is converted from HTML markup before display. OK starts the upload and
        // Cancel only closes the dialog.
        ab.setMessageText(CommonUtils.toHtml(getResources().getString(R.string.relate_upload_alert)));
        ab.setPositiveButtonRes(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startUpload();
            }
        });
        ab.setNegativeButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        ab.show();
    }

    /**
     * 更新录音提交进度
     */
    private void updateProgress(final VideoRecord recordFile, final int percentage, final long current, final long total) {
        // Posted with runOnUiThread so the button is updated on the main thread, whichever thread
        // delivered the progress. The button shows both the bar and the percentage text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submitButton.setProgress(percentage);
                String t = "上传进度：" + percentage + "%";
                submitButton.setText(t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The choose-data button and the not-chosen label are registered as
        // listeners but have no case, so their clicks do nothing.
        switch (v.getId()) {
            case R.id.buttonExit:
                cancelAndFinish();
                break;
            case R.id.submit:
                checkAndUpload();
                break;
            case R.id.buttonPlay:
                previewVideo(record);
                break;
        }
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }
}
