/*
 * Drives the formal exam's record list from start to finish. The student signs school 11, two
 * formal records of group 501 are saved through the API with their videos written to the app's
 * files, and one of those files is deleted again. The list is reached from the Piano row's exam
 * button through the notice. It must show both server records, mark the one without a file as
 * unplayable, play the kept one and pass it to the upload screen.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The formal exam's videos, from the notice's videos button: the server's records, play and submit. */
@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void recordsFromTheServerPlayTheOneOnThePhoneAndSubmitIt() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        // The formal exam button asks for the school's signature before anything else, so school
        // 11 is signed before the list is opened.
        user.signed();
        // 2048 zero bytes should show as 2KB in the size column, and recorded stores 12 as the
        // duration, which shows as 00:12.
        String kept = ExamTabUser.recorded(501, "formal", new byte[2048]);
        String lost = ExamTabUser.recorded(501, "formal", new byte[]{7, 7});
        // The file name is the md5 of the video's md5, the same name recorded wrote, so only this
        // video's file goes.
        assertTrue(FileManager.getInstance().getFile(Md5Util.md5(lost), "data").delete()); // this video is no longer on the phone

        RecordListActivity list = user.recordList("Piano", R.id.buttonExam).get();
        // The list is laid out on a tall area so both rows exist as children.
        List<View> rows = ExamTabUser.rows(list.findViewById(R.id.list));
        assertEquals(2, rows.size());
        // newest first: the lost video can't be played
        assertTrue(rows.get(0).findViewById(R.id.video_not_found).isShown());
        assertFalse(rows.get(0).findViewById(R.id.buttonPlay).isEnabled());
        assertEquals("2KB", ((TextView) rows.get(1).findViewById(R.id.recordSize)).getText().toString());
        assertEquals("00:12", ((TextView) rows.get(1).findViewById(R.id.recortTimeLimit)).getText().toString());
        assertFalse(list.findViewById(R.id.buttonRight).isShown()); // no cleaning of formal videos

        rows.get(1).findViewById(R.id.buttonPlay).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        // The preview receives the file-name key, which is the md5 of the record's md5, not the
        // record's md5 itself.
        assertEquals(Md5Util.md5(kept), play.getStringExtra("md5"));

        // the playable video is chosen: submit opens the upload screen with it
        assertTrue(list.findViewById(R.id.bottomPanel).isShown());
        list.findViewById(R.id.submit).performClick();
        Intent upload = shadowOf(list).getNextStartedActivity();
        assertEquals(UploadConfirmActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen receives the whole record, and its md5 is the value recorded returned
        // for the kept video.
        assertEquals(kept, ((VideoRecord) upload.getSerializableExtra("VideoRecord")).getVideoFileMd5());
        assertEquals("formal", upload.getStringExtra("ExamType"));
    }
}
