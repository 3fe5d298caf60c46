/*
 * Drives the formal exam notice end to end against the stub server. A signature is saved and one
 * formal attempt is recorded for group 501, then the user returns to the exam tab, opens Piano's
 * formal notice and reads the attempt count and video count off its buttons. Free storage is set
 * through ShadowStatFs before each start click, so the same button first shows the low-space
 * warning and later the confirmation dialog. Started activities are read from the notice's shadow
 * queue, and each read removes the head, so every intent assertion sees only what the latest click
 * launched.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exam notice of a formal exam: attempts left, the videos button, the storage check and the confirmation before the recording. */
@RunWith(RobolectricTestRunner.class)
public class ExamNoticeFormalTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /**
     * Text of the most recent dialog's window; the low-space check uses it both as the assertion
     * message and as the text searched.
     */
    private static String dialog() {
        return AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView());
    }

    @Test
    public void formalNoticeCountsAttemptsChecksStorageAndAsksBeforeRecording() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        // signed earlier, and one formal attempt recorded
        assertTrue(ApiClient.getInstance().getExamService().saveSign(11L, "data:image/png;base64,iVBORw0KGgo=").blockingFirst().isSuccess());
        // A formal recording for group 501, Piano's group as the list intent below confirms, makes
        // the notice count one attempt used and one video.
        ExamTabUser.recorded(501, "formal", new byte[]{1, 2, 3});
        user.comeBack();
        // comeBack reloads the tab; waiting until the sign button is hidden makes sure the rows
        // show the refreshed, signed data before Piano is clicked.
        AppDriver.waitUntil(() -> !user.row("First Arts School").findViewById(R.id.buttonSign).isShown(), "the school signed");

        user.row("Piano").findViewById(R.id.buttonExam).performClick();
        ActivityController<ExamNoticeActivity> controller = ExamTabUser.open(user.screen(), ExamNoticeActivity.class);
        ExamNoticeActivity notice = controller.get();
        AppDriver.waitUntil(() -> notice.findViewById(R.id.body).isShown(), "the exam details");
        Button start = notice.findViewById(R.id.buttonStart), videos = notice.findViewById(R.id.buttonVideos);
        // Two left: the same stub data shows Piano with three attempts when nothing is recorded,
        // less the one recorded above.
        assertEquals("开始考试（剩余2次）", start.getText().toString());
        assertTrue(videos.isShown());
        assertEquals("考试视频（1）", videos.getText().toString());

        // 100 MB free: the storage warning, no exam
        ShadowStatFs.registerStats(notice.getFilesDir(), 100_000, 25_600, 25_600);
        // ShadowStatFs uses 4096-byte blocks, so 25,600 available blocks are 104,857,600 bytes,
        // 100 MB, below the 2048 MB the warning asks for.
        start.performClick();
        assertTrue(dialog(), dialog().contains("存储空间不足（可用100MB），请至少保留2048MB可用空间"));
        assertNull(shadowOf(notice).getNextStartedActivity());
        AppDriver.latestDialog().dismiss();

        // 1,000,000 blocks of 4096 bytes are about 3906 MB free, above 2048 MB, so the click goes
        // on to the confirmation.
        ShadowStatFs.registerStats(notice.getFilesDir(), 4_000_000, 1_000_000, 1_000_000);
        start.performClick();
        assertTrue(dialog().contains("确定开始考试吗？"));
        AppDriver.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling starts nothing, so the button is clicked again to reach the dialog once more.
        assertNull(shadowOf(notice).getNextStartedActivity());
        start.performClick();
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent record = shadowOf(notice).getNextStartedActivity();
        assertEquals(ExamRecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("formal", record.getStringExtra("ExamType"));

        videos.performClick();
        // The record intent was already taken off the queue, so this one is what the videos button
        // started.
        Intent list = shadowOf(notice).getNextStartedActivity();
        assertEquals(RecordListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("formal", list.getStringExtra("ExamType"));
        assertEquals(Long.valueOf(501), ((EntityExamFormal) list.getSerializableExtra("EntityExamFormal")).group.ly_group_id);
    }
}
