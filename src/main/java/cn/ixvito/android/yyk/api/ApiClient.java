/*
 * Builds and caches the Retrofit service proxies for the backend and keeps the logged-in account
 * that authenticated calls depend on. Every request passes through a logging interceptor that
 * prints headers, form fields and up to 1 MiB of the reply, and turns network exceptions into
 * ConnectException codes. Exam calls also pass through a token interceptor that appends the
 * session's access_token query parameter and inspects the JSON reply. An error code of 30000,
 * 30001 or 30008 there clears the session, notifies the registered logout listeners and fails the
 * call. init supplies the Application that session clearing, account saving and error construction
 * all use.
 */
package cn.ixvito.android.yyk.api;

import android.app.Application;

import app.device.DeviceInfo;

import cn.ixvito.android.yyk.remote.response.BaseResult;
import cn.ixvito.android.yyk.presenter.ExamStatPresenter;
import cn.ixvito.android.yyk.presenter.LogUploadPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.remote.entity.OssInfo;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.utils.OssUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import xin.lance.android.common.NetworkModule;
import xin.lance.android.mvp.ConnectException;
import xin.lance.android.utils.Logger;
import xin.lance.android.utils.AesUtil;

/**
 * A single shared instance is reached through getInstance. Once init registers it with
 * NetworkModule, it also receives connectivity callbacks.
 */
public class ApiClient implements NetworkModule.NetworkListener {
    private final static String TAG = ApiClient.class.getName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private final static ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Set by init and null until then; clearSession, login and every ConnectException built here
     * read it.
     */
    private Application application;

    /**
     * Built lazily by the synchronized getters, so each proxy is created at most once.
     */
    private UserService userService;
    private ExamService examService;

    /**
     * One converter instance is shared by both Retrofit builders.
     */
    private final static GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create();

    /**
     * Null means logged out, and addAccessToken then leaves requests untouched. login sets it, and
     * clearSession resets it.
     */
    private Account session;

    private Gson gson = new Gson();
    /**
     * Starts false and only changes through onConnectivityChanged.
     */
    private volatile AtomicBoolean networkAvailable = new AtomicBoolean(false);

    /**
     * Every read and write synchronizes on the list itself, including the iteration in
     * notifyLogout.
     */
    private List<OnLogoutListener> logoutListeners = new ArrayList<>();

