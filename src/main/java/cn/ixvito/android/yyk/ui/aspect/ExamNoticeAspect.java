/*
 * Sends "VIEW_EXAM" category events to CollectorService for the exam notice screen: notice info
 * loading, button clicks, entering the record flow, re-uploads and the formal exam alert. Each
 * method maps one occurrence to a fixed event name, mostly with a null payload; only the re-upload
 * event carries data. A single instance is created when the class loads and is handed out through
 * getInstance.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamNoticeAspect {

    public void onNoticeInfoLoadStart(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "NOTICE_INFO_LOAD_START", null);
    }

    public void onNoticeInfoLoadSuccess(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "NOTICE_INFO_LOAD_SUCCESS", null);
    }

    public void onRecordListButtonClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "RECORD_LIST_BUTTON_CLICK", null);
    }

    public void onExamRecordEnter(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "EXAM_RECORD_ENTER", null);
    }

    /**
     * count goes through JSONObject.put(String, Object), and a null value removes the key, so a
     * null count still sends the event with an empty {} payload rather than failing.
     */
    public void onRecordReUpload(final JoinPoint joinPoint, Integer count) {
        JSONObject result = new JSONObject();
        try {
            result.put("count", count);
            CollectorService.sendLog("VIEW_EXAM", "RECORD_RE_UPLOAD", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onDocumentExampleButtonClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "DOCUMENT_EXAMPLE_BUTTON_CLICK", null);
    }

    public void onVideoExampleButtonClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "VIDEO_EXAMPLE_BUTTON_CLICK", null);
    }

    public void onStartExamButtonClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "START_EXAM_BUTTON_CLICK", null);
    }

    public void onShowFormalExamAlert(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "SHOW_FORMAL_EXAM_ALERT", null);
    }

    /**
     * Returns the instance built in the static initializer; if construction threw, the stored
     * initError becomes the cause of the NoAspectBoundException.
     */
    public static ExamNoticeAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectExamNoticeActivity", initError);
        } else {
            return instance;
        }
    }

    private static Throwable initError = null;
    public static ExamNoticeAspect instance = null;

    static {
        try {
            // Failures are recorded instead of rethrown, so the class still loads and the error
            // surfaces on the first getInstance call.
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }

    private static void init() {
        instance = new ExamNoticeAspect();
    }
}
