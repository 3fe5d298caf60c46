package cn.ixvito.android.yyk.api;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cn.ixvito.android.yyk.remote.entity.Account;
import cn.ixvito.android.yyk.remote.entity.VideoRecord;
import cn.ixvito.android.yyk.remote.response.BaseResult;
import cn.ixvito.android.yyk.remote.response.CacheResult;
import cn.ixvito.android.yyk.remote.response.LoginResult;
import cn.ixvito.android.yyk.utils.OssUtils;
import cn.ixvito.android.yyk.AppDriver;
import stubserver.StubServer;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerFlowTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppDriver.server();
    }

    private static UserService users() {
        return ApiClient.getInstance().getUserService();
    }

    private static ExamService exams() {
        return ApiClient.getInstance().getExamService();
    }

    @Test
    public void smsCodeThenSmsLoginAndIdLogin() {
        String key = Md5Util.md5("SMS_SECRET_PLACEHOLDER").toUpperCase();
        assertFalse(users().getSmsCode("13800000001", "wrong").blockingFirst().isSuccess());
        assertTrue(users().getSmsCode("13800000001", key).blockingFirst().isSuccess());
        String code = server.smsCode("13800000001");

        assertFalse(users().smsLogin("110101200501011234", "Zhang Xiaoming", "13800000001", "000000".equals(code) ? "111111" : "000000").blockingFirst().isSuccess());
        LoginResult sms = users().smsLogin("110101200501011234", "Zhang Xiaoming", "13800000001", code).blockingFirst();
        assertTrue(sms.isSuccess());
        assertEquals(Long.valueOf(1001), sms.mAccountInfo.stdId);

        assertFalse(users().login("110101200501011234", "Li Xiaohong", "13800000001", null).blockingFirst().isSuccess());
        LoginResult id = users().login("110101200501011234", "Zhang Xiaoming", "13800000001", "S1001").blockingFirst();
        assertTrue(id.isSuccess());
        ApiClient.getInstance().login(id.mAccountInfo, true, false);
        assertEquals("127.0.0.1", id.mAccountInfo.ossInfo.endpoint.replaceAll("^https?://|:\\d+$", ""));
        assertTrue(exams().getStatistics("S1001").blockingFirst().isSuccess());
    }

    @Test
    public void recordCreatedUpdatedAndUploadedThroughObjectStorage() throws Exception {
        Account account = ApiClientTest.login();
        Long recordId = exams().saveVideoRecord(501L, "test", "p", 0, null).execute().body().recordId;
        assertNotNull(recordId);

        File video = File.createTempFile("exam", ".mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        String md5 = BinaryUtil.calculateBase64Md5(video.getPath());
        assertTrue(exams().updateVideoRecord(recordId, 501L, md5, 8L, 3L, "test", "p", 0L, 0L, 0, null).execute().body().isSuccess());
        VideoRecord record = exams().getVideoRecordDetail(recordId).execute().body().recordDetail.record;
        assertEquals(Integer.valueOf(0), record.upload_flag);

        String body = "{\"record_id\":" + recordId + ",\"record_type\":\"test\",\"ly_group_id\":501,\"std_id\":" + account.stdId
                + ",\"filename\":${object},\"mimeType\":${mimeType},\"size\":${size},\"file_type\":\"video\",\"video_file_md5\":\"" + md5 + "\"}";
        CompletableFuture<Object> done = new CompletableFuture<>();
        Thread.sleep(500); // OssUtils builds its client on its own thread after login
        OssUtils.getInstance().putObjectWithCallback(record.video_dir, body, "v.mp4", video.getPath(), null,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        done.complete(result.getServerCallbackReturnBody());
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException c, ServiceException s) {
                        done.complete(c != null ? c : s);
                    }
                });
        assertTrue(String.valueOf(done.get(30, TimeUnit.SECONDS)), done.get() instanceof String);

        record = exams().getVideoRecordDetail(recordId).execute().body().recordDetail.record;
        assertEquals(Integer.valueOf(1), record.upload_flag);
        assertEquals(Long.valueOf(8), record.video_file_size);
    }

    @Test
    public void cachedValueExpires() throws Exception {
        ApiClientTest.login();
        BaseResult set = exams().setCache("dual-1", "{\"stop_flag\":0}", 1L).execute().body();
        assertTrue(set.isSuccess());
        CacheResult got = users().getCache("dual-1").execute().body();
        assertEquals("{\"stop_flag\":0}", got.cache.value);

        Thread.sleep(1500);
        got = users().getCache("dual-1").execute().body();
        assertTrue(got.cache == null || got.cache.value == null);
        assertNull(users().getCache("never-set").execute().body().cache);
    }
}
