/*
 * An exam notice screen for one subject, driven by an ExamFormalPresenter through the ProgressView
 * callbacks. onCreate reads the "type" and "SubjectItem" extras, binds the views and attaches the
 * presenter. Every onResume asks the presenter to load again, and showDetail then fills the
 * notice, camera rules, buttons and subject list. The start button passes battery and storage
 * checks, and for formal exams a confirm dialog, before opening a recording screen. The record
 * list button opens a list screen, and both read the presenter's cached result. Each of these
 * entry points first reports to ExamNoticeAspect with a JoinPoint built from the static parts
 * below.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.ExamFormalPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.ProgressView;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import cn.ixvito.android.yyk.remote.entity.Group;
import cn.ixvito.android.yyk.remote.entity.Notice;
import cn.ixvito.android.yyk.remote.entity.Subject;
import cn.ixvito.android.yyk.remote.response.ExamFormalResult;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.ExamNoticeAspect;
import cn.ixvito.android.yyk.widget.NoticeDialog;

import java.io.File;
import java.util.List;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

public class ExamNoticeActivity extends BaseActivity implements ProgressView {
    // Join points passed to the aspect, built once in initJoinPoints()
    private static JoinPoint.StaticPart loadExamFormalPoint;
    private static JoinPoint.StaticPart onSuccessPoint;
    private static JoinPoint.StaticPart onReUploadRecordPoint;
    private static JoinPoint.StaticPart onVideoExampleClickPoint;
    private static JoinPoint.StaticPart downloadFilePoint;
    private static JoinPoint.StaticPart showFormalExamAlertPoint;
    private static JoinPoint.StaticPart proformStartExamAlertPoint;
    private static JoinPoint.StaticPart startExamPoint;
    private static JoinPoint.StaticPart proformRecordListActivityPoint;
    private static final String TAG = ExamNoticeActivity.class.getName();

    static {
        initJoinPoints();
    }

    /**
     * Obtained from PresenterRegistry in onCreate and set to null in onDestroy; startExam and
     * openRecordList read its cached getResult(), so they assume a load has already succeeded.
     */
    private ExamFormalPresenter examFormalPresenter;
    /**
     * Supplies groupId and schoolId for loading, the title, needRelateRecord and the config that
     * startExam copies onto the result.
     */
    private ExamAdapter.SubjectItem subjectItem;
    private TextView loadingView;
    private Button startButton;
    private Button videosButton;
    private TextView noticeText;
    private View bodyView;
    /**
     * Set by the first start press when checkBatteryLevel(false) returns true, so a second press
     * skips that check.
     */
    private boolean examStartPrompted = false;
    private TextView cameraRequireText;
    private Button videoExampleButton;
    private Button textExampleButton;
    private TextView cameraTimeLengthText;
    private TextView subjectTitleView;
    private LinearLayout subjectListLayout;
    /**
     * Used for every inflated subject row, because rows are inflated with no parent and get their
     * layout params only when they are added.
     */
    private LinearLayout.LayoutParams subjectLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Either "formal" or anything else, which is treated as a test exam; a null value closes the
     * screen in onCreate.
     */
    private String examType;

    /**
     * Runs once from the static initializer, so the static parts are ready before any instance
     * method reports to the aspect; each pairs a method signature string with a number and is
     * reused for every call.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("ExamNoticeActivity.java", ExamNoticeActivity.class);
        loadExamFormalPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "loadExamFormal", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity", "", "", "",
                "void"), 143);
        onSuccessPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onSuccess", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity",
                "cn.ixvito.android.yyk.remote.response.ResultExamFormal", "result", "", "void"), 164);
        onReUploadRecordPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onReUploadRecord", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity", "int", "count",
                "", "void"), 170);
        onVideoExampleClickPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onVideoExampleClick", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity",
                "java.lang.String", "url1", "", "void"), 173);
        downloadFilePoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "downloadFile", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity", "java.lang.String",
                "url", "", "void"), 306);
        showFormalExamAlertPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "showFormalExamAlert", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity", "", "", "",
                "void"), 356);
        proformStartExamAlertPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "proformStartExamAlert", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity", "", "",
                "", "void"), 379);
        startExamPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "startExam", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity", "", "", "", "void"),
                396);
        proformRecordListActivityPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "proformRecordListActivity", "cn.ixvito.android.yyk.ui.examination.ExamNoticeActivity", "",
                "", "", "void"), 422);
    }

    /**
     * Queues the document example at the url in the system DownloadManager, into this app's
     * external Downloads folder, with a notification that stays after it completes.
     */
    private void downloadFile(String url) {
        ExamNoticeAspect.getInstance().onDocumentExampleButtonClick(Factory.makeJP(downloadFilePoint, this, this, url));
        // The file name is everything after the last occurrence of the character with code 41 + 6;
        // if that character is absent, lastIndexOf gives -1 and the whole url becomes the name.
        String fileName = url.substring(url.lastIndexOf(41 + 6) + 1);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(fileName);

        File currentFile = new File(getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS), fileName);

        // A copy left by an earlier download is deleted so the new download is written under the
        // same file name.
        if (currentFile.exists()) {
            currentFile.delete();
        }
        request.setDestinationInExternalFilesDir(this,
                Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * Fills the screen from the presenter's result; a null examFormal leaves every view as it was.
     */
    private void renderExamFormal(final ExamFormalResult result) {
        EntityExamFormal examFormal = result.mEntityExamFormal;
        if (examFormal == null) {
            return;
        }
        Notice notice = examFormal.notice;
        Group group = examFormal.group;
        List<Subject> subjectArr = examFormal.subjectArr;
        if (notice != null) {
            noticeText.setText(CommonUtils.toHtml(notice.remark));
        }
        if (group != null) {
            // A group that has finished the exam shows a toast and closes the screen before
            // anything else is rendered.
            if (group.is_finish_exam) {
                ToastUtil.showShortRes(this, R.string.exam_complete);
                finish();
                return;
            }
            cameraRequireText.setText(CommonUtils.toHtml(group.camera_require));
            // The example buttons appear only for non-empty values that start with "http";
            // otherwise the value is logged and the button is hidden.
            final String demoUrl = group.camera_demo_url;
            if (!StringUtils.isEmpty(demoUrl) && (demoUrl.startsWith("http") || demoUrl.startsWith("https"))) {
                videoExampleButton.setVisibility(View.VISIBLE);
                videoExampleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onVideoExampleClick(demoUrl);
                    }
                });
            } else {
                Logger.debugWithTag(TAG, "url1:" + demoUrl);
                videoExampleButton.setVisibility(View.GONE);
            }
            final String camera_text_url = group.camera_text_url;
            if (!StringUtils.isEmpty(camera_text_url) && (camera_text_url.startsWith("http") || camera_text_url.startsWith("https"))) {
                textExampleButton.setVisibility(View.VISIBLE);
                textExampleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadFile(camera_text_url);
                    }
                });
            } else {
                Logger.debugWithTag(TAG, "url2:" + camera_text_url);
                textExampleButton.setVisibility(View.GONE);
            }

            // Falls back from exam_seconds to camera_time_length and then to -1, for example null
            // and 60 shows 60, and null and null shows -1.
            Long examSeconds = group.exam_seconds;
            if (examSeconds == null) {
                examSeconds = group.camera_time_length;
            }
            if (examSeconds == null) {
                //容错处理
                examSeconds = -1L;
            }
            cameraTimeLengthText.setText(getResources().getString(R.string.exam_video_length, String.valueOf(examSeconds)));
            boolean isFormal = "formal".equals(examType);

            if (isFormal) {
                int remainTimes = group.remain_times;
                Logger.debugWithTag(TAG, "remain:" + remainTimes + ",formal_flag:" + group.formal_flag + ",is_allow_submit" + group.is_allow_submit);
                // formal_flag false with is_allow_submit true disables start and shows the
                // remaining count with the button_start_record3 text; the button is never
                // re-enabled in this class.
                if (!group.formal_flag && group.is_allow_submit) {
                    startButton.setEnabled(false);
                    startButton.setText(getResources().getString(R.string.button_start_record3, String.valueOf(remainTimes)));
                } else if (group.remain_times <= 0) {// 剩余次数0
                    startButton.setEnabled(false);
                    remainTimes = 0;
                    startButton.setText(getResources().getString(R.string.button_start_record2, String.valueOf(remainTimes)));
                } else if (group.remain_times <= 0) { // 剩余次数小于0即用完考试次数
                    //考试次数用完了，直接返回
                    if (group.formal_flag || group.is_allow_submit) {
                        // 不处理
                    } else {
                        finish();
                        return;
                    }
                } else {
                    startButton.setText(getResources().getString(R.string.button_start_record2, String.valueOf(remainTimes)));
                }
                // The videos label counts exam_num minus the clamped remainTimes, for example 3
                // minus 1 gives 2, and is disabled when submitting is not allowed.
                if (!group.is_allow_submit) {
                    videosButton.setEnabled(false);
                    videosButton.setText(getResources().getString(R.string.button_record_list4, String.valueOf(group.exam_num - remainTimes)));
                } else {
                    videosButton.setText(getResources().getString(R.string.button_record_list2, String.valueOf(group.exam_num - remainTimes)));
                }
            } else {
                // A test exam without test_flag closes the screen.
                if (!group.test_flag) {
                    finish();
                    return;
                }
            }
            // Visibility uses the raw remain_times, so exam_num 3 with remain_times 3 hides the
            // button, and remain_times 1 shows it.
            int count = group.exam_num - group.remain_times; // 考试视频个数
            if (count <= 0) {
                videosButton.setVisibility(View.GONE);
            } else {
                videosButton.setVisibility(View.VISIBLE);
            }
        }


        // A null subject list counts as zero and hides both the title and the list.
        int subjectCount = subjectArr == null ? 0 : subjectArr.size();
        if (subjectArr != null && subjectCount > 0) {
            noticeText.setText(CommonUtils.toHtml(notice == null || notice.remark == null ? "" : notice.remark));
            // The old rows are cleared first because rendering repeats on every onResume, and rows
            // would otherwise pile up.
            subjectListLayout.removeAllViews();
            for (int i = 0; i < subjectCount; i++) {
                Subject subject = subjectArr.get(i);
                View view = LayoutInflater.from(this).inflate(R.layout.exam_notice_subject, null, false);
                TextView topicName = view.findViewById(R.id.subjectName);
                TextView topicDetail = view.findViewById(R.id.subjectDetail);
                topicName.setText(subject.subject_name);
                topicDetail.setText(getResources().getString(R.string.exam_subject_intr, subject.item_desc));
                subjectListLayout.addView(view, subjectLayoutParams);
            }
            subjectListLayout.setVisibility(View.VISIBLE);
            subjectTitleView.setVisibility(View.VISIBLE);
            subjectListLayout.requestLayout();
        } else {
            subjectListLayout.setVisibility(View.GONE);
            subjectTitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isAlive() {
        // False once the activity is finishing or destroyed.
        return !isDestroyed() && !isFinishing();
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public void showDetailError(ExamFormalResult data, ConnectException error) {
        // The error message replaces the loading text and the body is hidden, so nothing from an
        // earlier render stays visible.
        error.showToast(this);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setText(error.getMessage());
        bodyView.setVisibility(View.GONE);
    }

    @Override
    public void showLoading(boolean isProgress) {
        // A false value leaves the views unchanged; only showDetail or showDetailError hides the
        // loading text.
        if (isProgress) {
            loadingView.setVisibility(View.VISIBLE);
            bodyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(final int count) {
        // Only reports the count to the aspect, boxed into an Integer with Conversions.intObject;
        // the screen itself is not updated.
        ExamNoticeAspect.getInstance().onRecordReUpload(Factory.makeJP(onReUploadRecordPoint, this, this, Conversions.intObject(count)),
                (Integer) Conversions.intObject(count));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        examType = intent.getStringExtra("type");
        subjectItem = (ExamAdapter.SubjectItem) intent.getSerializableExtra("SubjectItem");
        // Both extras are required; without them the activity finishes before a layout or
        // presenter is set up, which is why onDestroy checks examFormalPresenter for null.
        if (examType == null || subjectItem == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_exam_notice);
        // The title is changed only when the subject name is not empty, and it combines that name
        // with the localized exam type.
        String examTypeName = "formal".equals(examType) ? getResources().getString(R.string.exam_type_formal) : getResources().getString(R.string.exam_type_test);
        if (!StringUtils.isEmpty(subjectItem.subjectName)) {
            setTitle(getResources().getString(R.string.exam_title, subjectItem.subjectName, examTypeName));
        }
        loadingView = findViewById(R.id.loading);
        startButton = findViewById(R.id.buttonStart);
        videosButton = findViewById(R.id.buttonVideos);
        noticeText = findViewById(R.id.examNotice);
        bodyView = findViewById(R.id.body);
        subjectListLayout = findViewById(R.id.examSubjectList);

        cameraRequireText = findViewById(R.id.camera_require);
        videoExampleButton = findViewById(R.id.buttonVideoExample);
        textExampleButton = findViewById(R.id.buttonTextExample);
        cameraTimeLengthText = findViewById(R.id.camera_time_length);
        subjectTitleView = findViewById(R.id.examSubjectTitle);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartButtonClick();
            }
        });

        videosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecordList();
            }
        });

        // Attaching makes this activity the view that receives showLoading, showDetail and
        // showDetailError.
        examFormalPresenter = PresenterRegistry.get(ExamFormalPresenter.class);
        examFormalPresenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching and cancelling keep a pending request from calling back into the destroyed
        // activity, and the null guards repeat calls and the early finish in onCreate.
        if (examFormalPresenter != null) {
            examFormalPresenter.detach(this);
            examFormalPresenter.cancelRequest();
            examFormalPresenter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes counts and flags each time the user
        // returns, for example from a recording screen.
        loadExamFormal();
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public void showDetail(ExamFormalResult data) {
        // The aspect is notified before rendering, and rendering may still finish the activity
        // when the exam is done or a test is not allowed.
        ExamNoticeAspect.getInstance().onNoticeInfoLoadSuccess(Factory.makeJP(onSuccessPoint, this, this, data));
        handleExamFormal(data);
    }

    private void handleExamFormal(ExamFormalResult data) {
        renderExamFormal(data);
        // The body is shown even when renderExamFormal returned early on a null examFormal.
        loadingView.setVisibility(View.GONE);
        bodyView.setVisibility(View.VISIBLE);
    }

    private void loadExamFormal() {
        ExamNoticeAspect.getInstance().onNoticeInfoLoadStart(Factory.makeJP(loadExamFormalPoint, this, this));
        // Results arrive later through showDetail or showDetailError, not as a return value.
        examFormalPresenter.loadExamFormal(subjectItem.groupId, subjectItem.schoolId, examType);
    }

    private void onVideoExampleClick(String url) {
        ExamNoticeAspect.getInstance().onVideoExampleButtonClick(Factory.makeJP(onVideoExampleClickPoint, this, this, url));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri resolveType = Uri.parse(url);
        // The url is given a video type so ACTION_VIEW resolves to a video player; startActivity
        // is not guarded, so an error is thrown when no app can handle the intent.
        intent.setDataAndType(resolveType, "video/mp4");    //设置类型
        startActivity(intent);
    }

    private void openRecordList() {
        ExamNoticeAspect.getInstance().onRecordListButtonClick(Factory.makeJP(proformRecordListActivityPoint, this, this));
        Intent intent = new Intent(this, RecordListActivity.class);
        // Passes the presenter's cached examFormal, so a null result from a failed first load
        // would throw here.
        intent.putExtra("EntityExamFormal", examFormalPresenter.getResult().mEntityExamFormal);
        intent.putExtra("ExamType", examType);
        startActivity(intent);

    }

    /**
     * Reports to the aspect with proformStartExamAlertPoint, then gates starting on the battery
     * and storage checks from BaseActivity.
     */
    private void onStartButtonClick() {
        ExamNoticeAspect.getInstance().onStartExamButtonClick(Factory.makeJP(proformStartExamAlertPoint, this, this));
        // The first press with checkBatteryLevel(false) returning true only sets
        // examStartPrompted; a later press, or one where that call returns false, goes on to the
        // storage check.
        if (examStartPrompted || !checkBatteryLevel(false)) {
            //如果用户没有被提醒过，再检查是否电量不足
            if (checkStorageSpace(false)) {
                // A true result from checkStorageSpace(false) stops the start here.
                return;
            }
            // Formal exams need confirmation in a dialog, while any other type starts right away.
            if ("formal".equals(examType)) {
                showFormalExamAlert();
            } else {
                startExam();
            }
        } else {
            examStartPrompted = true;
        }
    }

    /**
     * Builds a NoticeDialog with the HTML exam_confirm text, where OK calls startExam.
     */
    private void showFormalExamAlert() {
        ExamNoticeAspect.getInstance().onShowFormalExamAlert(Factory.makeJP(showFormalExamAlertPoint, this, this));
        NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder(this);
        builder.setTitleRes(R.string.notice);
        builder.setMessageText(CommonUtils.toHtml(getResources().getString(R.string.exam_confirm)));
        // The negative button does nothing but close the dialog, so the user can press start
        // again, which repeats the checks.
        builder.setPositiveButtonRes(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startExam();
            }
        });
        builder.setNegativeButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing now
            }
        });
        builder.show();
    }

    /**
     * Opens DualScanActivity when needRelateRecord is "Active", passing the extra needRelateRecord
     * = 1, and otherwise opens ExamRecordActivity.
     */
    private void startExam() {
        ExamNoticeAspect.getInstance().onExamRecordEnter(Factory.makeJP(startExamPoint, this, this));
        if ("Active".equals(subjectItem.needRelateRecord)) {
            Intent intent = new Intent(this, DualScanActivity.class);
            // Sets the subject's config on the presenter's cached examFormal itself before it is
            // put in the intent, so later reads of that result also see it.
            examFormalPresenter.getResult().mEntityExamFormal.setConfig(subjectItem.config);
            intent.putExtra("EntityExamFormal", examFormalPresenter.getResult().mEntityExamFormal);
            intent.putExtra("ExamType", examType);
            if ("Active".equals(subjectItem.needRelateRecord)) {
                intent.putExtra("needRelateRecord", 1);
            }
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ExamRecordActivity.class);
            examFormalPresenter.getResult().mEntityExamFormal.setConfig(subjectItem.config);
            intent.putExtra("EntityExamFormal", examFormalPresenter.getResult().mEntityExamFormal);
            intent.putExtra("ExamType", examType);
            if ("Active".equals(subjectItem.needRelateRecord)) {
                intent.putExtra("needRelateRecord", 1);
            }
            startActivity(intent);
        }
    }

}
