package cn.ixvito.flutter.plugin.hmalioss;

import android.app.Application;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.ixvito.android.yyk.AppDriver;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 26: a Flutter host configures the plug-in, uploads a file to object storage with STS credentials, and disposes it. */
@RunWith(RobolectricTestRunner.class)
public class HmaliossPluginTest {
    private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new HashMap<>();
    private final List<Object> events = new ArrayList<>();
    private final List<Object> replies = new ArrayList<>();

    /** The host's side of the channels. */
    private final BinaryMessenger messenger = new BinaryMessenger() {
        public void setMessageHandler(String channel, BinaryMessageHandler handler) { handlers.put(channel, handler); }
        public void send(String channel, Object message) { events.add(message); }
    };

    private void call(String channel, String method, Object args) {
        handlers.get(channel).onMessage(new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) { replies.add(result); }
            public void error(String code, String message, Object details) { replies.add("error " + message); }
            public void notImplemented() { replies.add("not implemented"); }
        });
    }

    @Test
    public void initUploadAndDispose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = AppDriver.server();
        String token;
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "app/std/login.htm")
                .post(new FormBody.Builder().add("cert_id", "110101200501011234").add("std_name", "Zhang Xiaoming")
                        .add("std_mobile", "13800000001").build()).build()).execute()) {
            token = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("entity").get("access_token").getAsString();
        }
        new HmaliossPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        String methods = "cn.ixvito.flutter.plugin/hmalioss";
        call(methods + "/event", "listen", null);

        Map<String, Object> config = new HashMap<>();
        config.put("endpoint", server.host());
        config.put("stsServer", server.baseUrl() + "app/sts/policy/get.htm");
        call(methods, "initConfig", config);
        AppDriver.waitUntil(() -> replies.size() == 2, "initConfig's reply");
        assertEquals("error accessToken is empty", replies.get(1));
        config.put("accessToken", token);
        call(methods, "initConfig", config);
        AppDriver.waitUntil(() -> replies.size() == 3, "initConfig's reply");
        assertEquals(true, replies.get(2));

        File file = File.createTempFile("score", ".pdf");
        byte[] bytes = "a score to upload".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        Map<String, Object> upload = new HashMap<>();
        upload.put("rootBucket", "yyk-video");
        upload.put("objectKey", "flutter/score.pdf");
        upload.put("uploadFilePath", file.getPath());
        Map<String, String> callback = new HashMap<>(); // any call of the server answers the store's callback
        callback.put("callbackUrl", server.baseUrl() + "app/update/info.htm");
        callback.put("callbackBody", "package_name=cn.ixvito.android.yyk");
        upload.put("callbackParam", callback);
        call(methods, "uploadFile", upload);
        AppDriver.waitUntil(() -> !events.isEmpty() && !"progress".equals(((Map<?, ?>) events.get(events.size() - 1)).get("type")), "the upload's end");
        assertEquals(events.toString(), "success", ((Map<?, ?>) events.get(events.size() - 1)).get("type"));
        try (InputStream in = new URL(server.host() + "/yyk-video/flutter/score.pdf").openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        call(methods, "dispose", null);
        assertEquals(true, replies.get(replies.size() - 1));
    }
}
