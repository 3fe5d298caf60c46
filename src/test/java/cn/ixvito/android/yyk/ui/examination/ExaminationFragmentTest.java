package cn.ixvito.android.yyk.ui.examination;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.presenter.ExamStatPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.ui.signature.SignatureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The examination tab, as student 1001 sees it after logging in. */
@RunWith(RobolectricTestRunner.class)
public class ExaminationFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server(); // before the Application makes its services
    }

    @Test
    public void statisticsSchoolsAndSubjectsFromTheServerAndTheirButtons() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        assertEquals("1\n所\n报考学校\n2\n个\n报考专业\n0\n次\n完成考试\n", ExamTabUser.text(user.row("报考学校")));
        assertTrue(user.row("First Arts School").findViewById(R.id.buttonSign).isShown());
        View voice = user.row("Voice");
        assertTrue(ExamTabUser.text(voice).contains("正式考试开始\n2024-01-01\n正式考试结束\n2099-12-31\n模拟考试\n正式考试"));

        // the formal exam before the school is signed: the app asks for the signature and opens the signature screen
        user.row("Piano").findViewById(R.id.buttonExam).performClick();
        assertTrue(AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView()).contains(user.screen().getString(R.string.warm8)));
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent sign = shadowOf(user.screen()).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(11L, sign.getLongExtra("schoolId", -1));
        assertEquals("First Arts School", sign.getStringExtra("schoolName"));

        // the test exam needs no signature: its notice opens
        voice.findViewById(R.id.buttonTextExam).performClick();
        Intent notice = shadowOf(user.screen()).getNextStartedActivity();
        assertEquals(ExamNoticeActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("test", notice.getStringExtra("type"));
        assertEquals(Long.valueOf(502), ((ExamAdapter.SubjectItem) notice.getSerializableExtra("SubjectItem")).groupId);
    }

    @Test
    public void aLoadThatEndsAfterTheTabIsGoneDoesNotStayLoading() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        ExamStatPresenter stats = PresenterRegistry.get(ExamStatPresenter.class);
        stats.detach(user.tab()); // as the tab's onDestroy does, while a load runs
        stats.loadExamStat();
        AppDriver.waitUntil(() -> !stats.isLoading(), "the load to end"); // else the next tab never loads
    }

    @Test
    public void aLoadStartingWhileTheTabShowsShowsTheLoadingLabel() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        user.tab().showLoading(true); // as the presenter does when a load starts
        View tab = user.tab().getView();
        assertTrue(tab.findViewById(R.id.loading).isShown());
        assertFalse(tab.findViewById(R.id.list).isShown());
    }
}
