/*
 * Edits the shared stub data before the server starts, so that Piano's group carries a prepare
 * video, an example video and a rules document, and node 1 carries an image. It then opens Piano's
 * test-exam notice. Once the details show, the prepare video and the node image must already sit
 * in the file cache, each under the MD5 of its URL. The example video is handed on through an
 * ACTION_VIEW intent. The example document is queued with the system DownloadManager and checked
 * through Robolectric's shadow.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import xin.lance.android.utils.FileManager;
import xin.lance.android.utils.Md5Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exam notice's media: the notice downloads the prepare video and the topic images before the exam, and offers the example video and document. */
@RunWith(RobolectricTestRunner.class)
public class ExamNoticeMediaTest {
    @BeforeClass
    public static void server() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Group 0 of the default stub data is Piano, the subject the test opens.
        JsonObject piano = data.getAsJsonArray("groups").get(0).getAsJsonObject();
        piano.addProperty("prepare_status", "Active");
        // The stub server replaces ${host} with its own address, which is why the checks compare
        // against host() plus the path.
        piano.addProperty("prepare_url", "${host}/ump/res/prepare.mp4");
        piano.addProperty("camera_demo_url", "${host}/ump/res/demo.mp4");
        piano.addProperty("camera_text_url", "${host}/ump/res/rules.pdf");
        data.getAsJsonArray("nodes").get(1).getAsJsonObject().addProperty("image_url", "${host}/ump/res/c-major.png");
        File file = File.createTempFile("stubdata", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The property must point at the edited copy before AppDriver.server() runs, so the server
        // it starts loads this data; deleteOnExit removes the copy when the JVM ends.
        System.setProperty("stubserver.data", file.getPath());
        AppDriver.server();
    }

    /**
     * Reads the cached copy of a URL as UTF-8: the cache file is named by the MD5 of the full URL
     * inside FileManager's tmp directory.
     */
    private static String cached(String url) throws Exception {
        return new String(Files.readAllBytes(FileManager.getInstance().getFile(Md5Util.md5(url), "tmp").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void mediaIsFetchedBeforeTheExamAndTheExamplesOpen() throws Exception {
        String res = AppDriver.server().host() + "/ump/res/";
        ExamTabUser user = ExamTabUser.student1001();
        user.row("Piano").findViewById(R.id.buttonTextExam).performClick();
        ExamNoticeActivity notice = ExamTabUser.open(user.screen(), ExamNoticeActivity.class).get();
        AppDriver.waitUntil(() -> notice.findViewById(R.id.body).isShown(), "the exam details");
        assertEquals("stand-in file /ump/res/prepare.mp4", cached(res + "prepare.mp4"));
        // A PNG file starts with one non-text byte followed by the letters PNG, so characters 1 to
        // 3 identify the image.
        assertEquals("PNG", cached(res + "c-major.png").substring(1, 4));

        notice.findViewById(R.id.buttonVideoExample).performClick();
        Intent video = shadowOf(notice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(res + "demo.mp4", video.getDataString());
        assertEquals("video/mp4", video.getType());

        notice.findViewById(R.id.buttonTextExample).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) notice.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request, so the document click queued a single download.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(res + "rules.pdf", shadowOf(request).getUri().toString());
        assertEquals("rules.pdf", shadowOf(request).getTitle().toString());
        // The saved file keeps the last path segment of the URL as its name, as the title does.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/rules.pdf"));
    }
}
