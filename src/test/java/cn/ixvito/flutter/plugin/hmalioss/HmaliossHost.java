package cn.ixvito.flutter.plugin.hmalioss;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.api.ApiClient;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import stubserver.StubServer;

/**
 * The hmalioss plug-in's start (not a test; surefire's default pattern leaves it out): it does the
 * part of Flutter's host, which can't be had here, and no more. It starts the stand-in server,
 * attaches the plug-in with a BinaryMessenger of its own, listens on the event channel, calls
 * initConfig, uploadFile (the file -Dhmalioss.file names, or a small one it writes) and dispose,
 * and prints each reply and event as it comes. HmaliossPluginTest hosts the plug-in through it.
 */
@RunWith(RobolectricTestRunner.class)
public class HmaliossHost {
    static final String METHODS = "cn.ixvito.flutter.plugin/hmalioss", EVENTS = METHODS + "/event", BUCKET = "yyk-video";

    private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new HashMap<>();
    final List<Object> events = new ArrayList<>();
    final List<Object> replies = new ArrayList<>();

    /** The host's side of the channels. */
    private final BinaryMessenger messenger = new BinaryMessenger() {
        public void setMessageHandler(String channel, BinaryMessageHandler handler) { handlers.put(channel, handler); }
        public void send(String channel, Object message) { System.out.println("event: " + message); events.add(message); }
    };

    /** Attaches the plug-in as the engine does and listens on its event channel. */
    void attach() {
        new HmaliossPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        call(EVENTS, "listen", null);
    }

    void call(String channel, String method, Object args) {
        handlers.get(channel).onMessage(new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) { reply(method, result); }
            public void error(String code, String message, Object details) { reply(method, "error " + message); }
            public void notImplemented() { reply(method, "not implemented"); }
        });
    }

    private void reply(String method, Object reply) {
        System.out.println(method + ": " + reply);
        replies.add(reply);
    }

    /** Runs the main thread until the plug-in has answered count calls. */
    void waitForReplies(int count, String what) throws InterruptedException {
        AppDriver.waitUntil(() -> replies.size() >= count, what);
    }

    /** Runs the main thread until the upload has ended: its last event is not a progress one. */
    Object waitForUploadEnd() throws InterruptedException {
        AppDriver.waitUntil(() -> lastType() != null && !"progress".equals(lastType()), "the upload's end");
        return lastType();
    }

    private Object lastType() {
        return events.isEmpty() ? null : ((Map<?, ?>) events.get(events.size() - 1)).get("type");
    }

    /** initConfig's arguments: the stand-in server's store and STS address, and a student's access token from a login there. */
    static Map<String, Object> config(StubServer server) {
        Map<String, Object> config = new HashMap<>();
        config.put("endpoint", server.host());
        config.put("stsServer", server.baseUrl() + "app/sts/policy/get.htm");
        config.put("accessToken", ApiClient.getInstance().getUserService()
                .login("110101200501011234", "Zhang Xiaoming", "13800000001", null).blockingFirst().mAccountInfo.accessToken);
        return config;
    }

    /** uploadFile's arguments: the file to the bucket under objectKey, with a callback that the stand-in server answers. */
    static Map<String, Object> upload(StubServer server, File file, String objectKey) {
        Map<String, Object> upload = new HashMap<>();
        upload.put("rootBucket", BUCKET);
        upload.put("objectKey", objectKey);
        upload.put("uploadFilePath", file.getPath());
        Map<String, String> callback = new HashMap<>(); // any call of the server answers the store's callback
        callback.put("callbackUrl", server.baseUrl() + "app/update/info.htm");
        callback.put("callbackBody", "package_name=cn.ixvito.android.yyk");
        upload.put("callbackParam", callback);
        return upload;
    }

    /** The bytes the stand-in server's store holds under objectKey. */
    static byte[] stored(StubServer server, String objectKey) throws IOException {
        try (InputStream in = new URL(server.host() + "/" + BUCKET + "/" + objectKey).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Before the Application starts: the app's services are made from the server's address then. */
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void run() throws Exception {
        StubServer server = AppDriver.server();
        attach();
        call(METHODS, "initConfig", config(server));
        waitForReplies(2, "initConfig's reply");

        String setting = System.getProperty("hmalioss.file", "");
        File file = setting.isEmpty() ? File.createTempFile("hmalioss", ".txt") : new File(setting);
        if (setting.isEmpty()) {
            Files.write(file.toPath(), "a file to upload".getBytes(StandardCharsets.UTF_8));
        }
        String objectKey = "flutter/" + file.getName();
        call(METHODS, "uploadFile", upload(server, file, objectKey));
        if ("success".equals(waitForUploadEnd())) {
            System.out.println("stored under " + objectKey + ", same bytes as " + file + ": "
                    + Arrays.equals(Files.readAllBytes(file.toPath()), stored(server, objectKey)));
        }
        call(METHODS, "dispose", null);
    }
}
