/*
 * Reports mobile login screen events to CollectorService under "VIEW_LOGIN". Its button click,
 * success and failure events reuse LoginAspect's event names, so by category and name they cannot
 * be told apart from LoginAspect's. It adds events for verification code request click, success
 * and failure, plus a scan-to-login event. Failure events copy the ConnectException's error code
 * and message into a JSONObject, and the rest pass a null payload. A single instance is created at
 * class load and returned by getInstance.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import cn.ixvito.android.yyk.remote.response.LoginResult;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.mvp.ConnectException;

public class MobileLoginAspect {

    public void onButtonLoginClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_LOGIN", "BUTTON_LOGIN_CLICK", null);
    }

    public void onButtonOpenScanClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_LOGIN", "BUTTON_OPEN_SCAN_CLICK", null);
    }

    public void onLoginSuccess(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_LOGIN", "LOGIN_SUCCESS", null);
    }

    /**
     * e must be non-null; a JSONException from put skips the send, so no LOGIN_FAILED event is
     * emitted in that case.
     */
    public void onLoginFailed(final JoinPoint joinPoint, LoginResult loginResult, ConnectException e) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorCode", e.getErrorCode());
            result.put("errorMessage", e.getMessage());
            CollectorService.sendLog("VIEW_LOGIN", "LOGIN_FAILED", result);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    public void onRequestVerifyCodeClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_LOGIN", "REQUEST_VERIFY_CODE_CLICK", null);
    }

    public void onRequestVerifyCodeSuccess(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_LOGIN", "REQUEST_VERIFY_CODE_SUCCESS", null);
    }

    /**
     * Same payload shape and failure handling as onLoginFailed, under the REQUEST_VERIFY_CODE_FAIL
     * name.
     */
    public void onRequestVerifyCodeFail(final JoinPoint joinPoint, ConnectException e) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorCode", e.getErrorCode());
            result.put("errorMessage", e.getMessage());
            CollectorService.sendLog("VIEW_LOGIN", "REQUEST_VERIFY_CODE_FAIL", result);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * QrCodeScanAspect sends the same SCAN_TO_LOGIN name under VIEW_QR_SCAN, so only the category
     * tells the two apart.
     */
    public void onScanToLogin(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_LOGIN", "SCAN_TO_LOGIN", null);
    }

    /**
     * Throws NoAspectBoundException carrying initError when the static initializer could not build
     * the instance.
     */
    public static MobileLoginAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectMobileLoginActivity", initError);
        } else {
            return instance;
        }
    }

    private static Throwable initError = null;
    public static MobileLoginAspect instance = null;

    static {
        // Construction failures are stored so getInstance can report them later instead of failing
        // class loading.
        try {
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }

    private static void init() {
        instance = new MobileLoginAspect();
    }
}
