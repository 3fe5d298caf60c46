/*
 * Reports login screen events to CollectorService under "VIEW_LOGIN": login and scan button
 * clicks, login success and login failure. Only the failure event carries a payload, built from
 * the ConnectException. One instance is created at class load and returned by getInstance.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import cn.ixvito.android.yyk.remote.response.LoginResult;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.mvp.ConnectException;

public class LoginAspect {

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
     * e must be non-null; the payload holds errorCode and errorMessage, and the message key is
     * dropped when getMessage returns null.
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

    /**
     * Throws NoAspectBoundException with the recorded init failure as its cause when no instance
     * exists.
     */
    public static LoginAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectLoginActivity", initError);
        } else {
            return instance;
        }
    }

    private static Throwable initError = null;
    public static LoginAspect instance = null;

    static {
        try {
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }

    private static void init() {
        instance = new LoginAspect();
    }
}
