/*
 * A stand-in for the app's server (ApiConfig.baseUrl, a placeholder host), for local runs and tests.
 * It serves every call of api/UserService and api/ExamService under /ump/, plus the object-storage PUT
 * with its upload callback, the STS policies and the log intake (those two in Oss.java). Students,
 * schools, enrolments, exam groups, nodes, notices and the upgrade info come from stubs/server/data.json
 * (or the file named by -Dstubserver.data); logins, records, snapshots, signatures and cache entries are
 * kept in memory, uploaded files in a temporary work directory. Listens on 127.0.0.1 only.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    /** The app's own placeholder secrets (AesUtil key, LoginPresenter SMS secret). */
    static final String AES_KEY = "AES_KEY_PLACEHOLDER", SMS_SECRET = "SMS_SECRET_PLACEHOLDER";
    static final String BUCKET = "yyk-video", LOG_PROJECT = "yyk-app", LOG_STORE = "app-log";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Set<String> EXAM_CALLS = Set.of("app/cache/set.htm", "app/exam/stat.htm", "app/std/enrol.htm",
            "app/common/info.htm", "app/std/aspect/detail.htm", "app/exam/formal.htm", "app/exam/video/record.htm",
            "app/exam/video/record/list.htm", "app/exam/video/record/detail.htm", "app/exam/video/snap/upload.htm",
            "app/exam/sign/save.htm", "app/sts/policy/get.htm", "app/log/sts/policy/get.htm");
    static final long TOKEN_SECS = 7 * 24 * 3600, SMS_SECS = 300;

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();
    final Path workDir;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Oss oss;
    private final JsonObject data;

    private final Map<String, JsonObject> sessions = new HashMap<>();   // access_token -> {std_id, school_id, expires}
    private final Map<String, String[]> smsCodes = new HashMap<>();     // phone -> {code, expiry millis}
    private final Map<String, String[]> cache = new HashMap<>();        // key -> {value, expiry millis}
    private final Map<Long, Integer> loginTimes = new HashMap<>();
    private final List<JsonObject> records = new ArrayList<>();
    private final List<JsonObject> snapshots = new ArrayList<>();
    private final Set<String> signs = new HashSet<>();                  // "std_id/school_id"
    private long nextRecordId = 1;
    private final Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet(); // calls answering 503

    /** Thrown by the calls for an error reply. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private StubServer(int port) throws IOException {
        Path file = Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"));
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8); // ${host} is filled in below
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        data = JsonParser.parseString(text.replace("${host}", host())).getAsJsonObject();
        workDir = Files.createTempDirectory("stubserver");
        oss = new Oss(this);
        http.createContext("/", this::handle);
        http.setExecutor(pool); // several threads: a PUT calls back into this server while it waits
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public String host() { return "http://127.0.0.1:" + port(); }
    public String baseUrl() { return host() + "/ump/"; }

    /** Stops listening and deletes the uploaded files. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (java.util.stream.Stream<Path> files = Files.walk(workDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            System.err.println("StubServer: could not delete " + workDir + ": " + e);
        }
    }

    /** For tests: the call (e.g. "app/exam/video/record.htm") answers HTTP 503 until up(call). */
    public void down(String call) { down.add(call); }
    public void up(String call) { down.remove(call); }

    /** The last SMS code made for a phone (what the log line shows), for tests; null if none. */
    public synchronized String smsCode(String phone) {
        String[] c = smsCodes.get(phone);
        return c == null ? null : c[0];
    }

    /** Revokes every access token given so far (as the server does when it ends sessions), for tests. */
    public synchronized void revokeTokens() {
        sessions.clear();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("yyk.port", 0));
        System.out.println("StubServer listening on " + s.baseUrl());
        System.out.println("StubServer keeps uploaded files in " + s.workDir);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/ump/res/") && path.matches(".*\\.(png|jpe?g)")) send(ex, 200, "image/png", image()); // icons
            else if (path.startsWith("/ump/res/")) send(ex, 200, null, ("stand-in file " + path).getBytes(StandardCharsets.UTF_8)); // help, exam media
            else if (path.startsWith("/ump/")) api(ex, path.substring(5));
            else if (path.startsWith("/log/")) oss.log(ex, path);
            else oss.object(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** A plain 64×64 image in one solid colour, as PNG. */
    static byte[] image() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x3F7FBF);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json;charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Splits a multipart/form-data body at the boundary: name -> {filename or null, bytes}. */
    static Map<String, Object[]> multipart(byte[] body, String boundary) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing boundary
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            int end = next - 2; // the CRLF before the next boundary
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            if (name != null) parts.put(name, new Object[]{filename, content});
            at = next;
        }
        return parts;
    }

    private static String headerParam(String head, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void api(HttpExchange ex, String path) throws IOException {
        if (down.contains(path)) {
            send(ex, 503, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type"), type = ct == null ? "" : ct.toLowerCase();
        Map<String, Object[]> files = new HashMap<>();
        if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String b = ct.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
            for (Map.Entry<String, Object[]> e : multipart(body, b).entrySet()) {
                if (e.getValue()[0] == null) p.put(e.getKey(), new String((byte[]) e.getValue()[1], StandardCharsets.UTF_8));
                else files.put(e.getKey(), e.getValue());
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        } else if (type.startsWith("application/json") && path.equals("app/oss/callback.htm")) {
            JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                    .forEach(e -> p.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
        }
        JsonObject reply;
        try {
            reply = call(path, p, files);
        } catch (Fail f) {
            reply = err(f.code, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = err(500, "server error: " + e);
        }
        int code = reply.get("errorCode").getAsInt();
        // a failed upload callback answers 400, so the object store reports CallbackFailed to the uploader
        sendJson(ex, code == 404 ? 404 : code != 0 && path.equals("app/oss/callback.htm") ? 400 : 200, reply);
    }

    static JsonObject ok(String key, Object payload) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("errorCode", 0);
        r.addProperty("errorMsg", "");
        if (payload instanceof JsonElement) r.add(key, (JsonElement) payload);
        else if (payload instanceof Number) r.addProperty(key, (Number) payload);
        else if (payload != null) r.addProperty(key, payload.toString());
        return r;
    }

    static JsonObject err(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("errorCode", code);
        r.addProperty("errorMsg", msg);
        return r;
    }

    // ---- the calls ----

    private synchronized JsonObject call(String path, Map<String, String> p, Map<String, Object[]> files) {
        switch (path) {
            case "app/std/login.htm":
                return login(need(p, "cert_id"), need(p, "std_name"), need(p, "std_mobile"), p.get("school_code"), null);
            case "app/std/sms/get.htm": return smsGet(need(p, "phone"), need(p, "request_key"));
            case "app/std/sms/login/v2.htm":
                return login(need(p, "cert_id"), need(p, "std_name"), need(p, "phone"), null, need(p, "code"));
            case "app/std/scan/decrypt.htm": return scanDecrypt(need(p, "encrypt_json"));
            case "app/cache/get.htm": return cacheGet(need(p, "key"));
            case "app/update/info.htm": return updateInfo(p.get("package_name"));
            case "app/oss/callback.htm": return uploadCallback(p);
            default: break;
        }
        if (!EXAM_CALLS.contains(path)) return err(404, "no such call: " + path);
        JsonObject s = p.get("access_token") == null ? null : sessions.get(p.get("access_token"));
        if (s == null) return err(30008, "access_token missing or unknown");
        if (s.get("expires").getAsLong() < System.currentTimeMillis()) {
            sessions.remove(p.get("access_token"));
            return err(30001, "access_token expired");
        }
        long std = s.get("std_id").getAsLong();
        JsonObject r;
        switch (path) {
            case "app/cache/set.htm": r = cacheSet(need(p, "key"), need(p, "value"), p.get("duration")); break;
            case "app/exam/stat.htm": r = stat(std, p.get("school_code")); break;
            case "app/std/enrol.htm": r = enrol(std, p.get("school_code")); break;
            case "app/common/info.htm": r = commonInfo(std, s, p.get("school_code")); break;
            case "app/std/aspect/detail.htm": r = aspectDetail(std, num(p, "aspect_id")); break;
            case "app/exam/formal.htm": r = formal(std, num(p, "ly_group_id"), p.get("school_id"), need(p, "exam_type")); break;
            case "app/exam/video/record.htm": r = saveRecord(std, p); break;
            case "app/exam/video/record/list.htm": r = recordList(std, num(p, "ly_group_id"), need(p, "exam_type")); break;
            case "app/exam/video/record/detail.htm": r = recordDetail(std, num(p, "record_id")); break;
            case "app/exam/video/snap/upload.htm": r = snapshot(std, p, files.get("file")); break;
            case "app/exam/sign/save.htm": r = saveSign(std, num(p, "school_id"), need(p, "data_url")); break;
            case "app/sts/policy/get.htm": r = ok("entity", policy(std, false)); break;
            case "app/log/sts/policy/get.htm": r = ok("entity", policy(std, true)); break;
            default: throw new IllegalStateException(path);
        }
        r.addProperty("login", true);
        return r;
    }

    private JsonObject login(String cert, String name, String mobile, String schoolCode, String smsCode) {
        if (smsCode != null) {
            String[] c = smsCodes.get(mobile.trim());
            if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis() || !c[0].equals(smsCode.trim()))
                throw new Fail(20005, "wrong or expired SMS code");
            smsCodes.remove(mobile.trim());
        }
        JsonObject st = list("students").stream().filter(x -> str(x, "cert_id").equalsIgnoreCase(cert.trim())
                && str(x, "std_name").equals(name.trim()) && str(x, "std_mobile").equals(mobile.trim())).findFirst()
                .orElseThrow(() -> new Fail(20001, "no student with this ID number, name and mobile"));
        long std = lng(st, "std_id");
        List<JsonObject> schools = stdSchools(std);
        JsonObject school = schools.isEmpty() ? null : schools.get(0);
        if (schoolCode != null && !schoolCode.trim().isEmpty()) {
            school = schools.stream().filter(x -> str(x, "school_code").equalsIgnoreCase(schoolCode.trim())).findFirst()
                    .orElseThrow(() -> new Fail(20002, "the student is not enrolled at school " + schoolCode));
        }
        String token = randomHex(16);
        long now = System.currentTimeMillis(), expires = now + TOKEN_SECS * 1000;
        sessions.put(token, obj("std_id", std, "school_id", school == null ? null : lng(school, "school_id"), "expires", expires));
        loginTimes.merge(std, 1, Integer::sum);
        JsonObject ossInfo = obj("AccessId", "stub-oss-access-id", "AccessKey", "stub-oss-access-key", "Endpoint", host(),
                "RootBucket", BUCKET, "callbackUrl", baseUrl() + "app/oss/callback.htm", "callbackHost", "127.0.0.1:" + port(),
                "stsServer", baseUrl() + "app/sts/policy/get.htm");
        JsonObject a = pick(st, "std_id", "cert_id", "std_name", "std_mobile");
        a.addProperty("access_token", token);
        a.addProperty("expire_time", TIME.format(LocalDateTime.now().plusSeconds(TOKEN_SECS)));
        a.addProperty("login_times", loginTimes.get(std));
        a.addProperty("mills", now);
        a.addProperty("oss_encrypt_json", aes(gson.toJson(ossInfo), true));
        if (school != null) pick(school, "large_school_icon", "school_code", "school_name").entrySet().forEach(e -> a.add(e.getKey(), e.getValue()));
        return ok("entity", a);
    }

    private JsonObject smsGet(String phone, String key) {
        if (!key.equals(hex(md5(SMS_SECRET.getBytes(StandardCharsets.UTF_8))).toUpperCase()))
            throw new Fail(20003, "bad request_key");
        if (list("students").stream().noneMatch(x -> str(x, "std_mobile").equals(phone.trim())))
            throw new Fail(20004, "mobile " + phone + " is not registered");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone.trim(), new String[]{code, String.valueOf(System.currentTimeMillis() + SMS_SECS * 1000)});
        System.out.println("StubServer SMS to " + phone.trim() + ": your code is " + code);
        return ok(null, null);
    }

    private JsonObject scanDecrypt(String encrypted) {
        String plain = aes(encrypted.trim(), false);
        JsonObject o;
        try {
            o = plain == null ? null : JsonParser.parseString(plain).getAsJsonObject();
        } catch (RuntimeException e) {
            o = null;
        }
        if (o == null || !o.has("cert_id") || !o.has("std_name")) throw new Fail(20006, "not an admission QR code");
        return ok("entity", new JsonPrimitive(plain));
    }

    private JsonObject cacheGet(String key) {
        String[] c = cache.get(key);
        long left = c == null ? 0 : Long.parseLong(c[1]) - System.currentTimeMillis();
        if (left <= 0) {
            cache.remove(key);
            return ok(null, null);
        }
        return ok("map", obj("remain", (left + 999) / 1000, "value", c[0]));
    }

    private JsonObject cacheSet(String key, String value, String duration) {
        long secs = duration == null ? 300 : parseNum("duration", duration);
        if (secs <= 0) throw new Fail(10002, "duration must be positive");
        cache.put(key, new String[]{value, String.valueOf(System.currentTimeMillis() + secs * 1000)});
        return ok(null, null);
    }

    private JsonObject updateInfo(String pkg) {
        JsonObject u = data.getAsJsonObject("upgrade");
        return ok("entity", u != null && pkg != null && pkg.equals(str(u, "package_name")) ? u : null);
    }

    private JsonObject stat(long std, String code) {
        int aspects = 0, complete = 0;
        JsonArray arr = new JsonArray();
        for (JsonObject school : schoolsFor(std, code)) {
            long sid = lng(school, "school_id");
            List<JsonObject> groups = stdGroups(std).stream().filter(g -> lng(g, "school_id") == sid)
                    .map(g -> groupView(g, std, "formal")).collect(Collectors.toList());
            for (JsonObject a : stdAspects(std)) {
                if (lng(a, "school_id") != sid) continue;
                aspects++;
                List<JsonObject> ag = groups.stream().filter(g -> lng(g, "aspect_id") == lng(a, "aspect_id")).collect(Collectors.toList());
                if (!ag.isEmpty() && ag.stream().allMatch(g -> g.get("is_finish_exam").getAsBoolean())) complete++;
            }
            JsonObject v = pick(school, "school_id", "school_name", "small_school_icon", "config", "need_relate_record", "agent");
            v.addProperty("is_sign", signs.contains(std + "/" + sid));
            v.add("group_arr", gson.toJsonTree(groups));
            arr.add(v);
        }
        JsonObject st = obj("school_num", arr.size(), "aspect_num", aspects, "complete_num", complete);
        return ok("map", obj("enrolStat", st, "schoolArr", arr));
    }

    private JsonObject enrol(long std, String code) {
        JsonArray arr = new JsonArray();
        for (JsonObject school : schoolsFor(std, code)) {
            JsonArray enrols = new JsonArray();
            for (JsonObject e : list("enrolments")) {
                JsonObject a = byId("aspects", "aspect_id", lng(e, "aspect_id"));
                if (lng(e, "std_id") != std || a == null || lng(a, "school_id") != lng(school, "school_id")) continue;
                JsonObject v = pick(a, "school_id", "aspect_id", "aspect_name", "agent_id", "agent_name", "category_id", "category_name");
                pick(e, "enrol_id", "enrol_time", "std_batch").entrySet().forEach(kv -> v.add(kv.getKey(), kv.getValue()));
                v.add("school_name", school.get("school_name"));
                enrols.add(v);
            }
            JsonObject v = pick(school, "school_name", "small_school_icon");
            v.add("enrol_arr", enrols);
            arr.add(v);
        }
        return ok("array", arr);
    }

    /** school_code names a school, or (as ExamStatPresenter sends) is the token or empty: then the login school. */
    private JsonObject commonInfo(long std, JsonObject session, String code) {
        JsonObject school = code == null ? null : list("schools").stream()
                .filter(x -> str(x, "school_code").equalsIgnoreCase(code.trim())).findFirst().orElse(null);
        if (school == null && !session.get("school_id").isJsonNull())
            school = byId("schools", "school_id", session.get("school_id").getAsLong());
        if (school == null) throw new Fail(40001, "no school for this student");
        long sid = lng(school, "school_id");
        return ok("entity", obj("problem", notice(sid, "problem"), "problemUrl", notice(sid, "problemUrl"),
                "commitment", notice(sid, "commitment")));
    }

    private JsonObject aspectDetail(long std, long aspectId) {
        JsonObject a = stdAspects(std).stream().filter(x -> lng(x, "aspect_id") == aspectId).findFirst()
                .orElseThrow(() -> new Fail(40001, "not enrolled in aspect " + aspectId));
        JsonArray items = new JsonArray();
        a.getAsJsonArray("subjects").forEach(sub -> items.add(pick(sub.getAsJsonObject(), "subject_name", "item_desc")));
        return ok("map", obj("aspect", pick(a, "enrol_start_time", "enrol_end_time"),
                "examTime", pick(a, "exam_start_time", "exam_end_time"), "itemArr", items));
    }

    private JsonObject formal(long std, long groupId, String schoolId, String examType) {
        JsonObject g = stdGroup(std, groupId);
        if (schoolId != null && !schoolId.isEmpty() && parseNum("school_id", schoolId) != lng(g, "school_id"))
            throw new Fail(40002, "group " + groupId + " is not at school " + schoolId);
        examType(examType);
        long sid = lng(g, "school_id");
        JsonObject m = new JsonObject();
        m.add("group", groupView(g, std, examType));
        m.add("notice", notice(sid, "notice"));
        m.add("uploadRemark", notice(sid, "uploadRemark"));
        m.add("subjectArr", byId("aspects", "aspect_id", lng(g, "aspect_id")).get("subjects"));
        JsonArray nodes = new JsonArray();
        list("nodes").stream().filter(n -> lng(n, "ly_group_id") == groupId)
                .sorted((x, y) -> Long.compare(lng(x, "node_seq"), lng(y, "node_seq"))).forEach(nodes::add);
        m.add("nodeArr", nodes);
        m.add("config", byId("schools", "school_id", sid).get("config"));
        return ok("map", m);
    }

    /** Creates a record (no record_id) or updates the student's record with the fields sent. */
    private JsonObject saveRecord(long std, Map<String, String> p) {
        long groupId = num(p, "ly_group_id");
        JsonObject g = stdGroup(std, groupId);
        JsonObject r;
        if (p.get("record_id") == null) {
            Long parent = p.get("parent_record_id") == null ? null : num(p, "parent_record_id");
            String type = recordType(need(p, "record_type"), parent != null);
            if (parent != null && lng(record(std, parent), "ly_group_id") != groupId)
                throw new Fail(40004, "parent record " + parent + " is of another group");
            if (parent == null && type.equals("formal") && groupView(g, std, "formal").get("remain_times").getAsInt() <= 0)
                throw new Fail(40003, "no formal attempts left for group " + groupId);
            JsonObject school = byId("schools", "school_id", lng(g, "school_id"));
            r = obj("record_id", nextRecordId++, "std_id", std, "ly_group_id", groupId, "record_time", TIME.format(LocalDateTime.now()),
                    "record_type", type, "parent_record_id", parent, "upload_flag", 0,
                    "relate_flag", parent == null && "Active".equals(str(school, "need_relate_record")) ? 1 : 0,
                    "video_dir", "video/" + std + "/" + groupId);
            records.add(r);
        } else {
            r = record(std, num(p, "record_id"));
            if (lng(r, "ly_group_id") != groupId) throw new Fail(40004, "record is of another group");
            if (p.get("record_type") != null) recordType(p.get("record_type"), !r.get("parent_record_id").isJsonNull());
        }
        String[][] fields = {{"video_file_md5", "video_file_md5"}, {"p_md5", "photo_md5"}, {"record_type", "record_type"},
                {"video_file_size", "#video_file_size"}, {"video_file_times", "#video_file_times"},
                {"skip_face_secs", "#skip_face_secs"}, {"skip_prepare_secs", "#skip_prepare_secs"},
                {"upload_flag", "#upload_flag"}, {"parent_record_id", "#parent_record_id"}};
        for (String[] f : fields) {
            String v = p.get(f[0]);
            if (v == null) continue;
            if (f[1].startsWith("#")) r.addProperty(f[1].substring(1), parseNum(f[0], v));
            else r.addProperty(f[1], v);
        }
        return ok("entity", r.get("record_id"));
    }

    private JsonObject recordList(long std, long groupId, String examType) {
        stdGroup(std, groupId);
        JsonArray arr = new JsonArray();
        records.stream().filter(r -> lng(r, "std_id") == std && lng(r, "ly_group_id") == groupId
                        && examType.equals(str(r, "record_type")) && r.get("parent_record_id").isJsonNull())
                .sorted((x, y) -> Long.compare(lng(y, "record_id"), lng(x, "record_id"))).forEach(arr::add);
        return ok("array", arr);
    }

    /** The record and its pair: the second camera's record for a main one, the main one for a second. */
    private JsonObject recordDetail(long std, long id) {
        JsonObject r = record(std, id), relate;
        if (r.get("parent_record_id").isJsonNull()) {
            relate = records.stream().filter(x -> !x.get("parent_record_id").isJsonNull()
                    && x.get("parent_record_id").getAsLong() == id).reduce((a, b) -> b).orElse(null);
        } else {
            relate = record(std, r.get("parent_record_id").getAsLong());
        }
        return ok("entity", obj("record", r, "relateRecord", relate));
    }

    private JsonObject snapshot(long std, Map<String, String> p, Object[] file) {
        long groupId = num(p, "ly_group_id");
        if (file == null || ((byte[]) file[1]).length == 0) throw new Fail(10001, "missing file");
        byte[] bytes = (byte[]) file[1];
        String name = groupId + "_" + p.getOrDefault("shot_type", "face") + "_" + p.getOrDefault("index", "0")
                + "_" + (snapshots.size() + 1) + ".jpg";
        Path to = save(workDir.resolve("snap").resolve(String.valueOf(std)).resolve(name), bytes);
        JsonObject s = obj("std_id", std, "ly_group_id", groupId, "shot_type", p.get("shot_type"), "index", p.get("index"),
                "file_name", file[0], "size", bytes.length, "md5", hex(md5(bytes)), "path", to.toString());
        snapshots.add(s);
        return ok("entity", s);
    }

    private JsonObject saveSign(long std, long schoolId, String dataUrl) {
        if (stdSchools(std).stream().noneMatch(x -> lng(x, "school_id") == schoolId))
            throw new Fail(40001, "not enrolled at school " + schoolId);
        int comma = dataUrl.indexOf(";base64,");
        byte[] png;
        try {
            png = comma < 0 || !dataUrl.startsWith("data:image/") ? null : Base64.getMimeDecoder().decode(dataUrl.substring(comma + 8));
        } catch (IllegalArgumentException e) {
            png = null;
        }
        if (png == null || png.length == 0) throw new Fail(10002, "data_url is not a Base64 data URL of an image");
        save(workDir.resolve("sign").resolve(std + "_" + schoolId + ".png"), png);
        signs.add(std + "/" + schoolId);
        return ok("entity", new JsonObject());
    }

    /** Temporary credentials the object store (and log intake) accept; the log policy also names the log target. */
    private JsonObject policy(long std, boolean log) {
        JsonObject c = oss.issue(std);
        if (!log) return obj("credentials", c);
        return obj("logProject", LOG_PROJECT, "logEndpoint", "127.0.0.1:" + port(), "logStore", LOG_STORE,
                "logTopic", "std_" + std, "credentials", c);
    }

    /** The object store's upload callback: the record's video is stored, so it is marked uploaded. */
    private JsonObject uploadCallback(Map<String, String> p) {
        JsonObject r = records.stream().filter(x -> lng(x, "record_id") == num(p, "record_id")).findFirst()
                .orElseThrow(() -> new Fail(40004, "no record " + p.get("record_id")));
        if (p.get("std_id") != null && num(p, "std_id") != lng(r, "std_id")) throw new Fail(40004, "record of another student");
        String key = need(p, "filename");
        byte[] stored = oss.read(BUCKET, key);
        if (stored == null) throw new Fail(40005, "object " + key + " is not stored");
        if (p.get("size") != null && num(p, "size") != stored.length) throw new Fail(40005, "size differs from stored object");
        String b64 = Base64.getEncoder().encodeToString(md5(stored));
        if (p.get("video_file_md5") != null && !p.get("video_file_md5").equals(b64))
            throw new Fail(40005, "video_file_md5 differs from stored object");
        r.addProperty("upload_flag", 1);
        r.addProperty("video_file_md5", b64);
        r.addProperty("video_file_size", stored.length);
        r.addProperty("video_file_url", host() + "/" + BUCKET + "/" + key);
        return ok("entity", r.get("record_id"));
    }

    // ---- data helpers ----

    /** A JSON object from key, value pairs (values: JSON, numbers, booleans, strings or null). */
    JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        return o;
    }

    /** A copy of some of an object's fields. */
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (src.has(k)) o.add(k, src.get(k).deepCopy());
        return o;
    }

    List<JsonObject> list(String name) {
        List<JsonObject> l = new ArrayList<>();
        JsonArray a = data.getAsJsonArray(name);
        if (a != null) a.forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private JsonObject byId(String name, String key, long id) {
        return list(name).stream().filter(x -> lng(x, key) == id).findFirst().orElse(null);
    }

    static long lng(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? -1 : e.getAsLong();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String need(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null || v.trim().isEmpty()) throw new Fail(10001, "missing " + k);
        return v;
    }

    private static long num(Map<String, String> p, String k) { return parseNum(k, need(p, k)); }

    private static long parseNum(String k, String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(10002, k + " is not a number");
        }
    }

    /** A record's type: formal or test; a second camera's record (one with a parent) is "related". */
    private static String recordType(String t, boolean second) {
        return second && "related".equals(t) ? t : examType(t);
    }

    private static String examType(String t) {
        if (!"formal".equals(t) && !"test".equals(t)) throw new Fail(10002, "exam type must be formal or test");
        return t;
    }

    private List<JsonObject> stdAspects(long std) {
        return list("enrolments").stream().filter(e -> lng(e, "std_id") == std)
                .map(e -> byId("aspects", "aspect_id", lng(e, "aspect_id"))).filter(a -> a != null).collect(Collectors.toList());
    }

    private List<JsonObject> stdSchools(long std) {
        Set<Long> ids = new LinkedHashSet<>();
        stdAspects(std).forEach(a -> ids.add(lng(a, "school_id")));
        return ids.stream().map(id -> byId("schools", "school_id", id)).filter(s -> s != null).collect(Collectors.toList());
    }

    /** The student's schools, or only the one school_code names when it is one of them. */
    private List<JsonObject> schoolsFor(long std, String code) {
        List<JsonObject> all = stdSchools(std);
        List<JsonObject> one = all.stream().filter(s -> code != null && str(s, "school_code").equalsIgnoreCase(code.trim()))
                .collect(Collectors.toList());
        return one.isEmpty() ? all : one;
    }

    private List<JsonObject> stdGroups(long std) {
        Set<Long> aspects = stdAspects(std).stream().map(a -> lng(a, "aspect_id")).collect(Collectors.toSet());
        return list("groups").stream().filter(g -> aspects.contains(lng(g, "aspect_id"))).collect(Collectors.toList());
    }

    private JsonObject stdGroup(long std, long groupId) {
        return stdGroups(std).stream().filter(g -> lng(g, "ly_group_id") == groupId).findFirst()
                .orElseThrow(() -> new Fail(40002, "no exam group " + groupId + " for this student"));
    }

    private JsonObject record(long std, long id) {
        return records.stream().filter(r -> lng(r, "record_id") == id && lng(r, "std_id") == std).findFirst()
                .orElseThrow(() -> new Fail(40004, "no record " + id + " of this student"));
    }

    private JsonObject notice(long schoolId, String ctype) {
        JsonObject n = list("notices").stream().filter(x -> lng(x, "school_id") == schoolId && ctype.equals(str(x, "ctype")))
                .findFirst().orElse(null);
        if (n == null) return null;
        n = n.deepCopy();
        n.add("school_name", byId("schools", "school_id", schoolId).get("school_name"));
        return n;
    }

    /**
     * A group as the student sees it now: the data's fields plus flags computed from the time and the
     * records; remain_times counts the student's records of the type given (formal but for formal.htm).
     */
    private JsonObject groupView(JsonObject g, long std, String type) {
        JsonObject v = g.deepCopy();
        LocalDateTime now = LocalDateTime.now();
        boolean formal = within(now, str(g, "exam_start_time"), str(g, "exam_end_time"));
        boolean test = within(now, str(g, "simulate_start_time"), str(g, "simulate_end_time"));
        boolean submit = within(now, str(g, "exam_start_time"), str(g, "submit_end_time"));
        List<JsonObject> own = records.stream().filter(r -> lng(r, "std_id") == std && lng(r, "ly_group_id") == lng(g, "ly_group_id")
                && r.get("parent_record_id").isJsonNull()).collect(Collectors.toList());
        List<JsonObject> ownFormal = own.stream().filter(r -> "formal".equals(str(r, "record_type"))).collect(Collectors.toList());
        JsonObject done = ownFormal.stream().filter(r -> lng(r, "upload_flag") == 1).reduce((a, b) -> b).orElse(null);
        boolean relateDone = done != null && records.stream().anyMatch(r -> !r.get("parent_record_id").isJsonNull()
                && r.get("parent_record_id").getAsLong() == lng(done, "record_id") && lng(r, "upload_flag") == 1);
        JsonObject school = byId("schools", "school_id", lng(g, "school_id"));
        v.add("school_name", school.get("school_name"));
        v.add("aspect_name", byId("aspects", "aspect_id", lng(g, "aspect_id")).get("aspect_name"));
        v.addProperty("formal_flag", formal);
        v.addProperty("test_flag", test);
        v.addProperty("is_allow_submit", submit);
        v.addProperty("is_show_button", formal || test);
        v.addProperty("mock_exam_status", test ? "Active" : "Inactive");
        v.addProperty("remain_times", Math.max(0, lng(g, "exam_num") - own.stream().filter(r -> type.equals(str(r, "record_type"))).count()));
        v.addProperty("is_finish_exam", done != null);
        v.addProperty("is_finish_relate", done != null && (relateDone || !"Active".equals(str(school, "need_relate_record"))));
        v.addProperty("record_id", done == null ? null : lng(done, "record_id"));
        v.addProperty("formal_start_date_show", datePart(g, "exam_start_time"));
        v.addProperty("formal_end_date_show", datePart(g, "exam_end_time"));
        v.addProperty("simulate_start_date_show", datePart(g, "simulate_start_time"));
        v.addProperty("simulate_end_date_show", datePart(g, "simulate_end_time"));
        return v;
    }

    private static boolean within(LocalDateTime now, String from, String to) {
        return !from.isEmpty() && !to.isEmpty() && !now.isBefore(LocalDateTime.parse(from, TIME)) && !now.isAfter(LocalDateTime.parse(to, TIME));
    }

    private static String datePart(JsonObject g, String k) {
        String s = str(g, k);
        return s.length() >= 10 ? s.substring(0, 10) : s;
    }

    // ---- crypto and files ----

    /** AesUtil's rules: AES/ECB/PKCS5Padding, key cut (or 0-padded) to 16 chars, standard Base64 without line breaks. */
    static String aes(String text, boolean encrypt) {
        try {
            String k = AES_KEY.length() > 16 ? AES_KEY.substring(0, 16) : "0".repeat(16 - AES_KEY.length()) + AES_KEY;
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "AES"));
            if (encrypt) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Path save(Path to, byte[] bytes) {
        try {
            Files.createDirectories(to.getParent());
            return Files.write(to, bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
