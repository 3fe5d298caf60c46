/*
 * Login screen that takes an ID number, name and mobile, or a scanned QR code, and hands them to
 * the shared LoginPresenter, which reports back through the LoginView callbacks. Static join
 * point descriptors are built once when the class loads; each tracked method wraps its own call in
 * a JoinPoint and passes it to LoginAspect or QrCodeScanAspect before doing its work. Fields are
 * prefilled from the stored encoded account, and in debug mode from test data. While a request is
 * pending, setRefreshing shows the progress bar and disables the inputs; success goes to the main
 * screen, and failure shows the exception's toast.
 */
package cn.ixvito.android.yyk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.LoginView;
import cn.ixvito.android.yyk.presenter.LoginPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.remote.response.LoginResult;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.LoginAspect;
import cn.ixvito.android.yyk.ui.aspect.QrCodeScanAspect;

import com.google.gson.JsonSyntaxException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.StringCodec;
import xin.lance.android.utils.StringUtils;
import xin.lance.android.utils.ToastUtil;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements LoginView {
    /**
     * Static descriptors shared by every instance; initJoinPoints fills them from the static
     * initializer before any instance can call the methods that read them.
     */
    private static JoinPoint.StaticPart loginFailedJoinPoint;
    private static JoinPoint.StaticPart loginSuccessJoinPoint;
    private static JoinPoint.StaticPart scanOpenJoinPoint;
    private static JoinPoint.StaticPart loginJoinPoint;
    private static JoinPoint.StaticPart scanResultJoinPoint;

    private static final String TAG= LoginActivity.class.getName();

    static {
        // Runs once at class load, so the descriptors are set before Factory.makeJP reads them.
        initJoinPoints();
    }

    /**
     * 证件号输入框
     */
    private EditText creditNoField;
    /**
     * 姓名输入框
     */
    private EditText nameField;
    /**
     * 手机号输入框
     */
    private EditText mobileField;
    /**
     * 登录按钮
     */
    private Button loginButton;
    /**
     * 扫码登录按钮
     */
    private Button scanButton;
    /**
     * 载入中提示
     */
    private ProgressBar progressBar;
    /**
     * 登录页面对应的业务层
     */
    private LoginPresenter presenter;

    /**
     * 初始化切面织入所需的连接点信息
     */
    private static void initJoinPoints() {
        // Each descriptor records a method execution with its name, declaring class, parameter
        // types and names, and return type.
        Factory factory = new Factory("LoginActivity.java", LoginActivity.class);
        scanOpenJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onOpenScan", "cn.ixvito.android.yyk.ui.login.LoginActivity", "", "", "", "void"), 154);
        loginJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onLogin", "cn.ixvito.android.yyk.ui.login.LoginActivity", "", "", "", "void"), 158);
        scanResultJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "onScanToLogin", "cn.ixvito.android.yyk.ui.login.LoginActivity", "java.lang.String", "result",
                "", "void"), 179);
        // Multi-parameter signatures join types and names with colons, in the same order as the
        // arguments later passed to makeJP.
        loginFailedJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onLoginError", "cn.ixvito.android.yyk.ui.login.LoginActivity",
                "cn.ixvito.android.yyk.remote.response.LoginResult:xin.lance.android.mvp.ConnectException", "result:e",
                "", "void"), 230);
        loginSuccessJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "showList", "cn.ixvito.android.yyk.ui.login.LoginActivity",
                "cn.ixvito.android.yyk.remote.response.LoginResult", "resultLogin", "", "void"), 236);
    }

    /**
     * 填充登录页面的测试数据
     */
    private void fillTestData() {

        //非调试模式不进行处理
        if (!this.allowsScreenCapture()) {
            // Outside debug mode the fields keep whatever fillSavedAccount put there.
            return;
        }
        //填入测试数据
        this.creditNoField.setText("000000200001010000");
        this.nameField.setText("张三");
        this.mobileField.setText("13000000000");
    }

    /**
     * 初始化界面参数
     */
    private void initViews() {

        //初始化各个子视图
        this.creditNoField = findViewById(R.id.credit_no);
        this.nameField = findViewById(R.id.name);
        this.mobileField = findViewById(R.id.mobile_phone);
        // Views must be found before the listeners are set and before fillSavedAccount and
        // fillTestData write into them.
        this.loginButton = findViewById(R.id.login);
        this.scanButton = findViewById(R.id.loginScan);
        this.progressBar = findViewById(R.id.loading);

        //设置事件处理
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks go through onLogin and onOpenScan so the aspect hook at the top of each
                // method runs on every press.
                onLogin();
            }
        });

        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenScan();
            }
        });

        //填充上次输入的数据
        this.fillSavedAccount();

        //填充测试数据
        this.fillTestData();
    }

    /**
     * 处理登录
     */
    private void onLogin() {
        // The aspect hook runs before validation, so it fires even when an empty field stops the
        // login below.
        JoinPoint joinPoint = Factory.makeJP(loginJoinPoint, this, this);
        LoginAspect.getInstance().onButtonLoginClick(joinPoint);
        String certNo = this.creditNoField.getText().toString().trim();
        String stdName = this.nameField.getText().toString().trim();
        String stdMobile = this.mobileField.getText().toString().trim();
        // The school code comes from ConfigStore, is null when never stored, and is passed to the
        // presenter unchanged.
        String schoolCode=ConfigStore.getStringOrDefault(this.getContentResolver(), "SCHOOL_CODE",null);

        //证件号码为空的情况下，显示提示消息
        if (TextUtils.isEmpty(certNo)) {
            // Fields are checked in the order ID, name, mobile; the first empty one shows its
            // warning and stops, so one tap shows at most one warning. Trimming above makes
            // whitespace-only input count as empty.
            ToastUtil.showRes(this, R.string.warn_login_faild_cert_id_empty,
                    Toast.LENGTH_SHORT);
            return;
        }

        //学生姓名为空的情况下，显示提示消息
        if (TextUtils.isEmpty(stdName)) {
            ToastUtil.showRes(this, R.string.warn_login_faild_std_name_empty,
                    Toast.LENGTH_SHORT);
            return;
        }

        //学生手机为空的情况下，显示提示消息
        if (TextUtils.isEmpty(stdMobile)) {
            ToastUtil.showRes(this, R.string.warn_login_faild_std_mobile_empty,
                    Toast.LENGTH_SHORT);
            return;
        }
        Logger.debugWithTag(TAG,"onLogin school_code:"+schoolCode);
        //执行登录
        this.presenter.loginWithSchool(certNo, stdName, stdMobile,schoolCode);
    }

    private void onOpenScan() {
        // The aspect hook runs before the scanner opens; request code 1 is matched again in
        // onActivityResult.
        JoinPoint joinPoint = Factory.makeJP(scanOpenJoinPoint, this, this);
        LoginAspect.getInstance().onButtonOpenScanClick(joinPoint);
        //打开扫码界面
        Intent intent = new Intent(this, QrCodeScanActivity.class);
        this.startActivityForResult(intent, 1);
    }

    private void onScanToLogin(String result) {
        // The scanned string goes into the join point, so the aspect sees the same value the
        // presenter receives.
        JoinPoint joinPoint = Factory.makeJP(scanResultJoinPoint, this, this, result);
        QrCodeScanAspect.getInstance().onScanToLogin(joinPoint);
        //扫码登录
        presenter.loginWithCode(result);
    }

    /**
     * 填入已保存账号
     */
    private void fillSavedAccount() {
        // Reads the same stored encoded account that LaunchActivity uses; missing or empty leaves
        // the fields blank.
        String accountInfo = ConfigStore.getString(this.getContentResolver(), "account_info");
        if (StringUtils.isEmpty(accountInfo)) {
            return;
        }
        try {
            // Decoded with StringCodec, then parsed; malformed JSON is printed and ignored, leaving
            // all fields untouched. Each field is then written only when non-empty.
            Account account = ApiClient.getInstance().getGson().fromJson(StringCodec.decode(accountInfo),
                    Account.class);
            String name = account.stdName;
            String mobile = account.stdMobile;
            String certNo = account.certId;

            if (!StringUtils.isEmpty(certNo)) {
                this.creditNoField.setText(certNo);
            }

            if (!StringUtils.isEmpty(name)) {
                this.nameField.setText(name);
            }

            if (!StringUtils.isEmpty(mobile)) {
                this.mobileField.setText(mobile);
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAlive() {
        return !this.isDestroyed() && !this.isFinishing();
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public void onLoginError(LoginResult loginResult, ConnectException e) {
        JoinPoint joinPoint = Factory.makeJP(loginFailedJoinPoint, this, this, loginResult, e);
        // The aspect receives the result and the exception both inside the join point and as
        // separate arguments; the toast text comes from the ConnectException itself.
        LoginAspect.getInstance().onLoginFailed(joinPoint, loginResult, e);
        e.showToast(this);
    }

    @Override
    public void onListEmpty() {
    }

    @Override
    public void onRefreshError(ConnectException e) {
    }

    @Override
    public void showList(LoginResult loginResult) {
        JoinPoint joinPoint = Factory.makeJP(loginSuccessJoinPoint, this, this, loginResult);
        // The aspect hook runs before navigation to the main screen.
        LoginAspect.getInstance().onLoginSuccess(joinPoint);
        this.goToMain();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner request (code 1) with result code 200 starts a scan login, using the
        // string in the result extra.
        if (requestCode == 1 && resultCode == 200) {
            this.onScanToLogin(data.getStringExtra("result"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is fetched before initViews so onLogin can reach it; it is attached only
        // after the views exist, so setRefreshing callbacks have views to update.
        this.presenter = PresenterRegistry.get(LoginPresenter.class);
        this.setContentView(R.layout.activity_login);

        this.initViews();
        this.presenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches, cancels any running login, then drops the reference so this screen gets no
        // further presenter callbacks.
        this.presenter.detach(this);
        this.presenter.cancelLogin();
        this.presenter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When auto_login is set, every resume submits the current field contents, which
        // fillSavedAccount may have filled from the stored account.
        boolean auto_login=ConfigStore.getBoolean(this.getContentResolver(),"auto_login",false);
        if(auto_login){
            onLogin();
        }

    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // state is the inverse of refreshing: the inputs and both buttons are disabled while the
        // progress bar shows, and enabled again when it hides.
        boolean state;
        if (refreshing) {
            state = false;
            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            state = true;
            this.progressBar.setVisibility(View.GONE);
        }

        this.creditNoField.setEnabled(state);
        this.nameField.setEnabled(state);
        this.mobileField.setEnabled(state);
        this.loginButton.setEnabled(state);
        this.scanButton.setEnabled(state);
        this.creditNoField.setEnabled(state);
        this.nameField.setEnabled(state);
        this.mobileField.setEnabled(state);
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }
}
