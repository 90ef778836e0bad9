// CloudStub: a stand-in for the Aliyun OSS, Qiniu Kodo (+CDN) and Tencent COS servers, used by the tests and the
// example. The real SDKs reach it unchanged: stubs/hosts points every cloud host name at 127.0.0.1 and
// stubs/cloud-stub.p12 is both this server's key and the clients' trust store. One embedded Tomcat listens on
// 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP, the Qiniu CDN) and dispatches on the Host header. Objects live in memory.
package cloudstub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.springframework.util.DigestUtils;

public class CloudStub {
    private static final Map<String, Set<String>> KEYS = new ConcurrentHashMap<>(); // cloud -> access keys let in
    private static final Set<String> BUCKETS = ConcurrentHashMap.newKeySet();       // "cloud/bucket"
    private static final Map<String, String> ACLS = new ConcurrentHashMap<>();       // "cloud/bucket" -> ACL asked at creation
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();   // "cloud/bucket/key" -> bytes
    private static final Map<String, Map<Integer, byte[]>> UPLOADS = new ConcurrentHashMap<>(); // "id cloud/bucket/key" -> parts
    private static final List<String> REFRESHED = Collections.synchronizedList(new ArrayList<>());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static volatile String kodoBucket; // the bucket the download domain kodo.example.com is bound to
    private static Tomcat tomcat;

    /** Starts the server on first call (later calls only register), lets accessKey in for that cloud and creates the bucket. cloud is "oss", "kodo" or "cos". */
    public static synchronized void serve(String cloud, String accessKey, String bucket) {
        if (!Arrays.asList("oss", "kodo", "cos").contains(cloud)) throw new IllegalArgumentException("unknown cloud " + cloud);
        if (tomcat == null) start();
        KEYS.computeIfAbsent(cloud, c -> ConcurrentHashMap.newKeySet()).add(accessKey);
        BUCKETS.add(cloud + "/" + bucket);
        if (cloud.equals("kodo")) kodoBucket = bucket;
    }

    /** The stored bytes of an object, or null. */
    public static byte[] object(String cloud, String bucket, String key) {
        return OBJECTS.get(cloud + "/" + bucket + "/" + key);
    }

    /** The ACL a bucket was created with through the API, or null. */
    public static String acl(String cloud, String bucket) {
        return ACLS.get(cloud + "/" + bucket);
    }

    /** What the CDN was asked to refresh, in order: every url and every dir received. */
    public static List<String> refreshed() {
        return new ArrayList<>(REFRESHED); // copying a synchronized list is atomic
    }

    private static void start() {
        try {
            Tomcat t = new Tomcat();
            t.setBaseDir(Files.createTempDirectory("cloudstub").toString());
            ((org.apache.catalina.core.StandardServer) t.getServer()).setUtilityThreadsAsDaemon(true); // JVM may exit
            Connector https = connector(443);
            https.setSecure(true);
            https.setScheme("https");
            https.setProperty("SSLEnabled", "true");
            SSLHostConfig ssl = new SSLHostConfig();
            SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
            cert.setCertificateKeystoreFile(System.getProperty("javax.net.ssl.trustStore"));
            cert.setCertificateKeystorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
            cert.setCertificateKeystoreType("PKCS12");
            ssl.setTruststoreFile(null); // no client certificates: do not pick up javax.net.ssl.trustStore
            ssl.addCertificate(cert);
            https.addSslHostConfig(ssl);
            t.getService().addConnector(https);
            t.getService().addConnector(connector(80));
            Context ctx = t.addContext("", null);
            Tomcat.addServlet(ctx, "cloud", new Handler()).setMultipartConfigElement(new MultipartConfigElement(""));
            ctx.addServletMappingDecoded("/*", "cloud");
            t.start();
            if (Arrays.stream(t.getService().findConnectors()).anyMatch(c -> c.getLocalPort() < 0)) {
                t.stop();
                t.destroy();
                throw new IllegalStateException("CloudStub cannot listen on 127.0.0.1:443 and :80 (taken?)");
            }
            tomcat = t;
        } catch (IOException | org.apache.catalina.LifecycleException e) {
            throw new IllegalStateException("CloudStub did not start", e);
        }
    }

