/*
 * Runs the dual-device scan step of an exam: it starts a recording session on the shared
 * DualRecordPresenter, shows the QR image and countdown that the presenter pushes back through the
 * DualRecordView callbacks, and opens ExamRecordActivity once the check passes. The activity attaches
 * to the presenter in onCreate, starts the session on its first onResume and detaches in
 * onDestroy. Presenter callbacks are posted through the handler so that views are touched on the
 * thread that created the activity. Two flags, pendingStart and navigatingToRecord, coordinate the
 * lifecycle with the session so that it starts once and is stopped whenever the user leaves by any
 * other route.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.DualRecordPresenter;
import cn.ixvito.android.yyk.presenter.DualRecordView;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import cn.ixvito.android.yyk.ui.BaseActivity;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.ToastUtil;

public class DualScanActivity extends BaseActivity implements DualRecordView {

    /**
     * Created in onCreate on the activity's thread; every callback that touches views posts
     * through it.
     */
    private Handler handler;
    private TextView timeOutView;
    private ImageView qrCodeView;
    private TextView scanLabelView;
    private EntityExamFormal exam;
    /**
     * True until the first onResume consumes it, so startExam runs once per instance rather than
     * on every resume.
     */
    private boolean pendingStart = true;
    /**
     * Set just before ExamRecordActivity is launched, so the onPause that follows neither sets the
     * stop flag nor finishes a second time.
     */
    private boolean navigatingToRecord = false;
    private Button verifyButton;
    private String examType;
    private Integer needRelateRecord;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.myLooper());
        Intent intent = getIntent();
        exam = (EntityExamFormal) intent.getSerializableExtra("EntityExamFormal");
        // Defaults to 0 when the extra is absent; the value is only forwarded unchanged to
        // ExamRecordActivity.
        needRelateRecord = intent.getIntExtra("needRelateRecord", 0);
        examType = intent.getStringExtra("ExamType");
        // A missing exam, group or type ends the screen before setContentView, so no view field is
        // assigned and the presenter is never attached.
        if (exam == null || exam.group == null || examType == null) {
            ToastUtil.showShortRes(this, R.string.warm6);
            finish();
            return;
        }
        // Rejects a zero duration early; startExam repeats the check on exam_seconds itself and
        // also catches null and negative values.
        if (exam.group.getExamSeconds() == 0) {
            ToastUtil.showShortRes(this, R.string.warm11);
            finish();
            return;
        }
        setContentView(R.layout.activity_dual_machine);
        handler = new Handler();
        timeOutView = findViewById(R.id.time_out);
        qrCodeView = findViewById(R.id.qr_code);
        verifyButton = findViewById(R.id.verify);
        scanLabelView = findViewById(R.id.label_scan);
        verifyButton.setOnClickListener(v -> submitVerify());

        scanLabelView.setText(CommonUtils.toHtml(getResources().getString(R.string.notice_dual_machine)));
        // Registers this activity as the presenter's view so the callbacks below reach it;
        // onDestroy pairs this with detach.
        PresenterRegistry.get(DualRecordPresenter.class).attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pendingStart = true;
        PresenterRegistry.get(DualRecordPresenter.class).detach(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts only on a back key-up that was tracked and not cancelled, routing it through
        // onBackPressed so the stop flag is set as well.
        if (getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.isTracking()
                && !event.isCanceled()) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause other than the hand-off to the record screen stops the session with -1 and
        // closes this screen, so scanning does not continue in the background.
        if (!navigatingToRecord) {
            PresenterRegistry.get(DualRecordPresenter.class).setStopFlag(-1L);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingStart) {
            pendingStart = false;
            startExam();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PresenterRegistry.get(DualRecordPresenter.class).setStopFlag(-1L);
    }

    @Override
    public boolean isAlive() {
        // Posted runnables check this so that views are not updated after finish() or destruction.
        return !isDestroyed() && !isFinishing();
    }


    @Override
    public void onDurationLoaded(Long time) {
    }

    @Override
    public void onIndexChanged(int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    // index is shown as the remaining seconds, formatted by
                    // CommonUtils.formatSeconds.
                    timeOutView.setText(getResources().getString(R.string.remain_seconds, CommonUtils.formatSeconds(index)));
                }
            }
        });
    }

    @Override
    public void onCheckFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    ToastUtil.showShortRes(DualScanActivity.this, R.string.warm_check_dual_failed);
                }
            }
        });
    }


    @Override
    public void showCover(Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    qrCodeView.setImageBitmap(bitmap);
                }
            }
        });
    }

    @Override
    public void onProgress(long progress) {
        // Only the progress values 1, -1 and 2 close the screen; every other value is ignored.
        if (progress == 1L || progress == -1L || progress == 2L) {
            finish();
        }
    }

    @Override
    public void onCheckPassed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                openExamRecord();
            }
        });
    }

    @Override
    public void onPlayError(ConnectException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    e.showToast(DualScanActivity.this);
                    finish();
                }
            }
        });
    }

    @Override
    public void onLoadFailed(ConnectException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike onPlayError, this runs without an isAlive check and also ends the
                // presenter session before finishing.
                e.showToast(DualScanActivity.this);
                PresenterRegistry.get(DualRecordPresenter.class).finishSession(true);
                finish();
            }
        });
    }

    @Override
    public void onPrepared() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PresenterRegistry.get(DualRecordPresenter.class).setStopFlag(-1L);
                finish();
            }
        });
    }

    private void startExam() {
        // Null durations count as 0 and a negative preparation time is clamped to 0; for example
        // prepare -5 and exam 600 start with 0 and 600, while exam 0 shows a toast and finishes.
        long prepareSeconds = exam.group.prepare_seconds == null ? 0 : exam.group.prepare_seconds;
        long examSeconds = exam.group.exam_seconds == null ? 0 : exam.group.exam_seconds;
        if (prepareSeconds < 0) {
            prepareSeconds = 0;
        }
        if (examSeconds <= 0) {
            ToastUtil.showShort(this, "考试时间不能为零");
            finish();
            return;
        }

        // Ends any session still held by the shared presenter before a new recording is started
        // for this group.
        PresenterRegistry.get(DualRecordPresenter.class).finishSession(true);
        PresenterRegistry.get(DualRecordPresenter.class).startRecording(exam.group.ly_group_id, examType, prepareSeconds, examSeconds);
    }

    private void submitVerify() {
        // The verify button only asks the presenter to retry its pending check; this screen
        // changes only through the callbacks above.
        PresenterRegistry.get(DualRecordPresenter.class).retryPendingCheck();
    }

    private void openExamRecord() {
        // Must be set before startActivity, because launching the next activity triggers this
        // activity's onPause.
        navigatingToRecord = true;
        Intent intent = new Intent(this, ExamRecordActivity.class);
        intent.putExtra("EntityExamFormal", exam);
        intent.putExtra("ExamType", examType);
        intent.putExtra("needRelateRecord", needRelateRecord);
        startActivity(intent);
        // Finishing here keeps this scan screen out of the back stack once the record screen is
        // open.
        finish();
    }

}