    /**
     * Logs the outgoing request, runs the rest of the chain and logs the reply. Any failure from
     * the chain is mapped to a ConnectException carrying a numeric resource code.
     */
    private Interceptor loggingInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) {
            long t1 = System.nanoTime();

            Logger.debugWithTag(TAG, "Headers:" + chain.request().headers());
            Logger.debugWithTag(TAG, "RequestBody:" + chain.request().body());

            // Only form-encoded bodies have their fields listed; other bodies are logged as the
            // body object only.
            if (chain.request().body() instanceof FormBody) {
                Logger.debugWithTag(TAG, "Form:");

                FormBody formBody = ((FormBody) chain.request().body());

                for (int i = 0; i < formBody.size(); i++) {
                    Logger.debugWithTag(TAG, "name:" + formBody.name(i) + ",value:" + formBody.value(i));
                }
            }


            try {
                Response response = chain.proceed(chain.request());

                final long t2 = System.nanoTime();

                // peekBody copies at most 1,048,576 bytes without consuming the real body, so the
                // service's converter can still read the full reply. Longer bodies are cut short
                // only in the log.
                ResponseBody responseBody = response.peekBody(1024 * 1024);
                Logger.debugWithTag(TAG, "ResponseBodyString:" + responseBody.string());

                responseBody.close();

                return response;
            } catch (UnknownHostException e) {
                e.printStackTrace();

                // Each failure type has its own code. The IOException subclasses must be caught
                // before the plain IOException branch, or they would all end up as 1005.
                throw ConnectException.fromResCode(1002, getApplication());
            } catch (SocketException e) {
                e.printStackTrace();

                throw ConnectException.fromResCode(1003, getApplication());
            } catch (SocketTimeoutException e) {
                e.printStackTrace();

                throw ConnectException.fromResCode(1004, getApplication());
            } catch (IOException e) {
                e.printStackTrace();

                throw ConnectException.fromResCode(1005, getApplication());
            } catch (ConnectException e) {
                // Rethrown as is so a code raised further in the chain, such as the token
                // interceptor's 30008, is not rewrapped as 1006.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();

                throw ConnectException.fromResCode(1006, getApplication());
            }
        }
    };

    /**
     * Passes a tryTimes of 3; only a value of zero changes behaviour in proceedAndCheckToken.
     */
    private Interceptor tokenInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) {
            return proceedAndCheckToken(chain, 3);
        }
    };

    /**
     * Client without the token interceptor. The RxJava2 adapter lets service methods return
     * Observable as well as Call.
     */
    private Retrofit createRetrofit(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();

        return new Retrofit.Builder().baseUrl(baseUrl).
                client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(gsonConverterFactory)
                .build();
    }

    /**
     * Current epoch milliseconds as a decimal string.
     */
    private String currentTimestamp() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Interceptors run in the order added, so logging wraps the token check. Logging sees the
     * request before access_token is appended, and a 30008 ConnectException from the token check
     * passes through it unchanged.
     */
    private Retrofit createRetrofitWithToken(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).addInterceptor(tokenInterceptor).build();

        return new Retrofit.Builder().baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * With tryTimes 0 the raw response is returned unchecked. Any other value parses successful
     * replies as BaseResult to look for token error codes.
     */
    private Response proceedAndCheckToken(Interceptor.Chain chain, int tryTimes) {
        Request request = addAccessToken(chain.request());

        // Lists the form fields of the request that now carries the token.
        if (request.method().equals("POST") && request.body() instanceof FormBody) {
            Logger.debugWithTag(TAG, "TokenRequestForm:");

            FormBody formBody = ((FormBody) request.body());

            for (int i = 0; i < formBody.size(); i++) {
                Logger.debugWithTag(TAG, "name:" + formBody.name(i) + ",value:" + formBody.value(i));
            }
        }

        try {
            final Response response = chain.proceed(request);

            if (tryTimes == 0) return response;

            if (response.isSuccessful()) {
                // Peeked rather than read, so Retrofit's Gson converter still gets the whole body
                // after this check.
                ResponseBody responseBody = response.peekBody(1024 * 1024);
                final JsonReader reader = gson.newJsonReader(responseBody.charStream());

                BaseResult baseResult;
                try {
                    baseResult = gson.fromJson(reader, BaseResult.class);

                    // Gson yields null for an empty document, so a bodiless reply passes through
                    // unchecked.
                    if (baseResult == null) {
                        Logger.debugWithTag(TAG, "result == null skip it");
                        return response;
                    }

                    // access token无效、为空或不存在时强制退出登录
                    if (baseResult.getErrorCodeValue() == 30008 || baseResult.getErrorCodeValue() == 30000 || baseResult.getErrorCodeValue() == 30001) {
                        // The session is cleared and listeners are called on the thread running
                        // the request, before the caller sees the failure.
                        forceLogout();
                        response.close();

                        // Whichever of the three codes arrived, the caller always receives 30008.
                        throw ConnectException.fromResCode(30008, getApplication());
                    }
                } catch (JsonSyntaxException e) {
                    // Replies that are not valid JSON for BaseResult are passed on without a token
                    // check.
                    e.printStackTrace();
                    return response;
                } finally {
                    // Runs on every path, including the logout throw, so the peeked copy and
                    // reader are always released.
                    responseBody.close();
                    reader.close();
                }
            }

            // Non-2xx replies reach here without any body inspection.
            return response;
        } catch (UnknownHostException e) {
            e.printStackTrace();

            throw ConnectException.fromResCode(1002, getApplication());
        } catch (SocketException e) {
            e.printStackTrace();

            throw ConnectException.fromResCode(1003, getApplication());
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            throw ConnectException.fromResCode(1004, getApplication());
        } catch (IOException e) {
            e.printStackTrace();

            throw ConnectException.fromResCode(1005, getApplication());
        } catch (ConnectException e) {
            // Keeps the 30008 logout error from being remapped to 1006 by the catch-all below.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();

            throw ConnectException.fromResCode(1006, getApplication());
        }
    }

    /**
     * Returns the request unchanged when logged out. Otherwise it rebuilds the URL with
     * access_token appended after the existing query parameters, for any HTTP method. For example,
     * info.htm?v=2 becomes info.htm?v=2&access_token=<token>.
     */
    private Request addAccessToken(Request request) {
        // 未登录
        if (session == null) return request;

        Map<String, String> paramMap = new HashMap<>();

        HttpUrl httpUrl = request.url();
        String timestamp = currentTimestamp();

        if (request.method().equals("GET")) {
            for (int i = 0, size = httpUrl.querySize(); i < size; i++) {
                paramMap.put(httpUrl.queryParameterName(i), httpUrl.queryParameterValue(i));
            }
        } else if (request.method().equals("POST") && request.body() instanceof FormBody) {
            FormBody formBody = (FormBody) request.body();

            for (int i = 0, size = formBody.size(); i < size; i++) {
                paramMap.put(formBody.name(i), formBody.value(i));
            }
        }

        final HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder()

                .addQueryParameter("access_token", session.accessToken);

        httpUrl = httpUrlBuilder.build();

        final Request.Builder requestBuilder = request.newBuilder().url(httpUrl);

        if (request.method().equals("POST") && request.body() instanceof FormBody) {
            requestBuilder.post(request.body());
        }

        return requestBuilder.build();

    }

    /**
     * The session is cleared first, so listeners already see getSession() return null.
     */
    private void forceLogout() {
        clearSession();

        notifyLogout();
    }

    /**
     * The list lock is held across all callbacks, so add and remove calls from other threads wait
     * until every listener has run.
     */
    private void notifyLogout() {
        synchronized (logoutListeners) {
            for (OnLogoutListener listener : logoutListeners) {
                listener.onLogout();
            }
        }
    }

    public ApiClient() {
    }

    public static interface OnLogoutListener {
        public void onLogout();
    }

    /**
     * Uses the client without the token, so replies from these endpoints never trigger
     * forceLogout.
     */
    public synchronized UserService getUserService() {
        if (userService == null) {
            userService = createRetrofit(ApiConfig.baseUrl).create(UserService.class);
        }

        return userService;
    }

    /**
     * Uses the token client, so every exam call carries access_token and can force a logout.
     */
    public synchronized ExamService getExamService() {
        if (examService == null) {
            examService = createRetrofitWithToken(ApiConfig.baseUrl).create(ExamService.class);
        }

        return examService;
    }

    /**
     * Must run before any call that needs the Application.
     */
    public void init(File filesDir, Application application) {
        this.application = application;

        NetworkModule.addListener(this);
    }

    public Application getApplication() {
        return application;
    }

    public Account getSession() {
        return session;
    }

    /**
     * Duplicate registrations, as judged by equals, are ignored.
     */
    public synchronized void addLogoutListener(OnLogoutListener listener) {
        synchronized (logoutListeners) {
            if (!logoutListeners.contains(listener)) {
                logoutListeners.add(listener);
            }
        }
    }

    /**
     * Resets preferences and the device UUID through the Application from init, then stops log
     * uploading and clears the exam-stat common info.
     */
    public void clearSession() {
        session = null;

        // 初始化偏好设置
        ConfigStore.initDefaults(application);

        // 清除UUID缓存
        DeviceInfo.initUuid(application);

        session = null;

        // 停止上传日志
        PresenterRegistry.get(LogUploadPresenter.class).stopUploading();

        // 停止统计构面个数
        PresenterRegistry.get(ExamStatPresenter.class).setCommonInfo(null);
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * 登录
     *
     * @param session         登录凭证
     * @param clearCache      true表示清除之前的登录信息
     * @param storeAccount    true表示持久化授权信息
     */
    public void login(Account session, boolean clearCache, boolean storeAccount) {
        // The encrypted OSS JSON is decrypted and parsed before the session is stored. If either
        // step throws, the previous session stays in place and nothing below runs.
        session.ossInfo = ApiClient.getInstance().getGson()
                .fromJson(AesUtil.decrypt(session.ossEncryptJson, "AES_KEY_PLACEHOLDER"), OssInfo.class);
        this.session = session;

        // 设置OSS配置
        OssUtils.getInstance().setConfig(OssUtils.OssConfig.fromEntity(this.session.ossInfo));

        // 如果需要，持久化授权信息
        if (storeAccount) {
            // clearCache only has an effect when storeAccount is true, since it is just forwarded
            // to ConfigStore.saveAccount.
            ConfigStore.saveAccount(application, session, clearCache);
        }

        // 设置崩溃上报的用户Id
        CrashReport.setUserId(session.stdMobile);

        // 设置设备自定义ID
        DeviceInfo.setCustomId(String.valueOf(session.stdId));

        // Starts last, after the session and IDs are set; clearSession performs the matching
        // stopUploading.
        PresenterRegistry.get(LogUploadPresenter.class).startUploading();
    }


    @Override
    public void onDataStateChanged(int type, String name) {
        // do nothing
    }

    /**
     * Records the latest connectivity state reported by NetworkModule.
     */
    @Override
    public void onConnectivityChanged(boolean connected, String name) {
        networkAvailable.set(connected);
    }

    @Override
    public void onWifiStateChanged(boolean enabled) {
        // do nothing
    }

    /**
     * Does nothing if the listener was never registered.
     */
    public synchronized void removeLogoutListener(OnLogoutListener listener) {
        synchronized (logoutListeners) {
            if (logoutListeners.contains(listener))
                logoutListeners.remove(listener);
        }
    }
}
