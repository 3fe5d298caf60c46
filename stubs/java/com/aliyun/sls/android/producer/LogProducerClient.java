/*
 * Stand-in for the Aliyun log producer's client: addLog queues a log, one background thread posts
 * it as JSON {"topic", "logs": [{…}]} to <endpoint>/log/<project>/<logstore> (the stand-in
 * server in stubs/server keeps it) and reports each send to the callback.
 */
package com.aliyun.sls.android.producer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogProducerClient {
    private final LogProducerConfig config;
    private final LogProducerCallback callback;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("no config");
        }
        this.config = config;
        this.callback = callback;
    }

    /**
     * The flush argument is ignored here, and each log is posted alone right away; the Aliyun
     * producer batches logs according to the config's packet settings.
     */
    public LogProducerResult addLog(Log log, int flush) {
        if (log == null) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        final String body;
        try {
            body = new JSONObject().put("topic", config.topic)
                    .put("logs", new JSONArray().put(new JSONObject(log.contents))).toString();
        } catch (Exception e) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        sender.execute(() -> send(body));
        return LogProducerResult.LOG_PRODUCER_OK;
    }

    /** Stops the send thread once the queued logs are sent. */
    public void destroyLogProducer() {
        sender.shutdown();
    }

    private void send(String body) {
        LogProducerResult result = LogProducerResult.LOG_PRODUCER_SEND_NETWORK_ERROR;
        String error = null;
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(config.endpoint + "/log/"
                    + config.project + "/" + config.logstore).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // Only the token goes with the request, unsigned; the Aliyun producer signs each
            // request with the access key pair.
            c.setRequestProperty("x-acs-security-token", String.valueOf(config.securityToken));
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            if (c.getResponseCode() == 200) {
                result = LogProducerResult.LOG_PRODUCER_OK;
            } else {
                error = "HTTP " + c.getResponseCode();
            }
            c.disconnect();
        } catch (Exception e) {
            error = e.toString();
        }
        if (callback != null) {
            callback.onCall(result.ordinal(), error, body, bytes.length, bytes.length);
        }
    }
}
