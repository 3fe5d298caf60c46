/*
 * Shows a school's commitment text beside a signature pad and submits the drawn signature as a
 * Base64 image for that school. The commitment comes from the registered ExamStatPresenter, and
 * the school id and name come from the launching intent. The upload goes through the registered
 * ImageUploadPresenter, which this activity attaches to as its DetailView and detaches from in
 * onDestroy. A save click hands the pad bitmap to SignatureUploader, whose callback moves to the
 * UI thread before calling the presenter. Click and success handlers also pass a JoinPoint to the
 * SignatureAspect singleton.
 */
package cn.ixvito.android.yyk.ui.signature;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.DetailView;
import cn.ixvito.android.yyk.presenter.ExamStatPresenter;
import cn.ixvito.android.yyk.presenter.ImageUploadPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.remote.response.ExamSignSaveResult;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.SignatureAspect;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.ToastUtil;

/**
 * 签名本Activity
 */
public class SignatureActivity extends BaseActivity implements DetailView {
    /**
     * Static parts for the success callback and the two button handlers, filled once by
     * initJoinPoints.
     */
    private static JoinPoint.StaticPart signSuccessJoinPoint;
    private static JoinPoint.StaticPart cleanClickJoinPoint;
    private static JoinPoint.StaticPart signClickJoinPoint;

    static {
        initJoinPoints();
    }

    /**
     * Modifier "1" marks the public showDetail and "2" the private click handlers, matching their
     * declarations.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("SignatureActivity.java", SignatureActivity.class);
        String type = "cn.ixvito.android.yyk.ui.signature.SignatureActivity";
        signSuccessJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "showDetail", type,
                "cn.ixvito.android.yyk.remote.response.ExamSignSaveResult", "result", "", "void"), 230);
        cleanClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "proformCleanButtonClick", type, "", "", "", "void"), 170);
        signClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "proformSignButtonClick", type, "", "", "", "void"), 176);
    }

    private View bodyView;

    private TextView loadingText;

    private SignaturePad signaturePad;

    private Button saveButton;

    private Button clearButton;

    private TextView promiseText;

    private TextView commitmentText;

    /**
     * Taken from the ExamStatPresenter remark and shown after CommonUtils.toHtml conversion.
     */
    private String commitment;

    private String schoolName;

    /**
     * Boxed Long; -1 marks a missing "schoolId" extra.
     */
    private Long schoolId;

    /**
     * Set to null in onDestroy; the upload callback checks this before submitting.
     */
    private ImageUploadPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Intent intent = getIntent();

        ExamStatPresenter registeredPresenter = PresenterRegistry.get(
                ExamStatPresenter.class);

        commitment = registeredPresenter.getRemark();

        // getLongExtra falls back to -1 when the extra is absent, which the check below treats as
        // missing.
        schoolId = intent.getLongExtra("schoolId", -1L);

        schoolName = intent.getStringExtra("schoolName");

        presenter = PresenterRegistry.get(ImageUploadPresenter.class);

        // If the id, the name or the commitment is missing, a toast explains and the activity is
        // asked to close.
        if (schoolId == -1 || schoolName == null || commitment == null) {
            ToastUtil.showShort(this, "承诺书获取失败");
            this.finish();
        }

        loadingText = findViewById(R.id.loading);
        bodyView = findViewById(R.id.body);

        commitmentText = findViewById(R.id.commitment);
        commitmentText.setText(CommonUtils.toHtml(commitment));

        promiseText = findViewById(R.id.promise);

        // The school_promise string resource is formatted with the school name.
        promiseText.setText(getResources().getString(R.string.school_promise, schoolName));

        signaturePad = findViewById(R.id.signature_pad);

        // Save and clear are enabled once something is drawn and disabled again when the pad is
        // cleared.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {

            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }

            @Override
            public void onStartSigning() {

            }
        });

        clearButton = findViewById(R.id.clear_button);
        saveButton = findViewById(R.id.save_button);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proformCleanButtonClick();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proformSignButtonClick();
            }
        });


        presenter = PresenterRegistry.get(ImageUploadPresenter.class);

        // Attaching lets the presenter report back through this activity's DetailView methods.
        presenter.attach(this);

    }

    private void proformCleanButtonClick() {
        signaturePad.clear();
        JoinPoint joinPoint = Factory.makeJP(cleanClickJoinPoint, this, this);
        SignatureAspect.getInstance().onCleanClick(joinPoint);
    }

    private void proformSignButtonClick() {
        // The callback may run off the UI thread, so it posts back with runOnUiThread before
        // touching the presenter.
        SignatureUploader.uploadSignature(signaturePad.getSignatureBitmap(), new SignatureUploader.UploadCallback() {
            @Override
            public void onUploadFinished(String base64) {
                SignatureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy drops the presenter when the screen is left before encoding ends
                        if (presenter != null) {
                            submitSignature(schoolId, base64);
                        }
                    }
                });
            }
        });
        // The aspect is told as soon as the upload starts, not when it finishes.
        JoinPoint joinPoint = Factory.makeJP(signClickJoinPoint, this, this);
        SignatureAspect.getInstance().onSignClick(joinPoint);
    }

    private void submitSignature(Long schoolId, String base64Img) {
        // The school id goes with the image so the presenter can save the signature for that
        // school.
        presenter.uploadBase64Image(schoolId, base64Img);
    }

    @Override
    public boolean isAlive() {
        // Alive means neither destroyed nor finishing.
        return !this.isDestroyed() && !this.isFinishing();
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    /**
     * Only true is handled: the body is hidden behind the loading text, and false changes nothing.
     */
    @Override
    public void showLoading(boolean loading) {
        if (loading) {
            loadingText.setVisibility(View.VISIBLE);
            bodyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showDetailError(ExamSignSaveResult result, ConnectException error) {
        // The error is shown both as a toast and in place of the body.
        error.showToast(this);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(error.getMessage());
        bodyView.setVisibility(View.GONE);
    }

    @Override
    public void showDetail(ExamSignSaveResult result) {
        // finish() only schedules closing, so the aspect call after it still runs.
        ToastUtil.showShortRes(this, R.string.sign_success);
        finish();
        JoinPoint joinPoint = Factory.makeJP(signSuccessJoinPoint, this, this, result);
        SignatureAspect.getInstance().onSuccess(joinPoint);
    }

    @Override
    protected void onDestroy() {
        // Nulling the presenter is what the pending upload callback's null check depends on.
        super.onDestroy();
        presenter.detach(this);
        presenter.cancel();
        presenter = null;
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 shows a toast only on denial; a grant needs no action.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Cannot write images to external storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
