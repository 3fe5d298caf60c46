/*
 * Runs a login screen where the user signs in with a credential number, name, mobile number and
 * SMS code, or by scanning a QR code; a second scan path is handed to RecordPresenter. Presenters
 * come from PresenterRegistry, are attached in onCreate and detached in onDestroy, and report back
 * through the LoginView, RelateRecordView and UpgradeView callbacks here. Those callbacks update
 * the inputs or leave for another activity. The SMS countdown shares countdownSeconds and handler
 * between onListEmpty and countdownTask. Most user actions and results are also reported to the
 * two aspect singletons through static join points.
 */
package cn.ixvito.android.yyk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.RecordPresenter;
import cn.ixvito.android.yyk.presenter.LoginPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.UpgradePresenter;
import cn.ixvito.android.yyk.presenter.RelateRecordView;
import cn.ixvito.android.yyk.presenter.LoginView;
import cn.ixvito.android.yyk.presenter.UpgradeView;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.remote.response.LoginResult;
import cn.ixvito.android.yyk.remote.response.UpgradeResult;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.MobileLoginAspect;
import cn.ixvito.android.yyk.ui.aspect.RelateScanAspect;
import cn.ixvito.android.yyk.ui.examination.RelateRecordActivity;
import cn.ixvito.android.yyk.ui.examination.RelateUploadActivity;

import com.google.gson.JsonSyntaxException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.StringCodec;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

// Several handlers below report to MobileLoginAspect and RelateScanAspect through join points
// built by hand.
public class MobileLoginActivity extends BaseActivity implements LoginView, RelateRecordView, UpgradeView {
    private static final String TAG = MobileLoginActivity.class.getName();
    /**
     * Static parts shared by every instance, one per reported handler; each is filled once in
     * initJoinPoints and later wrapped by Factory.makeJP together with the live arguments.
     */
    private static JoinPoint.StaticPart loginJoinPoint;
    private static JoinPoint.StaticPart scanOpenJoinPoint;
    private static JoinPoint.StaticPart loginSuccessJoinPoint;
    private static JoinPoint.StaticPart loginFailedJoinPoint;
    private static JoinPoint.StaticPart requestCodeJoinPoint;
    private static JoinPoint.StaticPart requestCodeSuccessJoinPoint;
    private static JoinPoint.StaticPart requestCodeFailedJoinPoint;
    private static JoinPoint.StaticPart scanResultJoinPoint;
    private static JoinPoint.StaticPart relateScanOpenJoinPoint;
    private static JoinPoint.StaticPart relateRecordJoinPoint;
    private static JoinPoint.StaticPart relateUploadJoinPoint;
    private static JoinPoint.StaticPart relateScanResultJoinPoint;
    private static JoinPoint.StaticPart relateVerifyErrorJoinPoint;

