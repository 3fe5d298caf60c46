package cn.ixvito.android.yyk.presenter;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.api.ApiClientTest;
import cn.ixvito.android.yyk.api.ExamService;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The video's real upload: the cached video goes through the OSS SDK to the stand-in server's object
 * store, whose upload callback marks the record uploaded; a cache file that no longer matches the
 * record's MD5 is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUploadPresenterTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void theVideoIsUploadedAndTheCallbackMarksTheRecordButAChangedFileIsNotSent() throws Exception {
        ApiClientTest.login();
        VideoUploadPresenter uploader = PresenterRegistry.get(VideoUploadPresenter.class);

        VideoRecord changed = savedRecording(new byte[]{1, 2, 3});
        Files.write(FileManager.getInstance().getFile(Md5Util.md5(changed.getVideoFileMd5()), "data").toPath(), new byte[]{9});
        assertNull(uploader.uploadVideo(changed));

        VideoRecord record = savedRecording(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        assertEquals(Integer.valueOf(0), record.upload_flag);
        Thread.sleep(500); // OssUtils builds its client on its own thread after the login
        assertNotNull(uploader.uploadVideo(record));
        AppDriver.waitUntil(() -> detail(record.getRecordId()).upload_flag == 1, "the upload callback");
        assertEquals(Integer.valueOf(0), detail(changed.getRecordId()).upload_flag);
    }

    @Test
    public void aListFetchThatEndsWithNoScreenLetsTheNextOneStart() throws Exception {
        ApiClientTest.login();
        VideoUploadPresenter uploader = PresenterRegistry.get(VideoUploadPresenter.class);
        VideoRecordView screen = (VideoRecordView) Proxy.newProxyInstance(VideoRecordView.class.getClassLoader(),
                new Class<?>[]{VideoRecordView.class}, (proxy, method, args) -> "equals".equals(method.getName()) ? proxy == args[0] : null);
        uploader.attach(screen);
        uploader.startUpload(501L, "formal");
        uploader.detach(screen); // the screen goes while the list loads
        AppDriver.waitUntil(() -> !uploader.isUploading(), "the fetch to end");
    }

    /** A record saved on the server with its video in the app's cache, as a recording leaves it. */
    private static VideoRecord savedRecording(byte[] content) throws Exception {
        File video = new File(FileManager.getInstance().getDirPath("data", true), "video.mp4");
        Files.write(video.toPath(), content);
        String md5 = BinaryUtil.calculateBase64Md5(video.getPath());
        Files.move(video.toPath(), FileManager.getInstance().getFile(Md5Util.md5(md5), "data").toPath());
        ExamRecordPresenter recorder = PresenterRegistry.get(ExamRecordPresenter.class);
        Long recordId = recorder.createPreRecord(501L, "formal", "p", 0, null);
        recorder.uploadRecordInfo(recordId, 501L, md5, (long) content.length, 3L, "formal", "p", 0L, 0L, 0, null);
        return detail(recordId);
    }

    private static VideoRecord detail(Long recordId) {
        ExamService exams = ApiClient.getInstance().getExamService();
        try {
            return exams.getVideoRecordDetail(recordId).execute().body().recordDetail.record;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
