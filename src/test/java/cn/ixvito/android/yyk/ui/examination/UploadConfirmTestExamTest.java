/*
 * Drives a test exam's upload through the real screens. A recording is saved through the
 * presenter, then the notice screen leads to the record list and on to the confirm screen. That
 * screen's submit button stays disabled until photos come back from the picker. Robolectric does
 * not pass an activity result back to the activity that started it, so the test hands the picker's
 * result to the confirm screen itself. After submit, the record is read back from the server to
 * check its upload_flag.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.ixvito.android.imageselector.ui.ISListActivity;
import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.presenter.ExamRecordPresenter;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.ui.MainActivity;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload confirm for a test exam: a saved recording → the notice's videos button → the record list's submit
 * → the upload confirm screen; two photos chosen in the picker (it refuses a third); the upload is
 * simulated and the server is told nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadConfirmTestExamTest {

    /**
     * Called before any activity starts, so the app's api services are built with this server's
     * base URL.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void photosChosenThenTheUploadIsSimulated() throws Exception {
        MainActivity main = ExamRecordScreens.login();
        // The record must exist before the notice opens, so that the record list it leads to has a
        // row; the waitUntil below waits for that row.
        Long recordId = saveRecording();
        ExamNoticeActivity notice = ExamRecordScreens.testExamNotice(main);
        ExamRecordScreens.click(notice, R.id.buttonVideos);
        Activity list = AppDriver.next(notice);
        AppDriver.waitUntil(() -> ((RecyclerView) list.findViewById(R.id.list)).getChildCount() > 0, "the record list");
        ExamRecordScreens.click(list, R.id.submit);
        UploadConfirmActivity confirm = (UploadConfirmActivity) AppDriver.next(list);
        Button submit = confirm.findViewById(R.id.submit);
        // With no photos chosen, submit starts disabled; it is checked again after the picker's
        // result arrives.
        assertFalse(submit.isEnabled());

        // Three images are installed so the picker holds one more than it accepts; the returned
        // paths are compared with the picker's result further down.
        List<String> photos = UploadConfirmImages.install(confirm.getFilesDir(), 3);
        ExamRecordScreens.click(confirm, R.id.buttonChooseExamData);
        // The start request is captured before the picker is taken, because receiveResult below
        // needs this same intent to match the result to its request.
        Intent request = shadowOf(confirm).peekNextStartedActivityForResult().intent;
        ISListActivity picker = (ISListActivity) AppDriver.next(confirm);
        RecyclerView images = picker.findViewById(R.id.recyclerView);
        // Rows 0 and 1 are accepted and the click on row 2 is refused with the toast checked next,
        // so the result should hold exactly the first two paths.
        for (int i = 0; i < 3; i++) {
            images.getChildAt(i).performClick();
        }
        assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
        ExamRecordScreens.click(picker, R.id.buttonConfirm);
        assertTrue(picker.isFinishing());
        // Delivers the picker's result by hand, since Robolectric does not carry it back to the
        // confirm screen.
        shadowOf(confirm).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(photos.subList(0, 2), shadowOf(picker).getResultIntent().getStringArrayListExtra("result"));
        // Two returned paths give two thumbnails in imageList, and submit is then expected to be
        // enabled.
        assertEquals(2, ((LinearLayout) confirm.findViewById(R.id.imageList)).getChildCount());
        assertTrue(submit.isEnabled());

        ExamRecordScreens.click(confirm, R.id.submit);
        // The dialog only shows once the upload ends, so the test polls its visible text instead
        // of checking right after the click.
        AppDriver.waitUntil(() -> AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView()).contains("上传成功"),
                "the upload's end");
        // Reads the record back from the server: an upload_flag of 0 shows nothing was reported,
        // even though the dialog showed success.
        assertEquals(Integer.valueOf(0), ApiClient.getInstance().getExamService().getVideoRecordDetail(recordId)
                .execute().body().recordDetail.record.upload_flag);
        // Accepting the success dialog is what finishes the confirm screen.
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm.isFinishing());
    }

    /** What a finished recording leaves: the record on the server and its video in the app's cache. */
    private static Long saveRecording() throws Exception {
        File video = new File(FileManager.getInstance().getDirPath("data", true), "video.mp4");
        // The content matters only through its MD5, which both names the cached file and is sent
        // with the record.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String md5 = BinaryUtil.calculateBase64Md5(video.getPath());
        // The video is renamed to the md5 of its Base64 MD5, the name the cache uses for
        // recordings; the Base64 value itself goes to the server.
        assertTrue(video.renameTo(FileManager.getInstance().getFile(Md5Util.md5(md5), "data")));
        ExamRecordPresenter recorder = PresenterRegistry.get(ExamRecordPresenter.class);
        // createPreRecord yields the id that uploadRecordInfo then fills in with the md5 and the
        // other details.
        Long recordId = recorder.createPreRecord(501L, "test", "p", 0, null);
        recorder.uploadRecordInfo(recordId, 501L, md5, 8L, 3L, "test", "p", 0L, 0L, 0, null);
        return recordId;
    }
}
