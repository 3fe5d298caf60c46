/*
 * Reports each step of an exam recording session to CollectorService under the "VIEW_EXAM_RECORD"
 * category. The steps covered are exam start and stop, exit and back clicks, the stop confirmation
 * dialog, face picture verification, voice loading, camera recording, per-node start and end,
 * saving, and camera errors. Most methods send a fixed event name with a null payload. The rest
 * first copy fields from their argument (exam group, Node, VideoResult, ConnectException or
 * CameraException) into a new JSONObject. Nothing is shared between calls except the singleton
 * built in the static initializer and returned by getInstance.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import cn.ixvito.android.yyk.remote.entity.Node;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.VideoResult;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.mvp.ConnectException;

public class ExamRecordAspect {

    public void onExamStart(final JoinPoint joinPoint, String examType, EntityExamFormal entityExamFormal) {
        JSONObject result = new JSONObject();
        try {
            // Both fields are added only when the entity and its group are present; with a null
            // entityExamFormal the event is still sent, but with an empty {} payload that lacks
            // examType as well.
            if (entityExamFormal != null && entityExamFormal.group != null) {
                result.put("examType", examType);
                result.put("ly_group_id", entityExamFormal.group.ly_group_id);
            }
            CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_START", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onExamStartExport(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_START_EXPORT", null);
    }

    public void onExamStop(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_STOP", null);
    }

    public void onExamExitClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_EXIT_CLICK", null);
    }

    public void onExamBackClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_BACK_CLICK", null);
    }

    public void onStopExamAlert(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "STOP_EXAM_ALERT", null);
    }

    public void onStopExamAlertConfirm(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "STOP_EXAM_ALERT_CONFIRM", null);
    }

    public void onStopExamAlertCancel(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "STOP_EXAM_ALERT_CANCEL", null);
    }

    public void onExamStartPrePrepare(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_START_PRE_PREPARE", null);
    }

    public void onExamSaveSuccess(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_SAVE_SUCCESS", null);
    }

    /**
     * e must be non-null, because getErrorCode is called without a check and only JSONException is
     * caught; if getMessage returns null, put removes that key, leaving only errorCode.
     */
    public void onExamSaveFailed(final JoinPoint joinPoint, ConnectException e) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorCode", e.getErrorCode());
            result.put("errorMessage", e.getMessage());
            // A JSONException from either put skips this call, so no EXAM_SAVE_FAILED event is
            // sent in that case.
            CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_SAVE_FAILED", result);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

    }

    public void onExamStartVerifyFacePicture(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_START_VERIFY_FACE_PICTURE", null);
    }

    public void onExamVerifyFacePictureSuccess(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_VERIFY_FACE_PICTURE_SUCCESS", null);
    }

    /**
     * Builds the same errorCode and errorMessage payload as onExamSaveFailed, under its own event
     * name.
     */
    public void onExamVerifyFacePictureFail(final JoinPoint joinPoint, ConnectException e) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorCode", e.getErrorCode());
            result.put("errorMessage", e.getMessage());
            CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_VERIFY_FACE_PICTURE_FAIL", result);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    public void onExamRecordStartLoadVoice(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_START_LOAD_VOICE", null);
    }

    public void onExamRecordLoadVoiceSuccess(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_LOAD_VOICE_SUCCESS", null);
    }

    /**
     * Unlike the other failure handlers, sendLog sits outside the try. The event is therefore sent
     * even when building the payload throws, carrying whatever fields were added before the
     * exception.
     */
    public void onExamRecordLoadVoiceFail(final JoinPoint joinPoint, ConnectException e) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorCode", e.getErrorCode());
            result.put("errorMessage", e.getMessage());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_LOAD_VOICE_FAIL", result);
    }

    public void onExamRecordStart(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_STSRT", null);
    }

    public void onExamRecordStartTakeVideo(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_START_TAKE_VIDEO", null);
    }

    public void onExamRecordFaceScanClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_FACE_SCAN_CLICK", null);
    }

    public void onExamRecordPause(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_PAUSE", null);
    }

    public void onExamRecordEnd(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_END", null);
    }

    /**
     * node must be non-null, since its fields are read directly.
     */
    public void onExamNodeEnd(final JoinPoint joinPoint, Node node) {
        JSONObject result = new JSONObject();
        try {
            // The start and end events share these four keys, so a node's start and end records
            // can be paired by node_id and ly_group_id.
            result.put("node_id", node.node_id);
            result.put("ly_group_id", node.ly_group_id);
            result.put("node_seq", node.node_seq);
            result.put("node_type", node.node_type);
            CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_NODE_END", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload shape as onExamNodeEnd; keep the two in step when adding or removing fields.
     */
    public void onExamNodeStart(final JoinPoint joinPoint, Node node) {
        JSONObject result = new JSONObject();
        try {
            result.put("node_id", node.node_id);
            result.put("ly_group_id", node.ly_group_id);
            result.put("node_seq", node.node_seq);
            result.put("node_type", node.node_type);
            CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_NODE_START", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onExamRecordPictureToken(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_PICTURE_TOKEN", null);
    }

    /**
     * Each accessor's value is stored under the key written beside it, and the key "c" holds the
     * value of getSize(). videoResult must be non-null, as must the results of getAudioCodec(),
     * getVideoCodec() and getAudio(), because
     * name() is called on each of them.
     */
    public void onExamRecordVideoToken(final JoinPoint joinPoint, VideoResult videoResult) {
        JSONObject result = new JSONObject();
        try {
            result.put("c", videoResult.getSize());
            result.put("AudioBitRate", videoResult.getAudioBitRate());
            result.put("VideoBitRate", videoResult.getVideoBitRate());
            result.put("VideoFrameRate", videoResult.getVideoFrameRate());
            // For these three entries the text from name() is sent rather than the object itself.
            result.put("AudioCodec", videoResult.getAudioCodec().name());
            result.put("VideoCodec", videoResult.getVideoCodec().name());
            result.put("Audio", videoResult.getAudio().name());
            result.put("MaxDuration", videoResult.getMaxDuration());
            result.put("MaxSize", videoResult.getMaxSize());
            result.put("Rotation", videoResult.getRotation());
            result.put("TerminationReason", videoResult.getTerminationReason());
            CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_VIDEO_TOKEN", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onExamRecordSetAudioVoice(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_SET_AUDIO_VOICE", null);
    }

    /**
     * errorReason holds the value of exception.getReason(); errorMessage is dropped from the payload
     * when getMessage returns null.
     */
    public void onExamRecordCameraError(final JoinPoint joinPoint, CameraException exception) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorReason", exception.getReason());
            result.put("errorMessage", exception.getMessage());
            CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_CAMERA_ERROR", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onExamRecordCameraClose(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_RECORD_CAMERA_CLOSE", null);
    }

    public void onExamConfigurationChange(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM_RECORD", "EXAM_CONFIGURATION_CHANGE", null);
    }

    /**
     * Throws NoAspectBoundException with the recorded init failure as its cause when the static
     * initializer could not build the instance.
     */
    public static ExamRecordAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectExamRecordActivity", initError);
        } else {
            return instance;
        }
    }

    private static Throwable initError = null;
    public static ExamRecordAspect instance = null;

    static {
        // The error is kept in initError instead of being rethrown, so class loading succeeds and
        // getInstance reports the failure later.
        try {
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }

    private static void init() {
        instance = new ExamRecordAspect();
    }
}
