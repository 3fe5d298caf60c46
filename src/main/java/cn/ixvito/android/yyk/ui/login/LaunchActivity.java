/*
 * Splash screen that decides, about one second after its first resume, whether to send the user to
 * the login screen or straight to the main screen. autoLogin reads the auto_login flag and a
 * stored encoded account, restores that account into ApiClient when possible, and posts a delayed
 * message. LaunchHandler receives it and calls goToLogin for code 1 or goToMain for code 2,
 * dropping it if the activity is gone. The screen also attaches to the shared LoginPresenter, so
 * login callbacks land here: failures switch auto_login off and go to login.
 */
package cn.ixvito.android.yyk.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.LoginView;
import cn.ixvito.android.yyk.presenter.LoginPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.remote.entity.OssInfo;
import cn.ixvito.android.yyk.remote.response.LoginResult;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.BaseActivity;

import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;

import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.AesUtil;
import xin.lance.android.utils.CommonUtils;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.StringCodec;
import xin.lance.android.utils.StringUtils;

/**
 * 启动页面
 */
public class LaunchActivity extends BaseActivity implements LoginView {

    /**
     * 显示版本号的视图
     */
    private TextView versionNameView;
    private static final String TAG = LaunchActivity.class.getName();
    /**
     * 跳转消息处理
     */
    private static class LaunchHandler extends Handler {
        /**
         * A weak reference lets a pending delayed message outlive the activity without holding it
         * in memory; handleMessage then finds null and returns.
         */
        private WeakReference<LaunchActivity> activityRef;

        public LaunchHandler(LaunchActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LaunchActivity activity = this.activityRef.get();
            // A message that arrives after the activity was destroyed or started finishing is
            // dropped, so no navigation starts from a dead screen.
            if (activity == null || !activity.isAlive()) {
                return;
            }

            // Message codes: 1 opens login, 2 opens main; any other code does nothing.
            if (msg.what == 1) {
                //启动登录页面
                activity.goToLogin();
            } else if (msg.what == 2) {
                //跳转主页
                activity.goToMain();
            }
        }
    }

    /**
     * 跳转消息处理的代理
     */
    private LaunchHandler handler;

    /**
     * 自动登录
     */
    private void autoLogin() {
        // The presenter is a shared registry instance; if a login is already running, no
        // navigation is scheduled and its callbacks decide the destination.
        LoginPresenter loginPresenter = PresenterRegistry.get(LoginPresenter.class);
        if (loginPresenter.isLoggingIn()) {
            return;
        }

        // Defaults to false, so a missing flag always leads to the login screen.
        boolean autoLogin = ConfigStore.getBoolean(this.getContentResolver(), "auto_login", false);
        Logger.debugWithTag(TAG,"autoLogin:"+autoLogin);
        //如果session已存在则直接跳转，不需要登录
        if (null != ApiClient.getInstance().getSession() && autoLogin) {
            // With auto login on and a session already present, the main screen is reached without
            // reading any stored data.
            this.handler.sendEmptyMessageDelayed(2, 1000);
            return;
        }

        if (autoLogin) {
            // Encoded account string, decoded by StringCodec before parsing; empty or missing sends
            // the user to login.
            String accountInfo = ConfigStore.getString(this.getContentResolver(), "account_info");
            //账号信息为空，则登录
            if (StringUtils.isEmpty(accountInfo)) {
                this.handler.sendEmptyMessageDelayed(1, 1000);
                return;
            }

            //执行自动登录
            try {
                // Parses the decoded account; its encrypted OSS JSON is then decrypted with
                // AesUtil and parsed into ossInfo before the account is handed to ApiClient.login.
                Account account = ApiClient.getInstance().getGson().fromJson(StringCodec.decode(accountInfo), Account.class);

                account.ossInfo = ApiClient.getInstance().getGson().fromJson(
                        AesUtil.decrypt(account.ossEncryptJson, "YOUR_OSS_DECRYPT_KEY"),
                        OssInfo.class);

                //直接设置登录账户
                ApiClient.getInstance().login(account, true, false);
                // The main screen is scheduled right after the stored account is installed in
                // ApiClient, with no server round trip in this method.
                this.handler.sendEmptyMessageDelayed(2, 1000);
            } catch (JsonSyntaxException e) {
                // Only malformed JSON is caught here, and it falls back to the login screen after
                // the same delay.
                e.printStackTrace();
                this.handler.sendEmptyMessageDelayed(1, 1000);
            }
        } else {
            // Auto login off: always the login screen after one second.
            this.handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    @Override
    public boolean isActionBarHidden() {
        return true;
    }

    @Override
    public boolean isAlive() {
        // Checked by LaunchHandler before navigating; false once destruction or finishing has
        // begun.
        return !this.isDestroyed() && !this.isFinishing();
    }

    @Override
    public boolean shouldCheckPermissions() {
        return false;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public void onLoginError(LoginResult loginResult, ConnectException e) {
        //关闭自动登录
        ConfigStore.putBoolean(this.getContentResolver(), "auto_login", false);
        // Because the flag was switched off just above, a later launch goes straight to login
        // instead of retrying the stored account.
        this.goToLogin();
    }

    @Override
    public void onListEmpty() {
    }

    @Override
    public void onRefreshError(ConnectException e) {
    }

    @Override
    public void showList(LoginResult loginResult) {
        // A successful login reported by the shared presenter leads straight to the main screen.
        this.goToMain();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_launch);
        this.versionNameView = findViewById(R.id.versionName);
        this.versionNameView.setText(CommonUtils.getVersionName(this));

        // Attaching here lets the shared LoginPresenter deliver showList and onLoginError to
        // this screen; the handler is created before any resume can call autoLogin.
        PresenterRegistry.get(LoginPresenter.class).attach(this);
        this.handler = new LaunchHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches and cancels any running login so the shared presenter does not call back into
        // this destroyed screen.
        PresenterRegistry.get(LoginPresenter.class).detach(this);
        PresenterRegistry.get(LoginPresenter.class).cancelLogin();
        this.firstResume = true;
    }

    /**
     * Guards autoLogin so it runs on the first resume of an instance, not each time the screen
     * returns to the foreground.
     */
    private boolean firstResume=true;
    @Override
    protected void onResume() {
        super.onResume();
        if(firstResume){
            autoLogin();
            firstResume=false;
        }

    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }
}
