/*
 * Logs a student in three ways. The student can log in with cert id, name, mobile and school code;
 * with an SMS code; or with a scanned code that the server decrypts into those same fields. The
 * presenter can also request an SMS code. Each login sends its request on the io scheduler and
 * observes on the ui scheduler. A successful result with account info is saved through saveLogin,
 * and the result then goes to LoginSubscriber. LoginSubscriber reports through the presenter's own
 * LoginView methods, which relay to every attached view. The loggingIn and pendingSchoolCode
 * fields are shared by the entry points, the subscriber and cancelLogin.
 */
package cn.ixvito.android.yyk.presenter;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.List;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.UserService;
import cn.ixvito.android.yyk.remote.response.BaseResult;
import cn.ixvito.android.yyk.remote.response.LoginResult;
import cn.ixvito.android.yyk.remote.response.StdScanDecryptResult;
import cn.ixvito.android.yyk.remote.entity.StdScanDecrypt;
import cn.ixvito.android.yyk.store.ConfigStore;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import xin.lance.android.mvp.BasePresenter;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.Md5Util;
import xin.lance.android.utils.StringUtils;

/**
 * Drives login flows and relays their results to every attached LoginView. The loggingIn flag
 * makes each login entry point ignore calls while a login is running.
 */
public class LoginPresenter extends BasePresenter<LoginView> implements LoginView {

    private static final String TAG = "cn.ixvito.android.yyk.b.j";

    private boolean loggingIn = false;
    /**
     * School code to persist on success. It comes from loginWithSchool's argument or the decrypted
     * scan, and it is cleared when a login ends or is cancelled.
     */
    private String pendingSchoolCode = null;

    public LoginPresenter() {
    }

    /**
     * Shared observer for all login flows; it clears loggingIn and pendingSchoolCode on both
     * outcomes.
     */
    private class LoginSubscriber extends BaseObserver<LoginResult> {

        @Override
        public void onStart() {
            Logger.debugWithTag(TAG, "mLoginSubscriber.onStart ");
            // Shows refreshing on the views as soon as the login subscribes.
            setRefreshing(true);
        }

        @Override
        public void onFailure(ConnectException e) {
            Logger.debugWithTag(TAG, "mLoginSubscriber.onError " + e);
            loggingIn = false;
            pendingSchoolCode = null;
            if (hasViews()) {
                setRefreshing(false);
                onLoginError(null, e);

            }
        }


        @Override
        public void onNext(LoginResult loginResult) {
            Logger.debugWithTag(TAG, "mLoginSubscriber.onNext " + loginResult);
            loggingIn = false;
            pendingSchoolCode = null;
            if (hasViews()) {
                setRefreshing(false);
                // A result counts as a success only if it reports success and ApiClient now holds
                // a session. Otherwise views get onLoginError with the result and a
                // ConnectException built from its error code and message.
                if (!loginResult.isSuccess() || ApiClient.getInstance().getSession() == null) {
                    onLoginError(loginResult, new ConnectException(loginResult.errorCode, loginResult.errorMsg));
                    return;
                }
                showList(loginResult);
            }
        }

        @Override
        public void onComplete() {
            Logger.debugWithTag(TAG, "mLoginSubscriber.onCompleted");
            if (hasViews()) {
                // Clears refreshing again after onNext; with no views attached nothing happens.
                setRefreshing(false);
            }
        }
    }

    @Override
    public synchronized void onLoginError(LoginResult result, ConnectException e) {
        List<LoginView> list = getViewsCopy();

        for (int i = 0, z = list.size(); i < z; i++) {
            LoginView view = list.get(i);
            view.onLoginError(result, e);
        }

        list.clear();
    }

    @Override
    public void onListEmpty() {
        List<LoginView> list = getViewsCopy();

        for (int i = 0, z = list.size(); i < z; i++) {
            LoginView view = list.get(i);
            view.onListEmpty();
        }

        list.clear();
    }

    @Override
    public synchronized boolean hasViews() {
        return getViews().size() > 0;
    }

    @Override
    public void onRefreshError(ConnectException e) {
        List<LoginView> list = getViewsCopy();

        for (int i = 0, z = list.size(); i < z; i++) {
            LoginView view = list.get(i);
            view.onRefreshError(e);
        }

        list.clear();
    }

    /**
     * Disposes every subscription this presenter holds, not only the login, then lets a new login
     * start without the cancelled one's school code.
     */
    public void cancelLogin() {
        getCompositeDisposable().clear();
        loggingIn = false;
        pendingSchoolCode = null;
    }