    private static Connector connector(int port) {
        Connector c = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        c.setPort(port);
        c.setProperty("address", "127.0.0.1");
        c.setEncodedSolidusHandling("passthrough"); // COS sends "//" in a key as "/%2F"
        return c;
    }

    private static class Handler extends HttpServlet {
        @Override
        protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException, ServletException {
            String host = String.valueOf(q.getHeader("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = q.getRequestURI();
            try {
                Map<String, String> query = params(q.getQueryString());
                if (host.endsWith(".oss.example.com")) store("oss", host.substring(0, host.length() - 16), q, r, path, query);
                else if (host.endsWith(".cos.ap-test.myqcloud.com")) store("cos", host.substring(0, host.length() - 25), q, r, path, query);
                else if (host.equals("uc.qbox.me") && path.equals("/v3/query")) region(r);
                else if (host.equals("up.example.com")) upload(q, r, path);
                else if (host.equals("rs.example.com")) rs(q, r, path);
                else if (host.equals("kodo.example.com")) download(r, path, query);
                else if (host.equals("fusion.qiniuapi.com")) cdn(q, r, path);
                else r.setStatus(404);
            } catch (RuntimeException | ServletException | JsonProcessingException e) { // malformed input
                send(r, 400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // ---- Aliyun OSS and Tencent COS: the same S3-like calls, virtual-host style ----

    private static void store(String cloud, String bucket, HttpServletRequest q, HttpServletResponse r, String raw,
                              Map<String, String> qs) throws IOException {
        boolean oss = cloud.equals("oss");
        String a = q.getHeader("Authorization");
        boolean allowed;
        if (oss) {
            // Only the access key and expiry are checked here. The real OSS and COS also verify
            // the request signature made with the secret key, so a wrong secret passes this stub
            // but not those services.
            allowed = a != null ? a.startsWith("OSS ") && known(cloud, before(a.substring(4)))
                    : known(cloud, qs.get("OSSAccessKeyId")) && future(qs.get("Expires"));
        } else {
            Map<String, String> p = a != null ? params(a) : qs;
            String time = p.getOrDefault("q-sign-time", "");
            allowed = known(cloud, p.get("q-ak")) && future(time.substring(time.indexOf(';') + 1));
        }
        if (!allowed) {
            error(r, 403, "AccessDenied", "Missing, unknown or expired credentials.");
            return;
        }
        String m = q.getMethod(), rawKey = raw.substring(1), key = URLDecoder.decode(rawKey.replace("+", "%2B"), "UTF-8");
        String b = cloud + "/" + bucket, o = b + "/" + key, id = qs.get("uploadId");
        if (key.isEmpty() && m.equals("PUT")) { // createBucket: OSS answers 200 again, COS 409
            if (BUCKETS.add(b)) ACLS.put(b, String.valueOf(q.getHeader(oss ? "x-oss-acl" : "x-cos-acl")));
            else if (!oss) error(r, 409, "BucketAlreadyOwnedByYou", "The bucket already exists.");
            return;
        }
        if (!BUCKETS.contains(b)) {
            error(r, 404, "NoSuchBucket", "The specified bucket does not exist.");
        } else if (key.isEmpty() && m.equals("HEAD")) { // COS doesBucketExist
            r.setStatus(200);
        } else if (key.isEmpty() && m.equals("GET") && qs.containsKey("acl")) { // OSS doesBucketExist
            // This answers a fixed private grant whatever ACL the bucket was created with, unlike
            // OSS, whose getBucketAcl reports the bucket's actual ACL.
            xml(r, 200, "<AccessControlPolicy><Owner><ID>0</ID></Owner><AccessControlList><Grant>private</Grant>"
                    + "</AccessControlList></AccessControlPolicy>");
        } else if (key.isEmpty() && m.equals("POST") && qs.containsKey("delete")) {
            StringBuilder out = new StringBuilder("<DeleteResult>");
            Matcher k = Pattern.compile("<Key>(.*?)</Key>", Pattern.DOTALL).matcher(body(q));
            while (k.find()) {
                String name = unescape(k.group(1));
                OBJECTS.remove(b + "/" + name);
                out.append("<Deleted><Key>").append(escape(name)).append("</Key></Deleted>");
            }
            xml(r, 200, out + "</DeleteResult>");
        } else if (key.isEmpty()) {
            error(r, 405, "MethodNotAllowed", "Not supported by the stand-in.");
        } else if (m.equals("PUT") && id != null && !UPLOADS.containsKey(id + " " + o)) {
            error(r, 404, "NoSuchUpload", "The specified upload does not exist.");
        } else if (m.equals("PUT")) { // putObject or uploadPart
            byte[] data = q.getInputStream().readAllBytes();
            if (id != null) UPLOADS.get(id + " " + o).put(Integer.valueOf(qs.get("partNumber")), data);
            else OBJECTS.put(o, data);
            r.setHeader("ETag", "\"" + DigestUtils.md5DigestAsHex(data) + "\"");
        } else if (m.equals("POST") && qs.containsKey("uploads")) {
            xml(r, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + escape(key)
                    + "</Key><UploadId>" + begin(o) + "</UploadId></InitiateMultipartUploadResult>");
        } else if (m.equals("POST") && id != null) { // completeMultipartUpload: join the listed parts
            List<Integer> numbers = new ArrayList<>();
            // Only the part numbers are read from the completion body; the listed ETags are never
            // compared. OSS and COS reject a completion whose ETag does not match the uploaded
            // part.
            Matcher n = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(body(q));
            while (n.find()) numbers.add(Integer.valueOf(n.group(1)));
            byte[] data = join(id + " " + o, numbers);
            if (data == null) {
                error(r, 400, "InvalidPart", "No such upload, or a listed part was not uploaded.");
                return;
            }
            OBJECTS.put(o, data);
            String host = oss ? bucket + ".oss.example.com" : bucket + ".cos.ap-test.myqcloud.com";
            xml(r, 200, "<CompleteMultipartUploadResult><Location>https://" + host + "/" + escape(rawKey) + "</Location><Bucket>"
                    + bucket + "</Bucket><Key>" + escape(key) + "</Key><ETag>\"" + DigestUtils.md5DigestAsHex(data)
                    + "\"</ETag></CompleteMultipartUploadResult>");
        } else if (m.equals("GET") || m.equals("HEAD")) { // getObject (Tomcat sends no body for HEAD)
            byte[] data = OBJECTS.get(o);
            if (data == null) error(r, 404, "NoSuchKey", "The specified key does not exist.");
            else send(r, 200, "application/octet-stream", data);
        } else if (m.equals("DELETE")) { // deleteObject
            OBJECTS.remove(o);
            r.setStatus(204);
        } else {
            error(r, 405, "MethodNotAllowed", "Not supported by the stand-in.");
        }
    }

    private static void error(HttpServletResponse r, int status, String code, String message) throws IOException {
        xml(r, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId></Error>");
    }

    private static void xml(HttpServletResponse r, int status, String xml) throws IOException {
        send(r, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Qiniu Kodo: region query, uploads, rs deletes, the download domain, the CDN ----

    private static void region(HttpServletResponse r) throws IOException {
        json(r, 200, Map.of("hosts", List.of(Map.of("ttl", 3600,
                "up", Map.of("src", Map.of("main", List.of("up.example.com"))),
                "rs", Map.of("src", Map.of("main", List.of("rs.example.com")))))));
    }

    private static void upload(HttpServletRequest q, HttpServletResponse r, String raw) throws IOException, ServletException {
        if (raw.equals("/") && q.getMethod().equals("POST")) { // form upload: parts file, key, token
            String[] token = String.valueOf(field(q, "token")).split(":");
            String bucket = token.length != 3 ? ""
                    : JSON.readTree(Base64.getUrlDecoder().decode(token[2])).path("scope").asText().split(":")[0];
            Part file = q.getPart("file");
            if (token.length != 3 || !known("kodo", token[0])) json(r, 401, Map.of("error", "bad token"));
            else if (!BUCKETS.contains("kodo/" + bucket)) json(r, 631, Map.of("error", "no such bucket"));
            else if (file == null) json(r, 400, Map.of("error", "file is missing"));
            else {
                byte[] data = file.getInputStream().readAllBytes();
                String key = field(q, "key");
                OBJECTS.put("kodo/" + bucket + "/" + key, data);
                json(r, 200, Map.of("key", key, "hash", DigestUtils.md5DigestAsHex(data)));
            }
            return;
        }
        if (!raw.matches("/buckets/[^/]+/objects/[^/]+/uploads(/[^/]+(/\\d+)?)?")) {
            json(r, 404, Map.of("error", "no such api"));
            return;
        }
        String[] s = raw.split("/"); // upload v2: /buckets/<bucket>/objects/<ek>/uploads[/<id>[/<n>]]
        String m = q.getMethod(), key = new String(Base64.getUrlDecoder().decode(s[4]), StandardCharsets.UTF_8);
        String o = "kodo/" + s[2] + "/" + key, upload = (s.length > 6 ? s[6] : "") + " " + o;
        if (!qiniuAllowed(q)) {
            json(r, 401, Map.of("error", "bad token"));
        } else if (!BUCKETS.contains("kodo/" + s[2])) {
            json(r, 631, Map.of("error", "no such bucket"));
        } else if (s.length == 6 && m.equals("POST")) {
            json(r, 200, Map.of("uploadId", begin(o), "expireAt", System.currentTimeMillis() / 1000 + 7 * 86400));
        } else if (s.length > 6 && !UPLOADS.containsKey(upload)) {
            json(r, 612, Map.of("error", "no such upload"));
        } else if (s.length == 8 && m.equals("PUT")) {
            byte[] data = q.getInputStream().readAllBytes();
            UPLOADS.get(upload).put(Integer.valueOf(s[7]), data);
            json(r, 200, Map.of("etag", DigestUtils.md5DigestAsHex(data), "md5", DigestUtils.md5DigestAsHex(data)));
        } else if (s.length == 7 && m.equals("POST")) { // complete: join the listed parts
            List<Integer> numbers = new ArrayList<>();
            for (JsonNode p : JSON.readTree(body(q)).path("parts")) numbers.add(p.path("partNumber").asInt());
            byte[] data = join(upload, numbers);
            if (data != null) OBJECTS.put(o, data);
            json(r, data == null ? 400 : 200, data == null ? Map.of("error", "a listed part was not uploaded")
                    : Map.of("key", key, "hash", DigestUtils.md5DigestAsHex(data)));
        } else {
            json(r, 405, Map.of("error", "method not allowed"));
        }
    }

    private static void rs(HttpServletRequest q, HttpServletResponse r, String raw) throws IOException {
        if (!qiniuAllowed(q)) {
            json(r, 401, Map.of("error", "bad token"));
        } else if (raw.startsWith("/delete/")) {
            boolean deleted = delete(raw.substring(8));
            json(r, deleted ? 200 : 612, deleted ? Map.of() : Map.of("error", "no such file or directory"));
        } else if (raw.equals("/batch")) { // form body op=delete/<entry>&op=...
            List<Object> results = new ArrayList<>();
            boolean all = true;
            for (String pair : body(q).split("&")) {
                if (!pair.startsWith("op=")) continue;
                String op = URLDecoder.decode(pair.substring(3), "UTF-8");
                boolean deleted = op.startsWith("delete/") && delete(op.substring(7));
                all &= deleted;
                results.add(deleted ? Map.of("code", 200)
                        : Map.of("code", 612, "data", Map.of("error", "no such file or directory")));
            }
            json(r, all ? 200 : 298, results);
        } else {
            json(r, 404, Map.of("error", "no such api"));
        }
    }

    private static boolean delete(String entry) { // entry: URL-safe Base64 of "bucket:key"
        String bk = new String(Base64.getUrlDecoder().decode(entry), StandardCharsets.UTF_8);
        return OBJECTS.remove("kodo/" + bk.replaceFirst(":", "/")) != null;
    }

    private static void download(HttpServletResponse r, String raw, Map<String, String> qs) throws IOException {
        String token = qs.get("token");
        // Here the part after the access key is not verified, whereas Qiniu checks the download
        // token's signature. Only the key and the e expiry decide.
        if (token == null || !known("kodo", before(token)) || !future(qs.get("e"))) {
            json(r, 401, Map.of("error", token == null ? "download token not specified" : "bad or expired token"));
            return;
        }
        byte[] data = OBJECTS.get("kodo/" + kodoBucket + "/" + URLDecoder.decode(raw.substring(1), "UTF-8"));
        if (data == null) json(r, 404, Map.of("error", "Document not found"));
        else send(r, 200, "application/octet-stream", data);
    }

    private static void cdn(HttpServletRequest q, HttpServletResponse r, String raw) throws IOException {
        JsonNode req = JSON.readTree(body(q)); // {"urls":[..]} and/or {"dirs":[..]}
        List<String> entries = new ArrayList<>();
        for (String field : new String[] {"urls", "dirs"}) req.path(field).forEach(e -> entries.add(e.asText()));
        boolean valid = entries.stream().allMatch(e -> e.startsWith("http://") || e.startsWith("https://"));
        int code = !raw.equals("/v2/tune/refresh") ? 404 : !qiniuAllowed(q) ? 401 : valid ? 200 : 400;
        String error = code == 200 ? "success" : code == 404 ? "no such api" : code == 401 ? "bad token" : "invalid url";
        if (code == 200) REFRESHED.addAll(entries);
        json(r, code, Map.of("code", code, "error", error, "requestId", UUID.randomUUID().toString()));
    }

    private static boolean qiniuAllowed(HttpServletRequest q) { // "Qiniu <ak>:..", "QBox <ak>:.." or "UpToken <ak>:.."
        String[] a = String.valueOf(q.getHeader("Authorization")).split(" ", 2);
        // Only the access key before the colon is checked, not the signature that Qiniu verifies.
        return a.length == 2 && Arrays.asList("Qiniu", "QBox", "UpToken").contains(a[0]) && known("kodo", before(a[1]));
    }

    private static String field(HttpServletRequest q, String name) throws IOException, ServletException {
        Part p = q.getPart(name);
        return p == null ? null : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void json(HttpServletResponse r, int status, Object body) throws IOException {
        r.setHeader("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        send(r, status, "application/json", JSON.writeValueAsBytes(body));
    }

    // ---- shared ----

    private static String begin(String object) {
        String id = UUID.randomUUID().toString().replace("-", "");
        UPLOADS.put(id + " " + object, new ConcurrentHashMap<>());
        return id;
    }

    /** Joins the listed parts of an upload in part-number order and forgets the upload; null if one is missing. */
    private static byte[] join(String upload, List<Integer> numbers) {
        Map<Integer, byte[]> parts = UPLOADS.get(upload);
        // Parts of any size are joined here. OSS and COS reject a completion whose non-final parts
        // fall below their minimum part size, so the few-byte chunks sent in the tests would not
        // complete there.
        if (parts == null || numbers.isEmpty() || !parts.keySet().containsAll(numbers)) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The TreeSet sorts and removes repeated numbers, so a list in any order still completes.
        // OSS and COS reject a part list that is not in ascending order.
        new TreeSet<>(numbers).forEach(n -> out.writeBytes(parts.get(n)));
        UPLOADS.remove(upload);
        return out.toByteArray();
    }

    private static boolean known(String cloud, String accessKey) {
        return accessKey != null && KEYS.getOrDefault(cloud, Collections.emptySet()).contains(accessKey);
    }

    private static boolean future(String epochSeconds) {
        return epochSeconds != null && epochSeconds.matches("\\d{1,18}")
                && Long.parseLong(epochSeconds) > System.currentTimeMillis() / 1000;
    }

    private static String before(String credential) { // "<ak>:..." -> ak
        int colon = credential.indexOf(':');
        return colon < 0 ? null : credential.substring(0, colon);
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String body(HttpServletRequest q) throws IOException {
        return new String(q.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpServletResponse r, int status, String type, byte[] body) throws IOException {
        r.setStatus(status);
        r.setContentType(type);
        r.setContentLength(body.length);
        r.getOutputStream().write(body);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int c = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(c))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
