/*
 * Turns lifecycle, recording, export and camera callbacks of RelateRecordActivity into collector
 * log events in the VIEW_RELATE category. Each @Pointcut matches one RelateRecordActivity method
 * by execution. Its @After advice sends a fixed event name through CollectorService.sendLog after
 * that method returns or throws. Failure callbacks bind their exception with args(error) and log
 * its code or reason together with its message. takeVideoCallBack binds the VideoResult and logs
 * its recording settings, and the static initializer builds the one instance that getInstance
 * returns.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.VideoResult;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.mvp.ConnectException;

@Aspect
public class RelateRecordAspect {
    /**
     * Set once by the static initializer; null only when construction failed.
     */
    public static RelateRecordAspect instance = null;
    /**
     * The Throwable caught while constructing the instance, reported later as the cause by
     * getInstance.
     */
    private static Throwable initError;

    static {
        // A failure here is stored rather than rethrown, so the class still loads and the error
        // surfaces at the first getInstance call.
        try {
            initInstance();
        } catch(Throwable e) {
            initError = e;
        }
    }

    private static void initInstance() {
        instance = new RelateRecordAspect();
    }

    public static RelateRecordAspect getInstance() {
        // A null instance means construction failed during class loading; the caller receives
        // NoAspectBoundException with initError as its cause.
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectRelateRecordActivity", initError);
        }
        return instance;
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onBackClick())")
    public void onBackBtnClick() {
    }

    @After("onBackBtnClick()")
    public void onBackClick(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "EXAM_BACK_CLICK", null);
    }

    /**
     * Matches only the no-argument onTakeVideoStart; the event is logged after that method's body
     * has run.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onTakeVideoStart())")
    public void onTakeVideoToPrepare() {
    }

    @After("onTakeVideoToPrepare()")
    public void onTakeVideoStart(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "EXAM_RECORD_START_TAKE_VIDEO", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onPause())")
    public void onPausePage() {
    }

    @After("onPausePage()")
    public void onPause(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_PAUSE", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onRecordStart())")
    public void onRecordStartPlay() {
    }

    @After("onRecordStartPlay()")
    public void onRecordStart(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_START", null);
    }

    // Logs the same record start event as onRecordStart
    public void onRecordStartLog(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_START", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onEnd())")
    public void onRecordEnd() {
    }

    @After("onRecordEnd()")
    public void onEnd(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_END", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onStop())")
    public void onRecordStop() {
    }

    @After("onRecordStop()")
    public void onStop(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_STOP", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onStartExport())")
    public void onExportVideoStart() {
    }

    @After("onExportVideoStart()")
    public void onStartExport(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_START_EXPORT", null);
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onSaveSuccess())")
    public void onSaveSuccessful() {
    }

    @After("onSaveSuccessful()")
    public void onSaveSuccess(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_SAVE_SUCCESS", null);
    }

    /**
     * Binds the ConnectException given to onSaveFailed, whose error code and message become the
     * payload of RELATE_RECORD_SAVE_FAILED.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onSaveFailed(..)) " +
            "&& args(error)")
    public void onSaveFailed(ConnectException error) {
    }

    @After("onSaveFailed(error)")
    public void onSaveFailed(JoinPoint jp, ConnectException error) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("errorCode", error.getErrorCode());
            logPayload.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_SAVE_FAILED", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the ConnectException passed to onStartFailed; the advice logs it under the event name
     * RELATE_RECORD_START_FAIL.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onStartFailed(..)) " +
            "&& args(error)")
    public void onRecordStartFailed(ConnectException error) {
    }

    @After("onRecordStartFailed(error)")
    public void onStartFailed(JoinPoint jp, ConnectException error) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("errorCode", error.getErrorCode());
            logPayload.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_START_FAIL", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * stopFlag is bound as a primitive long, so the payload always holds a numeric stopFlag entry.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onStopFlagChange(..)) " +
            "&& args(stopFlag)")
    public void onRecordStopFlagChange(long stopFlag) {
    }

    @After("onRecordStopFlagChange(stopFlag)")
    public void onStopFlagChange(JoinPoint jp, long stopFlag) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("stopFlag", stopFlag);
            CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_STOP_FLAG_CHANGE", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This stop has its own event name, so a stop reached through onMaxTimeoutStop can be told
     * apart in the logs from RELATE_RECORD_STOP.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.onMaxTimeoutStop())")
    public void onRecordMaxTimeout() {
    }

    @After("onRecordMaxTimeout()")
    public void onMaxTimeout(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_MAX_TIMEOUT", null);
    }

    /**
     * Binds the camera library's CameraException rather than a ConnectException, so the advice
     * logs its getReason value as errorReason instead of an error code.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.cameraError(..)) " +
            "&& args(error)")
    public void onCameraCallError(CameraException error) {
    }

    @After("onCameraCallError(error)")
    public void onCameraError(JoinPoint jp, CameraException error) {
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("errorReason", error.getReason());
            logPayload.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_CAMERA_ERROR", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.cameraClose())")
    public void onCameraStop() {
    }

    @After("onCameraStop()")
    public void onCameraClose(JoinPoint jp) {
        CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_CAMERA_CLOSE", null);
    }

    /**
     * Binds the VideoResult passed to takeVideoCallBack, the source of every value in the
     * RELATE_RECORD_VIDEO_TOKEN payload.
     */
    @Pointcut("execution(* cn.ixvito.android.yyk.ui.RelateRecordActivity.takeVideoCallBack(..)) " +
            "&& args(result)")
    public void onCameraTakeVideoCallBack(VideoResult result) {
    }

    @After("onCameraTakeVideoCallBack(result)")
    public void onVideoToken(JoinPoint jp, VideoResult result) {
        // Copies the result's size, bit rates, frame rate, limits, rotation and termination
        // reason. The two codecs and the audio setting are enums logged through name(), so they
        // appear as constant-name strings.
        JSONObject logPayload = new JSONObject();
        try {
            logPayload.put("size", result.getSize());
            logPayload.put("AudioBitRate", result.getAudioBitRate());
            logPayload.put("VideoBitRate", result.getVideoBitRate());
            logPayload.put("VideoFrameRate", result.getVideoFrameRate());
            logPayload.put("AudioCodec", result.getAudioCodec().name());
            logPayload.put("VideoCodec", result.getVideoCodec().name());
            logPayload.put("Audio", result.getAudio().name());
            logPayload.put("MaxDuration", result.getMaxDuration());
            logPayload.put("MaxSize", result.getMaxSize());
            logPayload.put("Rotation", result.getRotation());
            logPayload.put("TerminationReason", result.getTerminationReason());
            CollectorService.sendLog("VIEW_RELATE", "RELATE_RECORD_VIDEO_TOKEN", logPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
