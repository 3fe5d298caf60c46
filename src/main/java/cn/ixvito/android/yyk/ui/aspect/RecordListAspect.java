/*
 * Records user actions and load outcomes on RecordListActivity as collector log events in the
 * VIEW_EXAM category. Each @Pointcut names one RecordListActivity method by execution. Its
 * matching @After advice sends a fixed event name through CollectorService.sendLog once that
 * method finishes, whether it returned or threw. Pointcuts that bind arguments with args(...) have
 * those values copied into a JSONObject payload, and the rest send a null payload. One instance is
 * built when the class loads and is handed out by getInstance.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import cn.ixvito.android.yyk.remote.entity.VideoRecord;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.mvp.ConnectException;

@Aspect
public class RecordListAspect {
    /**
     * The single shared instance, set by the static initializer. It stays null only if
     * construction threw.
     */
    public static RecordListAspect instance = null;
    /**
     * Keeps whatever construction threw during class loading, so getInstance can report it as the
     * cause.
     */
    private static Throwable initError;

    static {
        // Catching Throwable stops a failed construction from aborting class initialization; the
        // failure shows up later through getInstance instead.
        try {
            initInstance();
        } catch(Throwable e) {
            initError = e;
        }
    }

    private static void initInstance() {
        instance = new RecordListAspect();
    }

    public static RecordListAspect getInstance() {
        // A null instance means the static initializer failed, so callers get
        // NoAspectBoundException carrying the stored cause rather than a null reference.
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectRecordListActivity", initError);
        }
        return instance;
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onCleanClick())")
    public void onCleanClick() {
    }

    @After("onCleanClick()")
    public void onCleanClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_CLEAN_CLICK", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onExitClick())")
    public void onExitBtnClick() {
    }

    @After("onExitBtnClick()")
    public void onExitClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_EXIT_CLICK", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onClean())")
    public void onCleanRecord() {
    }

    @After("onCleanRecord()")
    public void onClean(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_CLEAN", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onCleanAlert())")
    public void onCleanRecordAlert() {
    }

    @After("onCleanRecordAlert()")
    public void onCleanAlert(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_CLEAN_ALERT", null);
    }

    /**
     * args(position, record) limits the match to calls whose arguments fit int and VideoRecord,
     * and binds them to the advice parameters of the same names.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onItemSelect(..)) && args(position, record)")
    public void onSelectRecordItem(int position, VideoRecord record) {
    }

    @After("onSelectRecordItem(position, record)")
    public void onItemSelect(JoinPoint jp, int position, VideoRecord record) {
        // The payload keys are fixed strings. A JSONException from put is caught and printed, so
        // this advice never throws it back into the activity method.
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("record_id", record.getRecordId());
            logPayload.put("video_file_md5", record.getVideoFileMd5());
            CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_ITEM_SELECT", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * count is a boxed Integer; in org.json, putting a null value removes the key, so a null count
     * yields an empty payload.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onReUpload(..)) && args(count)")
    public void onReUploadRecord(Integer count) {
    }

    @After("onReUploadRecord(count)")
    public void onReUpload(JoinPoint jp, Integer count) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("count", count);
            CollectorService.sendLog("VIEW_EXAM", "RECORD_RE_UPLOAD", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onUploadConfirmClick())")
    public void onUploadConfirmBtnClick() {
    }

    @After("onUploadConfirmBtnClick()")
    public void onUploadConfirmClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_UPLOAD_CONFIRM_CLICK", null);
    }

    /**
     * The (..) wildcard matches onLoadSuccess with any parameter list, but nothing is bound, so
     * this event carries no payload.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onLoadSuccess(..))")
    public void onLoadSuccessfulWhenInit() {
    }

    @After("onLoadSuccessfulWhenInit()")
    public void onLoadSuccess(JoinPoint jp) {
        CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_LOAD_SUCCESS", null);
    }

    /**
     * Binds the ConnectException passed to onLoadFailed so its error code and message can go into
     * the payload.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onLoadFailed(..)) " +
            "&& args(error)")
    public void onLoadFailedWhenInit(ConnectException error) {
    }

    @After("onLoadFailedWhenInit(error)")
    public void onLoadFailed(JoinPoint jp, ConnectException error) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("errorCode", error.getErrorCode());
            logPayload.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_LOAD_FAILED", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds both load arguments in order. examID is logged under the key groupId, so consumers of
     * RECORD_LIST_LOAD_START must read groupId.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RecordListActivity.onLoadStart(..)) " +
            "&& args(examID, examType)")
    public void onLoadRecordsStart(Long examID, String examType) {
    }

    @After("onLoadRecordsStart(examID, examType)")
    public void onLoadStart(JoinPoint jp, Long examID, String examType) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("groupId", examID);
            logPayload.put("examType", examType);
            CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_LOAD_START", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