    @Override
    public void showList(LoginResult loginResult) {
        List<LoginView> list = getViewsCopy();

        for (int i = 0, z = list.size(); i < z; i++) {
            LoginView view = list.get(i);
            view.showList(loginResult);
        }

        list.clear();
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * Ignored while a login runs or when no view is attached. The school code is stored before the
     * request so that saveLogin can persist it on success.
     */
    public void loginWithSchool(@NonNull String certId, @NonNull String stdName, @NonNull String stdMobile, String schoolCode) {
        if (!isLoggingIn() && hasViews()) {
            loggingIn = true;
            pendingSchoolCode = schoolCode;
            requestLogin(certId, stdName, stdMobile, schoolCode);
        }
    }

    /**
     * Leaves pendingSchoolCode as it is, which is null after any earlier login has ended. In that
     * case saveLogin does not write SCHOOL_CODE for this login.
     */
    public void loginWithSms(String certId, String stdName, String phone, String code) {
        if (!isLoggingIn() && hasViews()) {
            loggingIn = true;
            UserService repository = ApiClient.getInstance().getUserService();
            BaseObserver eb = repository.smsLogin(certId, stdName, phone, code)
                    .subscribeOn(getSchedulerProvider().io())
                    .unsubscribeOn(getSchedulerProvider().io())
                    .observeOn(getSchedulerProvider().ui())
                    .filter(new Predicate<LoginResult>() {
                        @Override
                        public boolean test(LoginResult loginResult) {
                            if (loginResult.isSuccess() && loginResult.mAccountInfo != null) {
                                saveLogin(loginResult);
                            }
                            return true;
                        }
                    })
                    .subscribeWith(new LoginSubscriber());

            getCompositeDisposable().add(eb);
        }
    }

    /**
     * Shared by loginWithSchool; loggingIn and pendingSchoolCode must already be set by the
     * caller.
     */
    private void requestLogin(String certId, String stdName, String stdMobile, String schoolCode) {
        UserService repository = ApiClient.getInstance().getUserService();
        BaseObserver eb = repository
                .login(certId, stdName, stdMobile, schoolCode)
                .subscribeOn(getSchedulerProvider().io())
                .unsubscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .filter(new Predicate<LoginResult>() {
                    @Override
                    public boolean test(LoginResult loginResult) {
                        if (loginResult.isSuccess() && loginResult.mAccountInfo != null) {
                            saveLogin(loginResult);
                        }
                        return true;
                    }
                })
                .subscribeWith(new LoginSubscriber());
        getCompositeDisposable().add(eb);
    }

    /**
     * Writes SCHOOL_CODE to ConfigStore, where ExamStatPresenter.fetchExamStat reads it. A null or
     * empty code leaves any earlier value in place. The account is then handed to ApiClient.login.
     */
    private void saveLogin(LoginResult loginResult) {
        //登录成功保存schoolCode信息
        if (!StringUtils.isEmpty(pendingSchoolCode)) {
            ConfigStore.putString(getContext().getContentResolver(), "SCHOOL_CODE", pendingSchoolCode);
        }
        ApiClient.getInstance().login(loginResult.mAccountInfo, true, true);
    }

    @Override
    public synchronized void setRefreshing(boolean refreshing) {
        List<LoginView> list = getViewsCopy();

        for (int i = 0, z = list.size(); i < z; i++) {
            LoginView view = list.get(i);
            view.setRefreshing(refreshing);
        }

        list.clear();
    }

    /**
     * Not guarded by loggingIn or by attached views. The request sends the phone number with the
     * upper-cased MD5 of a fixed string.
     */
    public void requestSmsCode(String phone) {
        String password = Md5Util.md5("SMS_SECRET_PLACEHOLDER");
        UserService repository = ApiClient.getInstance().getUserService();
        BaseObserver subscriber = repository
                .getSmsCode(phone, password.toUpperCase())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribeWith(new BaseObserver<BaseResult>() {
                    @Override
                    public void onFailure(ConnectException e) {
                        loggingIn = false;
                        if (hasViews()) {
                            setRefreshing(false);
                            onRefreshError(e);
                        }
                    }

                    @Override
                    public void onNext(BaseResult baseResult) {
                        // Success is signalled through onListEmpty and failure through
                        // onRefreshError. This observer does not reset the refreshing state on
                        // either path.
                        if (baseResult.isSuccess()) {
                            //发送短信成功
                            onListEmpty();
                        } else {
                            onRefreshError(ConnectException.fromMessage(baseResult.errorCode, baseResult.errorMsg));
                        }
                    }
                });

        getCompositeDisposable().add(subscriber);
    }

    /**
     * Ignored while a login runs or when no view is attached. The decrypted scan must succeed and
     * carry data; otherwise a ConnectException fails the stream, and LoginSubscriber clears
     * loggingIn.
     */
    public void loginWithCode(String code) {
        if (!isLoggingIn() && hasViews()) {
            loggingIn = true;
            UserService repository = ApiClient.getInstance().getUserService();
            BaseObserver eb = repository.decryptScan(code)
                    .subscribeOn(getSchedulerProvider().io())
                    .observeOn(getSchedulerProvider().ui())
                    .flatMap(new Function<StdScanDecryptResult, Observable<LoginResult>>() {
                        @Override
                        public Observable<LoginResult> apply(StdScanDecryptResult decrypt) {
                            if (decrypt.isSuccess() && decrypt.stdScanDecrypt != null) {
                                Gson gson = ApiClient.getInstance().getGson();
                                // The decrypted payload is a JSON string parsed with the app's
                                // Gson. Malformed JSON makes Gson throw, which also fails the
                                // stream.
                                StdScanDecrypt scanDecrypt = gson.fromJson(decrypt.stdScanDecrypt, StdScanDecrypt.class);
                                pendingSchoolCode = scanDecrypt.schoolCode;
                                return repository
                                        .login(scanDecrypt.certId, scanDecrypt.stdName, scanDecrypt.stdMobile, scanDecrypt.schoolCode)
                                        .subscribeOn(getSchedulerProvider().io())
                                        .observeOn(getSchedulerProvider().ui());
                            } else {
                                throw new ConnectException(decrypt.errorCode, decrypt.errorMsg);
                            }
                        }
                    })
                    .filter(new Predicate<LoginResult>() {
                        @Override
                        public boolean test(LoginResult loginResult) {
                            if (loginResult.isSuccess() && loginResult.mAccountInfo != null) {
                                saveLogin(loginResult);
                            }
                            return true;
                        }
                    })
                    .subscribeWith(new LoginSubscriber());

            getCompositeDisposable().add(eb);
        }
    }
}
