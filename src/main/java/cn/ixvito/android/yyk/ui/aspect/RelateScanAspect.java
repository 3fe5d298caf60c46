/*
 * Logs navigation and QR-code verification outcomes from RelateScanActivity as VIEW_RELATE
 * collector events. Each @Pointcut selects one activity method by execution, and the paired @After
 * advice calls CollectorService.sendLog with a fixed event name after that method finishes. Only
 * the verify-error advice builds a payload, from the bound ConnectException. getInstance returns
 * the instance built by the static initializer, or throws NoAspectBoundException carrying the
 * stored construction error.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.mvp.ConnectException;

@Aspect
public class RelateScanAspect {
    /**
     * The only instance, assigned during class loading; it stays null if construction threw.
     */
    public static RelateScanAspect instance = null;
    private static Throwable initError;

    static {
        // The Throwable is kept in initError instead of propagating, so class loading succeeds and
        // getInstance reports the failure.
        try {
            initInstance();
        } catch(Throwable e) {
            initError = e;
        }
    }

    private static void initInstance() {
        instance = new RelateScanAspect();
    }

    public static RelateScanAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectRelateScanActivity", initError);
        }
        return instance;
    }

    public void onOpenRelateScanClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "OPEN_RELATE_SCAN_CLICK", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateScanActivity.onOpenRelateRecord())")
    public void onOpenRelateRecordPage() {
    }

    @After("onOpenRelateRecordPage()")
    public void onOpenRelateRecord(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_RELATE", "OPEN_RELATE_RECORD", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateScanActivity.onOpenRelateList())")
    public void onOpenUploadRelPage() {
    }

    @After("onOpenUploadRelPage()")
    public void onUploadRelateClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "OPEN_UPLOAD_RELATE_RECORD", null);
    }

    /**
     * (..) matches onScanCodeSuccess with any parameters, but none are bound, so the scanned
     * content is not part of the event.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateScanActivity.onScanCodeSuccess(..))")
    public void onScanSuccess() {
    }

    @After("onScanSuccess()")
    public void onScanClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "SCAN_TO_RELATE_CHECK", null);
    }

    /**
     * Binds the ConnectException passed to onQRCodeVerifyError; the advice logs its error code and
     * message.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateScanActivity.onQRCodeVerifyError(..)) " +
            "&& args(error)")
    public void onRelateQRVerifyError(ConnectException error) {
    }

    @After("onRelateQRVerifyError(error)")
    public void onVerifyError(JoinPoint jp, ConnectException error) {
        // A JSONException from put is caught and printed, so the advice does not throw into the
        // activity method.
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("errorCode", error.getErrorCode());
            logPayload.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_RELATE", "RELATE_QRCODE_VERIFY_ERROR", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
