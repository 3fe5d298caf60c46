/*
 * Calls the exam tab's handlers directly with subject items built from the first school and group
 * that the stat presenter holds. Each call sets the group's formal, submit and test flags and the
 * mock-exam status. Each call is then checked by the toast, dialog or intent it leaves. The warm9
 * toast blocks the formal exam with formal and submit off and the test exam when unsigned with its
 * flag off. An inactive mock exam asks for the test exam first, and a submit-only formal exam
 * still opens the notice. A missing commitment text stops the school signature with a toast.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.ExamStatPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.remote.entity.Group;
import cn.ixvito.android.yyk.remote.entity.School;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exam tab's rules: what the formal, test and sign buttons of a subject row decide, for the states the server can send. */
@RunWith(RobolectricTestRunner.class)
public class ExamTabRulesTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private ExamTabUser user;
    private School school;

    /**
     * Overwrites the flags on the same Group object at each call, so every item built here shares
     * one group and only the latest flags hold; signed and mock go into the item itself.
     */
    private ExamAdapter.SubjectItem subject(boolean signed, boolean formal, boolean submit, boolean test, String mock) {
        Group group = school.groupArr.get(0);
        group.formal_flag = formal;
        group.is_allow_submit = submit;
        group.test_flag = test;
        return new ExamAdapter.SubjectItem(group, school.config, signed, 0, 0, 1, mock, 0, 1, school.needRelateRecord, false, true);
    }

    /**
     * Takes the next activity started from the main screen, or null if none was started.
     */
    private Intent started() {
        return shadowOf(user.screen()).getNextStartedActivity();
    }

    private String dialog() {
        return AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView());
    }

    @Test
    public void formalNeedsSignatureTimeAndTheMockExamTestNeedsItsWindow() throws Exception {
        user = ExamTabUser.student1001();
        school = PresenterRegistry.get(ExamStatPresenter.class).getExamStat().schoolArr.get(0);
        ExaminationFragment tab = user.tab();

        // Formal and submit both off: a warm9 toast and no screen.
        tab.onFormalExam(subject(true, false, false, true, "Active"));
        assertEquals(user.screen().getString(R.string.warm9), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // Both on, but the mock exam is InActive: the test-exam-first alert opens instead of the
        // notice.
        tab.onFormalExam(subject(true, true, true, true, "InActive"));
        assertTrue(dialog().contains(user.screen().getString(R.string.test_exam_first_alert)));
        assertNull(started());

        // past the formal window but still allowed to submit: the notice opens (to submit)
        tab.onFormalExam(subject(true, false, true, true, ""));
        Intent formal = started();
        assertEquals(ExamNoticeActivity.class.getName(), formal.getComponent().getClassName());
        assertEquals("formal", formal.getStringExtra("type"));

        // Cleared so the next check sees the toast from onTestExam, not the identical warm9 from
        // the first call.
        ShadowToast.reset();
        // Unsigned with the test flag off: the same warm9 toast, and nothing starts.
        tab.onTestExam(subject(false, true, true, false, "Active"));
        assertEquals(user.screen().getString(R.string.warm9), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // no commitment text from the server: no signature screen
        ExamStatPresenter stat = PresenterRegistry.get(ExamStatPresenter.class);
        stat.setCommonInfo(null);
        tab.onSchoolSign(new ExamAdapter.SchoolItem(school, 0, -1, false, null, null, null, null));
        assertEquals("获取签名信息失败", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }
}
