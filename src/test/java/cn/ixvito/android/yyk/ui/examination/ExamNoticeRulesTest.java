/*
 * Changes the stub data so that Piano's exam end time lies in the past and Voice allows one
 * attempt. It records one formal attempt for Voice, then opens each subject's formal notice and
 * checks its start and videos buttons. Piano's start button is disabled by the closed window with
 * its three attempts still shown, and Voice's is disabled because its one attempt is used. Marking
 * Voice's recording uploaded on the server and returning to the tab then hides Voice's exam
 * buttons, shows its finished mark and sets the header's completed-exam count to 1.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ExamService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The exam tab's and the exam notice's formal rules with dates and attempts: Piano's exam window has closed while its submit window is open,
 * Voice allows one attempt; then Voice's attempt is uploaded (the exam is finished).
 */
@RunWith(RobolectricTestRunner.class)
public class ExamNoticeRulesTest {
    @BeforeClass
    public static void server() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // A fixed past end time closes Piano's exam window; its submit window stays as the stub
        // data has it.
        data.getAsJsonArray("groups").get(0).getAsJsonObject().addProperty("exam_end_time", "2025-01-01 00:00:00");
        // Voice may be attempted once, so the single recording below uses it up.
        data.getAsJsonArray("groups").get(1).getAsJsonObject().addProperty("exam_num", 1);
        File file = File.createTempFile("stubdata", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", file.getPath());
        AppDriver.server();
    }

    /**
     * Opens a subject's formal notice, waits for its details and returns its start and videos
     * buttons. The controller is then torn down so the next notice opens after this one is gone,
     * while the returned views keep the text and enabled state they had.
     */
    private static Button[] notice(ExamTabUser user, String subject) throws Exception {
        assertTrue(user.row(subject).findViewById(R.id.buttonExam).isShown());
        user.row(subject).findViewById(R.id.buttonExam).performClick();
        ActivityController<ExamNoticeActivity> controller = ExamTabUser.open(user.screen(), ExamNoticeActivity.class);
        AppDriver.waitUntil(() -> controller.get().findViewById(R.id.body).isShown(), "the exam details");
        Button[] buttons = {controller.get().findViewById(R.id.buttonStart), controller.get().findViewById(R.id.buttonVideos)};
        controller.pause().stop().destroy();
        return buttons;
    }

    @Test
    public void closedWindowAndNoAttemptsLeftDisableTheStartAFinishedExamHidesItsButtons() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        // One formal recording for group 502, Voice's group as the Voice results below show.
        ExamTabUser.recorded(502, "formal", new byte[]{9});
        user.signed();

        Button[] piano = notice(user, "Piano"); // past the exam window, still allowed to submit
        assertFalse(piano[0].isEnabled());
        // Nothing is recorded for Piano, so all three attempts remain even though the window is
        // closed.
        assertEquals("不在考试时间（剩余3次）", piano[0].getText().toString());
        Button[] voice = notice(user, "Voice");
        assertFalse(voice[0].isEnabled());
        // One attempt allowed less one recorded leaves 0.
        assertEquals("开始考试（剩余0次）", voice[0].getText().toString());
        assertEquals("考试视频（1）", voice[1].getText().toString());

        // Voice's video is uploaded: the exam is finished
        ExamService exams = ApiClient.getInstance().getExamService();
        // The recording made above is the only one for group 502, so the first record in the list
        // is it.
        Long id = exams.getVideoRecordList(502L, "formal").blockingFirst().getRecords().get(0).getRecordId();
        // All fields but the record id, the group and the value 1 are left null; 1 is what marks
        // the video as uploaded here.
        exams.updateVideoRecord(id, 502L, null, null, null, null, null, null, null, 1, null).execute();
        user.comeBack();
        AppDriver.waitUntil(() -> user.row("Voice").findViewById(R.id.examComplete).isShown(), "Voice finished");
        assertFalse(user.row("Voice").findViewById(R.id.buttonExam).isShown() || user.row("Voice").findViewById(R.id.buttonTextExam).isShown());
        // The header row reads one school, two subjects and one finished exam, the Voice exam just
        // completed.
        assertTrue(ExamTabUser.text(user.row("报考学校")).startsWith("1\n所\n报考学校\n2\n个\n报考专业\n1\n次\n完成考试"));
    }
}
