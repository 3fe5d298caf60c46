/*
 * Checks the preview screen in two cases. Opened from the record list's play button, it plays the
 * cached file named by the recording's md5. Once the player is prepared, a true flag is stored in
 * ConfigStore under that same name. Opened with an md5 that has no file, it finishes at once with
 * a toast and sets no video view.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.store.ConfigStore;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recorded video played from the record list, and marked as previewed. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {
    /**
     * Started before any activity so the api services use this server's URL.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void playsTheVideoFileAndMarksItPreviewed() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        user.signed();
        // This md5 is both the file name in the data cache and the ConfigStore key for the
        // previewed flag, which starts false.
        String name = Md5Util.md5(ExamTabUser.recorded(501, "formal", new byte[]{4, 5, 6}));
        assertFalse(ConfigStore.getBoolean(user.screen().getContentResolver(), name, false));

        RecordListActivity list = user.recordList("Piano", R.id.buttonExam).get();
        // Row 0 is taken to be the recording saved just above.
        ExamTabUser.rows(list.findViewById(R.id.list)).get(0).findViewById(R.id.buttonPlay).performClick();
        VideoPreviewActivity preview = ExamTabUser.open(list, VideoPreviewActivity.class).get();
        VideoView video = preview.findViewById(R.id.video);
        ShadowVideoView player = shadowOf(video);
        // The player gets a file Uri to the cached copy, so the path built here from the same name
        // must match exactly.
        assertEquals(Uri.fromFile(FileManager.getInstance().getFile(name, "data")).toString(), player.getVideoURIString());

        // ShadowVideoView never calls the prepared listener on its own, so the test calls it; the
        // previewed flag is expected to be written from that callback.
        player.getOnPreparedListener().onPrepared(null); // the player has read the file: playing starts
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(ConfigStore.getBoolean(preview.getContentResolver(), name, false));
    }

    @Test
    public void aVideoNotOnThePhoneClosesWithoutAPlayer() throws Exception {
        // Only the md5 extra is set, and the md5 of a string that was never saved names no cached
        // file.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class).putExtra("md5", Md5Util.md5("not on the phone"));
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, open).setup().get();
        assertTrue(preview.isFinishing());
        assertEquals(preview.getString(R.string.video_not_found), ShadowToast.getTextOfLatestToast());
        // findViewById gives null, so no layout holding the video view was set.
        assertNull(preview.findViewById(R.id.video));
    }
}
