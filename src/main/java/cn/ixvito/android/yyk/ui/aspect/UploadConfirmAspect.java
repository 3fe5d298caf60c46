/*
 * Records upload-confirmation screen events as analytics logs: each public method forwards one
 * fixed event name under the VIEW_EXAM category to CollectorService.sendLog. The payload is either
 * null or a small JSONObject built from the method's arguments. A single instance is created when
 * the class loads and handed out by getInstance, which is the only reader of the shared INSTANCE
 * and initError state. Methods that build a payload put every field before sending, so the event
 * goes out only when all puts succeed.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import cn.ixvito.android.yyk.remote.entity.VideoRecord;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.mvp.ConnectException;

public class UploadConfirmAspect {
    /**
     * Set once by the static initializer; it stays null only if creation threw, a case getInstance
     * turns into an exception.
     */
    public static UploadConfirmAspect INSTANCE = null;

    /**
     * Holds whatever creation threw, so getInstance can attach it as the cause; null when creation
     * succeeded.
     */
    private static Throwable initError;

    private static void createInstance() {
        INSTANCE = new UploadConfirmAspect();
    }

    // A failed creation is kept and reported from getInstance()
    static {
        try {
            createInstance();
        } catch (Throwable e) {
            // Catching Throwable keeps class initialization itself from failing, so the class
            // stays loadable and the error surfaces later, on the first getInstance call.
            initError = e;
        }
    }

    /**
     * Nothing retries creation, so after a failed creation every call throws
     * NoAspectBoundException with the stored error as its cause; otherwise the same instance is
     * returned each time.
     */
    public static UploadConfirmAspect getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectUploadConfirmActivity", initError);
        }
        return INSTANCE;
    }

    public void logUploadVideoStartName(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "NAME_UPLOAD_CONFIRM_UPLOAD_VIDEO_START", null);
    }

    public void logUploadVideoTestStart(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_VIDEO_TEST_START", null);
    }

    public void logPhotoNotChooseAlert(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_PHOTO_NOT_CHOOSE_ALERT", null);
    }

    public void logUploadVideoProgress(
            JoinPoint joinPoint, VideoRecord videoRecord, int progress, long currentSize, long totalSize) {
        // sendLog sits inside the try, so a JSONException from any put prints its trace and drops
        // the event instead of sending a partial payload. A null videoRecord is not caught and
        // throws NullPointerException to the caller.
        JSONObject ext = new JSONObject();
        try {
            ext.put("record_id", videoRecord.getRecordId());
            ext.put("video_file_md5", videoRecord.getVideoFileMd5());
            // The three figures are copied through as given, with no check that they agree; for
            // progress 40, currentSize 400 and totalSize 1000 the payload holds exactly those
            // three numbers beside the record id and checksum.
            ext.put("currentSize", currentSize);
            ext.put("totalSize", totalSize);
            ext.put("progress", progress);
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_VIDEO_PROGRESS", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logShowCloseAlert(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_SHOW_CLOSE_ALERT", null);
    }

    public void logPreviewFirstAlert(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_PREVIEW_FIRST_ALERT", null);
    }

    public void logConfirmAlert(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_ALERT", null);
    }

    public void logCheckUploadPicture(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_CHECK_UPLOAD_PICTURE", null);
    }

    public void logCheckUploadPictureTest(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_CHECK_UPLOAD_PICTURE_TEST", null);
    }

    public void logCheckUploadVideo(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_CHECK_UPLOAD_VIDEO", null);
    }

    public void logImageChooseClick(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_IMAGE_CHOOSE_CLICK", null);
    }

    public void logRelateQrcodeCreateStart(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_RELATE_QRCODE_CRATE_START", null);
    }

    public void logRelateQrcodeCreateError(JoinPoint joinPoint, ConnectException error) {
        JSONObject ext = new JSONObject();
        try {
            // errorCode and errorMessage come straight from the ConnectException, the same shape
            // used by every error event here. Android's JSONObject removes a key that is put with
            // null, so an exception without a message yields a payload with no errorMessage key; a
            // null error throws NullPointerException.
            ext.put("errorCode", error.getErrorCode());
            ext.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_RELATE_QRCODE_CREATE_ERROR", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logExitClick(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_EXIT_CLICK", null);
    }

    public void logOnImageChoose(JoinPoint joinPoint, List<String> images) {
        JSONObject ext = new JSONObject();
        try {
            // Only the size of the list is logged, not the image paths; an empty list logs
            // imageCount 0, and a null list throws NullPointerException before anything is sent.
            ext.put("imageCount", images.size());
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_ON_IMAGE_CHOOSE", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void logPlayClick(JoinPoint joinPoint, VideoRecord videoRecord) {
        JSONObject ext = new JSONObject();
        try {
            // Uses the same record_id and video_file_md5 pair as the progress and success events,
            // so play, progress and success entries for one video carry matching identifiers.
            ext.put("record_id", videoRecord.getRecordId());
            ext.put("video_file_md5", videoRecord.getVideoFileMd5());
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_PLAY_CLICK", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logRelateQrcodeCreateSuccess(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_RELATE_QRCODE_CREATE_SUCCESS", null);
    }

    public void logRelateUploadVerifyError(JoinPoint joinPoint, ConnectException error) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("errorCode", error.getErrorCode());
            ext.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_RELATE_UPLOAD_VERIFY_ERROR", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logRelateUploadVerifyFail(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_RELATE_UPLOAD_VERIFY_FAIL", null);
    }

    public void logRelateUploadVerifyClick(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_RELATE_UPLOAD_VERIFY_CLICK", null);
    }

    public void logRelateUploadVerifyUploaded(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_RELATE_UPLOAD_VERIFY_UPLOADED", null);
    }

    public void logRelateWaitTimeout(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_RELATE_WAIT_TIMEOUT", null);
    }

    public void logConfirmEnter(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_ENTER", null);
    }


    public void logUploadClick(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_CLICK", null);
    }

    public void logUploadVideoFailed(JoinPoint joinPoint, ConnectException error) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("errorCode", error.getErrorCode());
            ext.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_VIDEO_FAILED", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logUploadPictureStart(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_PICTURE_START", null);
    }

    public void logUploadPictureFailed(JoinPoint joinPoint, ConnectException error) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("errorCode", error.getErrorCode());
            ext.put("errorMessage", error.getMessage());
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_PICTURE_FAILED", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logUploadPictureProgress(JoinPoint joinPoint, String fileName, int progress, int total) {
        JSONObject ext = new JSONObject();
        try {
            // The progress argument is stored under the key index beside total, so progress 2 of
            // total 5 produces index 2 and total 5 rather than a percentage.
            ext.put("index", progress);
            ext.put("total", total);
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_PICTURE_PROGRESS", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logUploadPictureSuccess(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_PICTURE_SUCCESS", null);
    }

    public void logUploadPictureTestStart(JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_PICTURE_TEST_START", null);
    }

    public void logUploadVideoSuccess(JoinPoint joinPoint, VideoRecord videoRecord) {
        JSONObject ext = new JSONObject();
        try {
            // Sends the same identifying pair as logPlayClick and logUploadVideoProgress, and only
            // if both puts succeed.
            ext.put("record_id", videoRecord.getRecordId());
            ext.put("video_file_md5", videoRecord.getVideoFileMd5());
            CollectorService.sendLog("VIEW_EXAM", "UPLOAD_CONFIRM_UPLOAD_VIDEO_SUCCESS", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