    static {
        // Runs once when the class loads, so every static part exists before any instance handler
        // calls Factory.makeJP with it.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        // Each makeSJP call builds a method-execution part whose signature gives the handler's
        // modifiers, name, declaring type, colon-joined parameter types and names, and return
        // type, so the aspect sees the same shape as the real method.
        Factory factory = new Factory("MobileLoginActivity.java", MobileLoginActivity.class);
        String type = "cn.ixvito.android.yyk.ui.login.MobileLoginActivity";
        loginJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "onLogin", type, "", "", "", "void"), 338);
        scanOpenJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "onOpenScan", type, "", "", "", "void"), 367);
        loginSuccessJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "showList", type,
                "cn.ixvito.android.yyk.remote.response.LoginResult", "resultLogin", "", "void"), 247);
        loginFailedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onLoginError", type,
                "cn.ixvito.android.yyk.remote.response.LoginResult:xin.lance.android.mvp.ConnectException", "result:e", "", "void"), 126);
        requestCodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestVerifyCode", type, "", "", "", "void"), 407);
        requestCodeSuccessJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onListEmpty", type, "", "", "", "void"), 226);
        requestCodeFailedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onRefreshError", type,
                "xin.lance.android.mvp.ConnectException", "e", "", "void"), 239);
        scanResultJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "onScanToLogin", type,
                "java.lang.String", "result", "", "void"), 383);
        relateScanOpenJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "onDualScanClick", type, "", "", "", "void"), 389);
        relateRecordJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "goToRelateRecord", type, "", "", "", "void"), 450);
        relateUploadJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "goToRelateUpload", type, "", "", "", "void"), 461);
        relateScanResultJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "onScanToDual", type,
                "java.lang.String", "result", "", "void"), 377);
        relateVerifyErrorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onSeekError", type,
                "xin.lance.android.mvp.ConnectException", "e", "", "void"), 185);
    }
    /**
     * Taken from PresenterRegistry in onCreate and set to null in onDestroy after it is detached
     * and its login cancelled.
     */
    private LoginPresenter presenter;
    private EditText creditNoInput;
    private EditText nameInput;
    private EditText verifyCodeInput;
    private EditText mobileInput;
    private Button getVerifyCodeButton;
    private Button loginButton;
    private Button loginScanButton;
    private Button dualScanButton;
    private Button normalLoginButton;
    private ProgressBar loadingProgressBar;
    /**
     * Seconds left before another SMS code may be requested; onListEmpty resets it to 60 and
     * countdownTask counts it down.
     */
    private int countdownSeconds = 60;
    private Handler handler;
    /**
     * Makes onResume call checkLicense only on the first resume of this instance, not on every
     * return to the screen.
     */
    private boolean firstResume = true;
    /**
     * Set the first time the battery check stops a second-scan click; it is never cleared here, so
     * later clicks skip that check.
     */
    private boolean dualScanPending = false;
    /**
     * Ticks once a second after onListEmpty posts it: from 60 it shows 59, 58 and so on, and on
     * the tick that reaches 0 it re-enables the inputs and restores the button label instead of
     * posting itself again.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Stops the chain once the activity is destroyed or finishing, so no view is touched
            // after that.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            countdownSeconds--;
            if (countdownSeconds <= 0) {
                enableInputs();
                getVerifyCodeButton.setText(R.string.get_verify_code);
            } else {
                getVerifyCodeButton.setText(getResources().getString(R.string.warm_reqeust_code_limit, String.valueOf(countdownSeconds)));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onLoginError(LoginResult result, ConnectException e) {
        // Reports the failure to the aspect with the same result and exception before the
        // exception shows its own toast.
        JoinPoint joinPoint = Factory.makeJP(loginFailedJoinPoint, this, this, result, e);
        MobileLoginAspect.getInstance().onLoginFailed(joinPoint, result, e);
        e.showToast(this);
    }

    @Override
    protected void onLicenseAccepted() {
        // Called once the license is accepted; the session update is handled by BaseActivity.
        updateLoginSession(true);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onBuffering() {

    }

    @Override
    public void onEnded() {
        // Navigation is moved to the main thread; the liveness check inside skips it if the
        // activity was finished in the meantime.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAlive()) {
                    return;
                }
                goToRelateUpload();
            }
        });
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        // One flag drives the progress bar and all login controls, so the user cannot edit or
        // resubmit while a request runs.
        loadingProgressBar.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
        verifyCodeInput.setEnabled(!isRefreshing);
        mobileInput.setEnabled(!isRefreshing);
        loginButton.setEnabled(!isRefreshing);
        loginScanButton.setEnabled(!isRefreshing);
        getVerifyCodeButton.setEnabled(!isRefreshing);
        mobileInput.setEnabled(!isRefreshing);
    }

    @Override
    public void onError(ConnectException e) {

    }

    @Override
    public void onRetryError(ConnectException e) {

    }

    @Override
    public void onSeekError(ConnectException e) {
        // The report to RelateScanAspect happens on the calling thread; only the toast is posted
        // through runOnUiThread.
        JoinPoint joinPoint = Factory.makeJP(relateVerifyErrorJoinPoint, this, this, e);
        RelateScanAspect.getInstance().onVerifyError(joinPoint, e);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                e.showToast(MobileLoginActivity.this);
            }
        });
    }

    @Override
    public void onPositionChanged(long position, long duration) {

    }

    @Override
    public void onSeek(long position) {

    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public boolean isAlive() {
        // Alive means neither destroyed nor finishing; the posted runnables check this before
        // navigating because they may run after finish().
        return !isDestroyed() && !this.isFinishing();
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onListEmpty() {
        // Handled here as the success of the SMS code request: it reports to the aspect, tells the
        // user the message was sent, keeps the button disabled and starts the 60-second countdown.
        JoinPoint joinPoint = Factory.makeJP(requestCodeSuccessJoinPoint, this, this);
        MobileLoginAspect.getInstance().onRequestVerifyCodeSuccess(joinPoint);
        ToastUtil.showShortRes(this, R.string.warn_login_sms_sended);
        countdownSeconds = 60;
        getVerifyCodeButton.setEnabled(false);
        getVerifyCodeButton.setText(getResources().getString(R.string.warm_reqeust_code_limit, String.valueOf(countdownSeconds)));
        handler.postDelayed(countdownTask, 1000);
    }

    @Override
    public void onRefreshError(ConnectException e) {
        // On a failed SMS request the inputs are re-enabled at once, undoing the disable done in
        // requestVerifyCode, so the user can retry.
        JoinPoint joinPoint = Factory.makeJP(requestCodeFailedJoinPoint, this, this, e);
        MobileLoginAspect.getInstance().onRequestVerifyCodeFail(joinPoint, e);
        enableInputs();
        e.showToast(this);
    }

    @Override
    public void showList(LoginResult resultLogin) {
        // Handled here as the success of either login path; the aspect is told before goToMain
        // leaves the screen.
        JoinPoint joinPoint = Factory.makeJP(loginSuccessJoinPoint, this, this, resultLogin);
        MobileLoginAspect.getInstance().onLoginSuccess(joinPoint);
        goToMain();
    }

    @Override
    public void showUpgrade(UpgradeResult upgradeResult) {
        showUpgradeDialog(upgradeResult);
    }

    private void fillDemoData() {
        // Leaves the fields alone unless allowsScreenCapture() returns true; because it runs after
        // restoreAccountInfo, when it does run its values replace any restored ones.
        if (!allowsScreenCapture()) {
            return;
        }
        creditNoInput.setText("000000200001010000");
        nameInput.setText("张三");
        mobileInput.setText("13800000000");
    }

    /**
     * Undoes the disabling done by setRefreshing or requestVerifyCode; the verify-code field is
     * not touched here.
     */
    private void enableInputs() {
        mobileInput.setEnabled(true);
        getVerifyCodeButton.setEnabled(true);
        mobileInput.setEnabled(true);
        loginButton.setEnabled(true);
        loginScanButton.setEnabled(true);
    }

    private void bindViews() {
        creditNoInput = findViewById(R.id.credit_no);
        nameInput = findViewById(R.id.name);
        mobileInput = findViewById(R.id.mobile_phone);
        verifyCodeInput = findViewById(R.id.verify_code);
        getVerifyCodeButton = findViewById(R.id.get_verify_code);
        loginButton = findViewById(R.id.login);
        loginScanButton = findViewById(R.id.loginScan);
        dualScanButton = findViewById(R.id.dual_scan);
        normalLoginButton = findViewById(R.id.normalLogin);
        loadingProgressBar = findViewById(R.id.loading);
        // Each click listener only forwards to a private handler, so the aspect reporting and
        // validation live in one place per action.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin();
            }
        });
        loginScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenScan();
            }
        });
        dualScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDualScanClick();
            }
        });
        getVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });
        normalLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the other login screen finishes this one, so going back does not
                // return here.
                Intent intent = new Intent(MobileLoginActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Upload state is reset with true while the screen is built; goToRelateUpload later resets
        // it with false before leaving.
        PresenterRegistry.get(RecordPresenter.class).resetUploadState(true);
        restoreAccountInfo();
        fillDemoData();
    }

    private void onDualScan() {
        // 从摄像头扫描
        Intent intent = new Intent(MobileLoginActivity.this, QrCodeScanActivity.class);
        intent.putExtra("title", getResources().getString(R.string.title_dual_scan));
        intent.putExtra("scan_from_pic", false);
        intent.putExtra("check_battery", false);
        MobileLoginActivity.this.startActivityForResult(intent, 2);
    }

    private void onLogin() {
        JoinPoint joinPoint = Factory.makeJP(loginJoinPoint, this, this);
        // The click is reported before validation, so clicks with empty fields are reported too.
        MobileLoginAspect.getInstance().onButtonLoginClick(joinPoint);
        String certId = creditNoInput.getText().toString().trim();
        String stdName = nameInput.getText().toString().trim();
        String stdMobile = mobileInput.getText().toString().trim();
        String validateCode = verifyCodeInput.getText().toString().trim();
        // Fields are checked in a fixed order after trimming: credential number, name, mobile,
        // code; the first empty one shows its warning and nothing is sent, so only four non-empty
        // values reach the presenter.
        if (TextUtils.isEmpty(certId)) {
            ToastUtil.showRes(this, R.string.warn_login_faild_cert_id_empty, Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(stdName)) {
            ToastUtil.showRes(this, R.string.warn_login_faild_std_name_empty, Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(stdMobile)) {
            ToastUtil.showRes(this, R.string.warn_login_faild_std_mobile_empty, Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(validateCode)) {
            ToastUtil.showRes(this, R.string.warn_login_faild_verify_code_empty, Toast.LENGTH_SHORT);
            return;
        }
        presenter.loginWithSms(certId, stdName, stdMobile, validateCode);
    }

    private void onOpenScan() {
        JoinPoint joinPoint = Factory.makeJP(scanOpenJoinPoint, this, this);
        MobileLoginAspect.getInstance().onButtonOpenScanClick(joinPoint);
        // Request code 1 sends the result to onScanToLogin; unlike the second scan, this one lets
        // the user pick the code from a picture.
        Intent intent = new Intent(this, QrCodeScanActivity.class);
        intent.putExtra("title", getResources().getString(R.string.action_scan_sign_in));
        intent.putExtra("scan_from_pic", true);
        this.startActivityForResult(intent, 1);
    }

    private void onScanToDual(String result) {
        // The code goes to RecordPresenter before the aspect is told; the outcome comes back
        // through onEnded, onPaused or onSeekError on the view interfaces.
        PresenterRegistry.get(RecordPresenter.class).processQrcode(result);
        JoinPoint joinPoint = Factory.makeJP(relateScanResultJoinPoint, this, this, result);
        RelateScanAspect.getInstance().onScanClick(joinPoint);
    }

    private void onScanToLogin(String result) {
        JoinPoint joinPoint = Factory.makeJP(scanResultJoinPoint, this, this, result);
        MobileLoginAspect.getInstance().onScanToLogin(joinPoint);
        // The scanned text is passed on unchecked; success and failure come back through showList
        // and onLoginError as for the SMS login.
        presenter.loginWithCode(result);
    }

    private void onDualScanClick() {
        JoinPoint joinPoint = Factory.makeJP(relateScanOpenJoinPoint, this, this);
        RelateScanAspect.getInstance().onOpenRelateScanClick(joinPoint);
        // A true result from the storage check ends the click here, before the battery check is
        // tried.
        if (checkStorageSpace(false)) {
            return;
        }
        // For example, if the battery check returns true on the first click, that click only sets
        // the flag; a second click skips the check and opens the scanner.
        if (!dualScanPending && checkBatteryLevel(false)) {
            dualScanPending = true;
            return;
        }
        onDualScan();
    }

    private void requestVerifyCode() {
        JoinPoint joinPoint = Factory.makeJP(requestCodeJoinPoint, this, this);
        MobileLoginAspect.getInstance().onRequestVerifyCodeClick(joinPoint);
        String mobilePhone = mobileInput.getText().toString().trim();
        // Only the mobile number is needed to request a code; an empty one shows the same warning
        // the login check uses.
        if (TextUtils.isEmpty(mobilePhone)) {
            ToastUtil.showRes(this, R.string.warn_login_faild_std_mobile_empty, Toast.LENGTH_SHORT);
            return;
        }
        // The button stays disabled until onListEmpty starts the countdown, or onRefreshError
        // re-enables the inputs.
        getVerifyCodeButton.setEnabled(false);
        presenter.requestSmsCode(mobilePhone);
    }

    private void restoreAccountInfo() {
        // The saved account is read through the content resolver under the key account_info; a
        // missing or empty value leaves the inputs as they are.
        String account = ConfigStore.getString(getContentResolver(), "account_info");
        if (StringUtils.isEmpty(account)) {
            return;
        }
        try {
            // The stored value is encoded with StringCodec and then parsed as JSON. A JSON syntax
            // error is caught and leaves the fields empty, but other exceptions from decoding
            // propagate.
            Account accountInfo = ApiClient.getInstance().getGson().fromJson(StringCodec.decode(account), Account.class);
            String stdName = accountInfo.stdName;
            String stdMobile = accountInfo.stdMobile;
            String certId = accountInfo.certId;
            // Each field is filled only when its stored value is non-empty, so a blank stored
            // value never wipes what the input already holds.
            if (!StringUtils.isEmpty(certId)) {
                creditNoInput.setText(certId);
            }
            if (!StringUtils.isEmpty(stdName)) {
                nameInput.setText(stdName);
            }
            if (!StringUtils.isEmpty(stdMobile)) {
                mobileInput.setText(stdMobile);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    private void goToRelateRecord() {
        // The new activity is started and this one finished before the aspect is told, so the
        // report happens after the screen is already closing.
        Logger.debugWithTag(TAG, "switchToRelateRecordActivity");
        Intent intent = new Intent(this, RelateRecordActivity.class);
        startActivity(intent);
        finish();
        JoinPoint joinPoint = Factory.makeJP(relateRecordJoinPoint, this, this);
        RelateScanAspect.getInstance().onOpenRelateRecord(joinPoint);
    }

    private void goToRelateUpload() {
        // Resets RecordPresenter's upload state with false before the upload screen opens; the
        // report to RelateScanAspect again comes last.
        PresenterRegistry.get(RecordPresenter.class).resetUploadState(false);
        Intent intent = new Intent(MobileLoginActivity.this, RelateUploadActivity.class);
        startActivity(intent);
        finish();
        JoinPoint joinPoint = Factory.makeJP(relateUploadJoinPoint, this, this);
        RelateScanAspect.getInstance().onUploadRelateClick(joinPoint);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 200 is acted on; request code 1 comes from onOpenScan and 2 from
        // onDualScan, and any other pair is ignored.
        if (requestCode == 1 && resultCode == 200) {
            // 扫描登录到终端
            String result = data.getStringExtra("result");
            onScanToLogin(result);
        } else if (requestCode == 2 && resultCode == 200) {
            // 双录端扫描登录
            String result = data.getStringExtra("result");
            onScanToDual(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is fetched first, and handler created, before bindViews, which wires
        // listeners that use them and resets RecordPresenter.
        presenter = PresenterRegistry.get(LoginPresenter.class);
        setContentView(R.layout.activity_mobile_login);
        handler = new Handler();
        bindViews();

        // Attaching last means callbacks can only arrive once the views and handler exist.
        presenter.attach(this);
        PresenterRegistry.get(RecordPresenter.class).attach(this);
        PresenterRegistry.get(UpgradePresenter.class).attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching before cancelling the login means this activity should no longer receive its
        // callbacks; RecordPresenter and UpgradePresenter are detached too.
        presenter.detach(this);
        presenter.cancelLogin();
        PresenterRegistry.get(RecordPresenter.class).detach(this);
        PresenterRegistry.get(UpgradePresenter.class).detach(this);
        presenter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            checkLicense();
        }
    }

    @Override
    public void onPaused() {
        // Posted to the handler rather than run directly; the liveness check drops the navigation
        // if the activity closed before it runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAlive()) {
                    return;
                }
                Logger.debugWithTag(TAG, "");
                goToRelateRecord();
            }
        });
    }
}
