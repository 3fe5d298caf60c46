/*
 * Hosts the plug-in through HmaliossHost and checks its answers on the method channel. initConfig
 * without an access token is refused, and with one it succeeds. An uploaded file's bytes must
 * match what the server's store holds, and dispose answers true. The other tests cover uploadFile
 * before initConfig, and the upload of a missing file, which ends in an error event.
 */
package cn.ixvito.flutter.plugin.hmalioss;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import cn.ixvito.android.yyk.AppDriver;
import stubserver.StubServer;

import static cn.ixvito.flutter.plugin.hmalioss.HmaliossHost.METHODS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** A Flutter host configures the plug-in, uploads a file to object storage with STS credentials, and disposes it. */
@RunWith(RobolectricTestRunner.class)
public class HmaliossPluginTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void initUploadAndDispose() throws Exception {
        StubServer server = AppDriver.server();
        HmaliossHost host = new HmaliossHost();
        // attach's listen call on the event channel gives the first reply, so each method's
        // replies are counted from index 1.
        host.attach();

        Map<String, Object> config = HmaliossHost.config(server);
        // The token from the same login is taken out and put back, so only its absence differs
        // between the two initConfig calls.
        Object token = config.remove("accessToken");
        host.call(METHODS, "initConfig", config);
        host.waitForReplies(2, "initConfig's reply");
        assertEquals("error accessToken is empty", host.replies.get(1));
        config.put("accessToken", token);
        host.call(METHODS, "initConfig", config);
        // The third reply belongs to the second initConfig, the one with the token.
        host.waitForReplies(3, "initConfig's reply");
        assertEquals(true, host.replies.get(2));

        File file = File.createTempFile("score", ".pdf");
        byte[] bytes = "a score to upload".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        host.call(METHODS, "uploadFile", HmaliossHost.upload(server, file, "flutter/score.pdf"));
        // The event list serves as the failure message, so an upload that ends otherwise shows its
        // whole trail of events.
        assertEquals(host.events.toString(), "success", host.waitForUploadEnd());
        assertArrayEquals(bytes, HmaliossHost.stored(server, "flutter/score.pdf"));

        host.call(METHODS, "dispose", null);
        // The last reply is read right after the call with no wait.
        assertEquals(true, host.replies.get(host.replies.size() - 1));
    }

    @Test
    public void uploadBeforeInitConfigIsAnsweredWithAnError() throws Exception {
        HmaliossHost host = new HmaliossHost();
        host.attach();
        host.call(METHODS, "uploadFile", HmaliossHost.upload(AppDriver.server(), File.createTempFile("score", ".pdf"), "flutter/score.pdf"));
        host.waitForReplies(2, "uploadFile's reply");
        // Without initConfig the plug-in has no client to upload with, so it answers the call
        // itself with an error.
        assertEquals("error mOSSClient is empty", host.replies.get(1));
    }

    @Test
    public void uploadOfAMissingFileEndsWithAnErrorEvent() throws Exception {
        StubServer server = AppDriver.server();
        HmaliossHost host = new HmaliossHost();
        host.attach();
        host.call(METHODS, "initConfig", HmaliossHost.config(server));
        host.waitForReplies(2, "initConfig's reply");
        // The file is never created, so the failure comes as the upload's final event rather than
        // as a method reply.
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-score.pdf");
        host.call(METHODS, "uploadFile", HmaliossHost.upload(server, missing, "flutter/none.pdf"));
        assertEquals(host.events.toString(), "error", host.waitForUploadEnd());
    }
}
