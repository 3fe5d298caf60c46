/*
 * Checks the test-exam record list and its clean button. Two test records of group 501 are saved
 * and one video file is deleted. The list, opened from the Piano row's test button, must show only
 * the record whose file is left. Confirming the clean dialog must delete that file, end on the
 * empty text and hide both the button and the list body.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The record list of test exams: only videos still on the phone are listed, and the right button (清空) deletes them. */
@RunWith(RobolectricTestRunner.class)
public class RecordListCleanTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void testVideosOnThePhoneAreListedAndCleaned() throws Exception {
        ExamTabUser user = ExamTabUser.student1001();
        // One-byte videos with different content, so their md5 values and file names differ.
        String kept = ExamTabUser.recorded(501, "test", new byte[]{2});
        String lost = ExamTabUser.recorded(501, "test", new byte[]{3});
        assertTrue(FileManager.getInstance().getFile(Md5Util.md5(lost), "data").delete());

        RecordListActivity list = user.recordList("Piano", R.id.buttonTextExam).get();
        // There are two records on the server but only one file on the phone: test records without
        // their file are left out, unlike the formal list's unplayable row.
        assertEquals(1, ExamTabUser.rows(list.findViewById(R.id.list)).size());
        TextView clean = list.findViewById(R.id.buttonRight);
        assertTrue(clean.isShown());
        assertEquals(list.getString(R.string.clean), clean.getText().toString());

        clean.performClick();
        assertTrue(AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView()).contains(list.getString(R.string.clean_confirm)));
        AppDriver.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        TextView loading = list.findViewById(R.id.loading);
        // The loading label also carries the empty text, so waiting for that text shows the clean
        // has finished and the list has reloaded.
        AppDriver.waitUntil(() -> list.getString(R.string.empty).equals(loading.getText().toString()), "the emptied list");
        assertFalse(FileManager.getInstance().getFile(Md5Util.md5(kept), "data").exists());
        assertFalse(clean.isShown());
        assertFalse(list.findViewById(R.id.body).getVisibility() == View.VISIBLE);
    }
}
