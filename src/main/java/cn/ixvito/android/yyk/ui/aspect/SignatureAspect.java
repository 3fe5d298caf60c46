/*
 * Logs three SignatureActivity events (sign success, clear click and sign click) as VIEW_EXAM
 * collector events through CollectorService.sendLog. Each comes from an @After advice tied to a
 * no-argument execution pointcut and carries no payload. getInstance returns the instance created
 * when the class loads, or throws NoAspectBoundException carrying the construction error.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class SignatureAspect {
    public static SignatureAspect instance = null;
    private static Throwable initError;

    static {
        // A failure here is kept in initError instead of aborting class loading.
        try {
            initInstance();
        } catch(Throwable e) {
            initError = e;
        }
    }

    private static void initInstance() {
        instance = new SignatureAspect();
    }

    public static SignatureAspect getInstance() {
        // Null here means the static initializer's construction failed; initError is passed on as
        // the cause.
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectSignatureActivity", initError);
        }
        return instance;
    }

    /**
     * The empty parameter list matches only the no-argument onSignatureSuccess, so an overload
     * that takes parameters would not be logged.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.SignatureActivity.onSignatureSuccess())")
    public void onSignSuccess() {
    }

    @After("onSignSuccess()")
    public void onSuccess(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "SIGNATURE_SUCCESS", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.SignatureActivity.onCleanClick())")
    public void onCleanBtnClick() {
    }

    @After("onCleanBtnClick()")
    public void onCleanClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "SIGNATURE_CLEAN_CLICK", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.SignatureActivity.onSignClick())")
    public void onSignBtnClick() {
    }

    @After("onSignBtnClick()")
    public void onSignClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "SIGNATURE_SIGN_CLICK", null);
    }
}
