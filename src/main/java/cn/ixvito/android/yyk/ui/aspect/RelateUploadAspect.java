/*
 * Logs the relate-upload confirmation flow of RelateUploadActivity as VIEW_RELATE collector
 * events: button clicks, alerts, and the upload's start, progress, failure and success. Each
 * @Pointcut selects one activity method by execution, and the matching @After advice sends a fixed
 * event name through CollectorService.sendLog once that method completes. Advice bound to a
 * VideoRecord logs its record id and video file MD5, the failure advice logs the
 * ConnectException's code and message, and the rest send no payload. getInstance hands out the
 * instance created in the static initializer.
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
public class RelateUploadAspect {
    /**
     * Assigned once in the static initializer; null only if the constructor threw.
     */
    public static RelateUploadAspect instance = null;
    private static Throwable initError;

    static {
        // A construction failure is stored in initError, so getInstance can raise it later as the
        // cause of NoAspectBoundException.
        try {
            initInstance();
        } catch(Throwable e) {
            initError = e;
        }
    }

    private static void initInstance() {
        instance = new RelateUploadAspect();
    }

    public static RelateUploadAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectRelateUploadActivity", initError);
        }
        return instance;
    }

    /**
     * Selects the initialization of a RelateUploadAspect object through its no-argument
     * constructor; onEnter logs RELATE_UPLOAD_CONFIRM_ENTER after that initialization completes.
     */
    @Pointcut("initialization(cn.ixvito.android.yyk.ui.aspect.RelateUploadAspect.new())")
    public void aspectBound() {
    }

    @After("aspectBound()")
    public void onEnter(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_ENTER", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onExitClick())")
    public void onExitBtnClick() {
    }

    @After("onExitBtnClick()")
    public void onExitClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_EXIT_CLICK", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onUploadBtnClick())")
    public void onUploadBtnClick() {
    }

    @After("onUploadBtnClick()")
    public void onUploadClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_UPLOAD_CLICK", null);
    }

    /**
     * args(record) binds the VideoRecord that onPlayBtnClick received, so the advice can log which
     * record's play button was pressed.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onPlayBtnClick(..)) && args(record)")
    public void onPlayClick(VideoRecord record) {
    }

    @After("onPlayClick(record)")
    public void onPlayClick(JoinPoint jp, VideoRecord record) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("record_id", record.getRecordId());
            logPayload.put("video_file_md5", record.getVideoFileMd5());
            CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_PLAY_CLICK", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onCheckRelateReupload())")
    public void onCheckReUploadLog() {
    }

    @After("onCheckReUploadLog()")
    public void onUploadCheck(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_CHECK_UPLOAD_VIDEO", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onRelateUploadStart())")
    public void onStartUploadVideo() {
    }

    @After("onStartUploadVideo()")
    public void onUploadStart(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_UPLOAD_VIDEO_START", null);
    }

    /**
     * Binds all four progress arguments in order. The join point matches only when the runtime
     * arguments fit VideoRecord, int, long and long, otherwise this advice does not run.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onRelateUploadProgress(..)) " +
            "&& args(record, progress, bytesUploaded, totalBytes)")
    public void onUploadProgressing(VideoRecord record, int progress, long bytesUploaded, long totalBytes) {
    }

    @After("onUploadProgressing(record, progress, bytesUploaded, totalBytes)")
    public void onUploadProgress(JoinPoint jp, VideoRecord record, int progress, long bytesUploaded, long totalBytes) {
        // bytesUploaded and totalBytes are logged as currentSize and totalSize. progress is logged
        // exactly as passed, not recomputed from the byte counts.
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("record_id", record.getRecordId());
            logPayload.put("video_file_md5", record.getVideoFileMd5());
            logPayload.put("currentSize", bytesUploaded);
            logPayload.put("totalSize", totalBytes);
            logPayload.put("progress", progress);
            CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_UPLOAD_VIDEO_PROGRESS", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the ConnectException passed to onRelateUploadFailed for its error code and message.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onRelateUploadFailed(..)) " +
            "&& args(error)")
    public void onUploadFailed(ConnectException error) {
    }

    @After("onUploadFailed(error)")
    public void onUploadFailed(JoinPoint jp, ConnectException error) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("errorCode", error.getErrorCode());
            logPayload.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_UPLOAD_VIDEO_FAILED", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the VideoRecord passed to onRelateUploadSucceed; the success event identifies it by
     * record id and video file MD5.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onRelateUploadSucceed(..)) && args(record)")
    public void onUploadSuccess(VideoRecord record) {
    }

    @After("onUploadSuccess(record)")
    public void onUploadSuccess(JoinPoint jp, VideoRecord record) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("record_id", record.getRecordId());
            logPayload.put("video_file_md5", record.getVideoFileMd5());
            CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_UPLOAD_VIDEO_SUCCESS", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * (..) matches onRelateUploadTest with any parameters, but nothing is bound, so the test-start
     * event has no payload.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onRelateUploadTest(..))")
    public void onUploadTest() {
    }

    @After("onUploadTest()")
    public void onUploadTestStart(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_UPLOAD_VIDEO_TEST_START", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onPreviewAlert())")
    public void onShowPreviewAlert() {
    }

    @After("onShowPreviewAlert()")
    public void onPreviewAlert(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_PREVIEW_FIRST_ALERT", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onOpenConfirmAlert())")
    public void onShowConfirmAlert() {
    }

    @After("onShowConfirmAlert()")
    public void onConfirmAlert(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_CONFIRM_ALERT", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateUploadActivity.onOpenCloseAlert())")
    public void onShowCloseAlert() {
    }

    @After("onShowCloseAlert()")
    public void onCloseAlert(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_UPLOAD_SHOW_CLOSE_ALERT", null);
    }
}
