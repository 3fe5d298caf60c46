/*
 * Reports exam list screen events to CollectorService under "VIEW_EXAM", the same category
 * ExamNoticeAspect uses, so the two are told apart only by event name. Clicks on a formal or test
 * exam carry the chosen subject's name, school id and group id. A list load failure carries the
 * ConnectException's code and message, and the remaining events send a fixed name with a null
 * payload. One instance is built when the class loads and is served through getInstance.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import cn.ixvito.android.yyk.ui.examination.ExamAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.json.JSONException;
import org.json.JSONObject;

import xin.lance.android.mvp.ConnectException;

public class ExaminationAspect {

    /**
     * subjectItem must be non-null. A null field inside it drops its key: for example, a null
     * subjectName leaves only schoolId and groupId in the payload.
     */
    public void onFormalExamClick(final JoinPoint joinPoint, ExamAdapter.SubjectItem subjectItem) {
        JSONObject result = new JSONObject();
        try {
            result.put("subjectName", subjectItem.subjectName);
            result.put("schoolId", subjectItem.schoolId);
            result.put("groupId", subjectItem.groupId);
            CollectorService.sendLog("VIEW_EXAM", "FORMAL_EXAM_CLICK", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same three-field payload as onFormalExamClick and differs only in event name, so
     * a change to the fields in one should be mirrored in the other.
     */
    public void onTestExamClick(final JoinPoint joinPoint, ExamAdapter.SubjectItem subjectItem) {
        JSONObject result = new JSONObject();
        try {
            result.put("subjectName", subjectItem.subjectName);
            result.put("schoolId", subjectItem.schoolId);
            result.put("groupId", subjectItem.groupId);
            CollectorService.sendLog("VIEW_EXAM", "TEST_EXAM_CLICK", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onExaminationListLoadStart(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "EXAMINATION_LIST_LOAD_START", null);
    }

    public void onExaminationListLoadSuccess(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "EXAMINATION_LIST_LOAD_SUCCESS", null);
    }

    /**
     * e must be non-null; a JSONException from put skips the send, so no
     * EXAMINATION_LIST_LOAD_FAILED event is emitted in that case.
     */
    public void onExaminationListLoadFailed(final JoinPoint joinPoint, ConnectException e) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorCode", e.getErrorCode());
            result.put("errorMessage", e.getMessage());
            CollectorService.sendLog("VIEW_EXAM", "EXAMINATION_LIST_LOAD_FAILED", result);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    public void onExaminationEnter(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "EXAMINATION_ENTER", null);
    }

    public void onExaminationExit(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "EXAMINATION_EXIT", null);
    }

    public void onNotSignAlert(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "NOT_SIGN_ALERT", null);
    }

    public void onNotTestExamFirstAlert(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_EXAM", "NOT_TEST_EXAM_FIRST_ALERT", null);
    }

    /**
     * Returns the class-load singleton, or throws NoAspectBoundException carrying initError as the
     * cause if construction failed.
     */
    public static ExaminationAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectExaminationFragument", initError);
        } else {
            return instance;
        }
    }

    private static Throwable initError = null;
    public static ExaminationAspect instance = null;

    static {
        try {
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }

    private static void init() {
        instance = new ExaminationAspect();
    }
}
