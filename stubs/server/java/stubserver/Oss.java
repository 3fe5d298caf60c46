/*
 * Part of the stand-in server (see StubServer): the object store the app's OSS SDK uploads to, and the
 * log intake the log producer replacement sends to. Objects are PUT path-style as /<bucket>/<key>, signed
 * with STS credentials this server issued; a PUT carrying x-oss-callback gets its callback performed
 * as the real store does, and the callback's reply is the PUT's body.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Oss {
    private final StubServer server;
    private final Map<String, JsonObject> credentials = new HashMap<>(); // accessKeyId -> credentials issued
    private final Map<String, List<JsonObject>> logs = new HashMap<>();  // "project/logstore" -> logs

    Oss(StubServer server) {
        this.server = server;
    }

    /** New temporary credentials, valid for an hour. */
    synchronized JsonObject issue(long std) {
        // Each set of credentials lasts one hour here; Alibaba Cloud STS takes the duration from
        // the AssumeRole request.
        JsonObject c = server.obj("accessKeyId", "STS." + server.randomHex(8), "accessKeySecret", server.randomHex(16),
                "securityToken", server.randomHex(24),
                "expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        credentials.put(c.get("accessKeyId").getAsString(), c);
        return c;
    }

    private Path file(String bucket, String key) {
        return server.workDir.resolve("oss").resolve(bucket).resolve(key);
    }

    /** A stored object's bytes, or null. */
    synchronized byte[] read(String bucket, String key) {
        try {
            Path f = file(bucket, key);
            return key.contains("..") || !Files.isRegularFile(f) ? null : Files.readAllBytes(f);
        } catch (IOException e) {
            return null;
        }
    }

    void object(HttpExchange ex, String path) throws IOException {
        String[] bk = path.substring(1).split("/", 2);
        if (bk.length < 2 || bk[1].isEmpty() || bk[1].contains("..")) {
            error(ex, 400, "InvalidObjectName", "expected /<bucket>/<key>");
            return;
        }
        if (!bk[0].equals(StubServer.BUCKET)) {
            error(ex, 404, "NoSuchBucket", "no bucket " + bk[0]);
        } else if (ex.getRequestMethod().equals("GET")) { // objects are public-read
            byte[] b = read(bk[0], bk[1]);
            if (b == null) error(ex, 404, "NoSuchKey", "no object " + bk[1]);
            else StubServer.send(ex, 200, "application/octet-stream", b);
        } else if (ex.getRequestMethod().equals("PUT")) {
            put(ex, bk[0], bk[1]);
        } else {
            error(ex, 405, "MethodNotAllowed", ex.getRequestMethod());
        }
    }

    private void put(HttpExchange ex, String bucket, String key) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String denied = checkSignature(ex, bucket, key);
        if (denied != null) {
            error(ex, 403, denied.substring(0, denied.indexOf(':')), denied.substring(denied.indexOf(':') + 1));
            return;
        }
        byte[] md5 = StubServer.md5(body);
        String contentMd5 = ex.getRequestHeaders().getFirst("Content-MD5");
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            error(ex, 400, "BadDigest", "Content-MD5 does not match the body");
            return;
        }
        String mime = ex.getRequestHeaders().getFirst("Content-Type");
        mime = mime == null ? "application/octet-stream" : mime;
        String etag = StubServer.hex(md5).toUpperCase();
        JsonObject callback = null;
        String callbackBody = null;
        try {
            callback = base64Json(ex.getRequestHeaders().getFirst("x-oss-callback"));
            JsonObject vars = base64Json(ex.getRequestHeaders().getFirst("x-oss-callback-var"));
            if (callback != null) callbackBody = substitute(callback, vars == null ? new JsonObject() : vars, bucket, key, etag, mime, body.length);
            String host = callback == null ? "127.0.0.1" : new URL(callback.get("callbackUrl").getAsString()).getHost();
            if (!host.equals("127.0.0.1") && !host.equals("localhost")) throw new IllegalArgumentException("callbackUrl must be local");
        } catch (RuntimeException | IOException e) {
            error(ex, 400, "InvalidArgument", "Invalid callback configuration: " + e.getMessage());
            return;
        }
        synchronized (this) {
            StubServer.save(file(bucket, key), body);
        }
        ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        ex.getResponseHeaders().set("x-oss-request-id", server.randomHex(12).toUpperCase());
        ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
        ex.getResponseHeaders().set("Content-MD5", Base64.getEncoder().encodeToString(md5));
        if (callback == null) {
            StubServer.send(ex, 200, null, new byte[0]);
            return;
        }
        String url = callback.get("callbackUrl").getAsString();
        String type = callback.has("callbackBodyType") ? callback.get("callbackBodyType").getAsString() : "application/x-www-form-urlencoded";
        int status;
        byte[] reply;
        try {
            // The authorization and x-oss-pub-key-url headers are not sent either; OSS adds them
            // so the callback server can verify the request.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); // callbackHost is not sent: Host is fixed
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(callbackBody.getBytes(StandardCharsets.UTF_8));
            }
            status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                reply = in == null ? new byte[0] : in.readAllBytes();
            }
        } catch (IOException e) {
            status = -1;
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (status == 200) {
            StubServer.send(ex, 200, "application/json", reply);
        } else { // what the real store does when the callback fails: the object stays, the client is told
            error(ex, 203, "CallbackFailed", "Error status : " + status + ". "
                    + new String(reply, StandardCharsets.UTF_8));
        }
    }

    private static JsonObject base64Json(String header) {
        if (header == null || header.isEmpty()) return null;
        return JsonParser.parseString(new String(Base64.getDecoder().decode(header.trim()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** callbackBody with ${bucket}, ${object}, ${etag}, ${size}, ${mimeType} and ${x:...} filled in as the body type wants. */
    private static String substitute(JsonObject callback, JsonObject vars, String bucket, String key, String etag, String mime, long size) {
        boolean json = callback.has("callbackBodyType") && callback.get("callbackBodyType").getAsString().toLowerCase().contains("json");
        Map<String, String> values = new HashMap<>();
        values.put("bucket", bucket);
        values.put("object", key);
        values.put("etag", etag);
        values.put("mimeType", mime);
        for (Map.Entry<String, JsonElement> e : vars.entrySet()) values.put(e.getKey(), e.getValue().getAsString());
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(callback.get("callbackBody").getAsString());
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1), v;
            if (name.equals("size")) v = String.valueOf(size);
            else if (!values.containsKey(name)) v = m.group();
            else if (json) v = new JsonPrimitive(values.get(name)).toString();
            else v = URLEncoder.encode(values.get(name), StandardCharsets.UTF_8);
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        m.appendTail(out);
        if (json) JsonParser.parseString(out.toString()).getAsJsonObject(); // must be a JSON object
        return out.toString();
    }

    private synchronized boolean tokenIssued(String token) {
        return credentials.values().stream().anyMatch(c -> c.get("securityToken").getAsString().equals(token)
                && Instant.parse(c.get("expiration").getAsString()).isAfter(Instant.now()));
    }

    /** Checks "Authorization: OSS id:signature" (HMAC-SHA1, as the SDK signs) against credentials issued here. */
    private synchronized String checkSignature(HttpExchange ex, String bucket, String key) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || !auth.contains(":")) return "AccessDenied:no OSS Authorization header";
        String id = auth.substring(4, auth.lastIndexOf(':')), sig = auth.substring(auth.lastIndexOf(':') + 1);
        JsonObject c = credentials.get(id);
        if (c == null) return "InvalidAccessKeyId:unknown access key id " + id;
        if (Instant.parse(c.get("expiration").getAsString()).isBefore(Instant.now())) return "SecurityTokenExpired:credentials expired";
        if (!c.get("securityToken").getAsString().equals(ex.getRequestHeaders().getFirst("x-oss-security-token")))
            return "InvalidAccessKeyId:x-oss-security-token does not match";
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        ex.getRequestHeaders().forEach((k, v) -> {
            if (k.toLowerCase().startsWith("x-oss-")) ossHeaders.put(k.toLowerCase(), v.get(0).trim());
        });
        // Date is only signed and never compared with the clock; OSS rejects requests more than 15
        // minutes off with RequestTimeTooSkewed.
        StringBuilder toSign = new StringBuilder(ex.getRequestMethod()).append('\n');
        for (String h : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            toSign.append(v == null ? "" : v.trim()).append('\n');
        }
        ossHeaders.forEach((k, v) -> toSign.append(k).append(':').append(v).append('\n'));
        // The signed resource is only /bucket/key; OSS also signs query sub-resources such as acl
        // or uploadId.
        toSign.append('/').append(bucket).append('/').append(key);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(c.get("accessKeySecret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
            return expected.equals(sig) ? null : "SignatureDoesNotMatch:string to sign was " + toSign.toString().replace("\n", "\\n");
        } catch (Exception e) {
            return "AccessDenied:" + e;
        }
    }

    /** CRC-64/ECMA-182 as the store reports it in x-oss-hash-crc64ecma (reflected, all-ones start and end). */
    static long crc64(byte[] data) {
        long crc = ~0L;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
        }
        return ~crc;
    }

    private void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String id = server.randomHex(12).toUpperCase();
        ex.getResponseHeaders().set("x-oss-request-id", id);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + escape(message)
                + "</Message><RequestId>" + id + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        StubServer.send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** POST /log/<project>/<logstore> {"topic", "logs": [{...}]} (header x-acs-security-token: an issued
     *  securityToken) stores the logs, each with its "__topic__"; GET gives them back as {"logs": [...]}. */
    void log(HttpExchange ex, String path) throws IOException {
        String[] seg = path.split("/");
        if (seg.length != 4) {
            server.sendJson(ex, 404, StubServer.err(404, "expected /log/<project>/<logstore>"));
            return;
        }
        String store = seg[2] + "/" + seg[3];
        if (ex.getRequestMethod().equals("GET")) {
            JsonArray arr = new JsonArray();
            synchronized (this) {
                logs.getOrDefault(store, new ArrayList<>()).forEach(arr::add);
            }
            server.sendJson(ex, 200, server.obj("logs", arr));
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            server.sendJson(ex, 405, StubServer.err(405, "GET or POST"));
            return;
        }
        // Only the security token is checked here; Log Service also requires an Authorization
        // header signed with the access key secret.
        if (!tokenIssued(ex.getRequestHeaders().getFirst("x-acs-security-token"))) {
            server.sendJson(ex, 401, StubServer.err(401, "x-acs-security-token is not a security token issued here"));
            return;
        }
        List<JsonObject> got = new ArrayList<>();
        try {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String topic = body.has("topic") && !body.get("topic").isJsonNull() ? body.get("topic").getAsString() : "";
            for (JsonElement e : body.getAsJsonArray("logs")) {
                JsonObject log = new JsonObject();
                e.getAsJsonObject().entrySet().forEach(kv -> log.addProperty(kv.getKey(), kv.getValue().isJsonNull() ? null : kv.getValue().getAsString()));
                log.addProperty("__topic__", topic);
                got.add(log);
            }
        } catch (RuntimeException e) {
            server.sendJson(ex, 400, StubServer.err(400, "expected {\"topic\": ..., \"logs\": [{...}]}: " + e.getMessage()));
            return;
        }
        synchronized (this) {
            logs.computeIfAbsent(store, k -> new ArrayList<>()).addAll(got);
        }
        server.sendJson(ex, 200, StubServer.ok("count", got.size()));
    }
}
