/*
 * Tests ExamRecordPresenter's record save and VideoUploadPresenter's resend against StubServer.
 * The main test takes the record call down with server.down, lets two saves fail so each lands in
 * the config store under "record", brings the call back with server.up, and resends. One stored
 * row is meant to fail again, to show it stays behind while the other goes through. Two smaller
 * tests check that an exam whose config was read still serializes and that a voice never fetched
 * plays nothing.
 */
package cn.ixvito.android.yyk.presenter;

import android.content.ContentResolver;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ApiClientTest;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.entity.EntityExamFormal;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.utils.SoundPoolUtils;
import stubserver.StubServer;
import xin.lance.android.utils.Md5Util;
import xin.lance.android.mvp.ConnectException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The record's save rule: a record the server did not take is kept in the config store and sent again later. */
@RunWith(RobolectricTestRunner.class)
public class ExamRecordPresenterTest {
    /**
     * The path that server.down and server.up switch off and on.
     */
    private static final String RECORD_CALL = "app/exam/video/record.htm";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void failedSaveIsKeptAndResentAndARowThatStillFailsBlocksNoOther() throws Exception {
        StubServer server = AppDriver.server();
        ApiClientTest.login();
        ExamService exams = ApiClient.getInstance().getExamService();
        // A real record saved while the server is up, so its later resend can succeed.
        Long recordId = exams.saveVideoRecord(501L, "test", "p", 0, null).execute().body().recordId;
        ExamRecordPresenter recorder = PresenterRegistry.get(ExamRecordPresenter.class);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        server.down(RECORD_CALL);
        // record 9999 is none of the student's: its resend will fail again
        saveFails(recorder, 9999L, "md5-of-nothing", 1L);
        saveFails(recorder, recordId, "md5-of-video", 12L);
        // One row per failed save; two rows means neither replaced the other.
        assertEquals(2, ConfigStore.getStringList(resolver, "record").size());

        server.up(RECORD_CALL);
        // The returned 2 matches the two rows stored above.
        assertEquals(2, PresenterRegistry.get(VideoUploadPresenter.class).uploadPendingRecords());
        List<String> left = ConfigStore.getStringList(resolver, "record");
        // Only the row the server took is removed; the failing 9999 row stays and did not stop the
        // other row's resend.
        assertEquals(1, left.size());
        assertEquals(9999L, new JSONObject(left.get(0)).getLong("recordId"));
        // The server's copy shows the resend carried the MD5 and size from the stored row.
        VideoRecord record = exams.getVideoRecordDetail(recordId).execute().body().recordDetail.record;
        assertEquals("md5-of-video", record.getVideoFileMd5());
        assertEquals(Long.valueOf(12), record.getVideoFileSize());
    }

    /** The exam's config, once read, still lets the exam pass to the next screen. */
    @Test
    public void anExamReadForItsConfigStillSerializes() throws Exception {
        EntityExamFormal exam = new EntityExamFormal();
        exam.setConfig("{\"exam_complete_notice\":\"Done\"}");
        assertEquals("Done", exam.getConfigValue("exam_complete_notice"));
        // writeObject throws if anything reachable from the exam is not serializable, so whatever
        // getConfigValue leaves behind must be.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(exam);
    }

    /** A voice whose file was never fetched plays nothing, and the exam screen goes on. */
    @Test
    public void aVoiceWithoutItsFileIsNotPlayed() {
        // No assertion: the test passes as long as the call throws nothing.
        SoundPoolUtils.getInstance().playVideo(Md5Util.md5("http://127.0.0.1/ump/res/none.mp3"));
    }

    /**
     * Passes only when the save throws ConnectException; any other exception fails the test.
     */
    private static void saveFails(ExamRecordPresenter recorder, Long recordId, String md5, Long size) {
        try {
            recorder.uploadRecordInfo(recordId, 501L, md5, size, 3L, "test", "p", 0L, 0L, 0, null);
            fail("saved while the server is down");
        } catch (ConnectException expected) {
        }
    }
}
