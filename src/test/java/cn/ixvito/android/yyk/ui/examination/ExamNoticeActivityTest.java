/*
 * Opens the Piano group's test exam notice from student 1001's exam tab through ExamTabUser. The
 * first test checks the details, then fakes a 30 % discharging battery and ample storage. The
 * first start must only show the battery confirm; the second must open ExamRecordActivity with the
 * test exam's data. The second test takes the formal exam endpoint down so the load shows a 503,
 * then brings it back and resumes the screen to load again.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import xin.lance.android.common.BatteryModule;
import xin.lance.android.common.ReceiverManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test exam's notice, from the exam tab's 模拟考试 button: details, the battery warning, then the recording starts. */
@RunWith(RobolectricTestRunner.class)
public class ExamNoticeActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void noticeShowsTheExamWarnsOfALowBatteryThenStartsTheRecording() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        user.row("Piano").findViewById(R.id.buttonTextExam).performClick();
        // A controller rather than a bare activity, so the second test can drive pause and resume.
        ActivityController<ExamNoticeActivity> controller = ExamTabUser.open(user.screen(), ExamNoticeActivity.class);
        ExamNoticeActivity notice = controller.get();
        AppDriver.waitUntil(() -> notice.findViewById(R.id.body).isShown(), "the exam details");
        String text = ExamTabUser.text(notice);
        // Each fragment is checked on its own; a node shows its name, then its requirement on the
        // next line.
        for (String shown : new String[]{"Read the rules before you start.", "Scales\n要求：Two octaves, hands together", "Piece", "Face the camera", "录像时长：300秒"}) {
            assertTrue(shown, text.contains(shown));
        }
        // Empty record and example lists keep these buttons hidden.
        assertFalse(notice.findViewById(R.id.buttonVideos).isShown()); // nothing recorded yet
        assertFalse(notice.findViewById(R.id.buttonVideoExample).isShown()); // the group has no example

        // the phone is at 30 % and not charging; storage is plenty
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The sticky broadcast reaches BatteryModule asynchronously; the wait ensures the start
        // button will see level 30 and not an earlier reading.
        BatteryModule battery = ReceiverManager.getModule(BatteryModule.class);
        AppDriver.waitUntil(() -> battery.getLastInfo() != null && battery.getLastInfo().level == 30, "the battery level");
        // Registering StatFs for the files dir makes the storage check pass, so the battery is the
        // only thing that can block the start.
        ShadowStatFs.registerStats(notice.getFilesDir(), 4_000_000, 1_000_000, 1_000_000);

        View start = notice.findViewById(R.id.buttonStart);
        start.performClick();
        // The first start must stop at the battery confirm and start no screen.
        assertTrue(AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView()).contains(notice.getString(R.string.battery_confirm)));
        assertNull(shadowOf(notice).getNextStartedActivity());
        AppDriver.latestDialog().dismiss();

        // warned once, the student starts anyway: a test exam starts without a confirmation
        start.performClick();
        // The record screen gets the test type and the loaded exam: group 501 with its three
        // nodes.
        Intent record = shadowOf(notice).getNextStartedActivity();
        assertEquals(ExamRecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("test", record.getStringExtra("ExamType"));
        EntityExamFormal exam = (EntityExamFormal) record.getSerializableExtra("EntityExamFormal");
        assertEquals(Long.valueOf(501), exam.group.ly_group_id);
        assertEquals(3, exam.nodeArr.size());
    }

    @Test
    public void aFailedLoadShowsItsErrorAndTheNoticeLoadsWhenTheStudentComesBack() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        user.row("Piano").findViewById(R.id.buttonTextExam).performClick();
        // Taken down before the notice opens, so its first load hits the 503.
        AppDriver.server().down("app/exam/formal.htm");
        ActivityController<ExamNoticeActivity> controller = ExamTabUser.open(user.screen(), ExamNoticeActivity.class);
        TextView loading = controller.get().findViewById(R.id.loading);
        AppDriver.waitUntil(() -> loading.getText().toString().contains("503"), "the error");
        AppDriver.server().up("app/exam/formal.htm");
        // Resuming triggers the load again, now against the restored endpoint.
        controller.pause().resume();
        AppDriver.waitUntil(() -> controller.get().findViewById(R.id.body).isShown(), "the exam details");
    }
}
