/*
 * Stand-in for the SDK's server (m.gameapi.example, api.example), HTTPS on 127.0.0.1 port 443; the
 * hosts file stubs/hosts points those names here, and its TLS key is the one in the keystore that
 * the test JVM trusts (javax.net.ssl.trustStore, made by the build). It answers from a data folder,
 * one folder per game key:
 *   <key>/config.json   the online config ("result" of game-config.html)
 *   <key>/release.json  the release: version, versioncode, package, update_info, is_compel,
 *                       dateline, file (its APK in the same folder)
 *   <key>/from-<versioncode>.patch  a bsdiff patch from that installed version to the release
 * Files of a game folder are served at /files/<key>/<name>, honouring Range.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ApiServer {
    private final File data;
    private final HttpServer server;
    /** Each request in order: its form fields, with "path" and any "range". */
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public ApiServer(File data) throws Exception {
        this.data = data;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server = https;
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        server.stop(0);
    }

    /** The form fields of each request to the path, in order. */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (request.get("path").equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        form.put("path", path);
        if (ex.getRequestHeaders().containsKey("Range")) {
            form.put("range", ex.getRequestHeaders().getFirst("Range"));
        }
        requests.add(form);
        try {
            if (path.startsWith("/files/")) {
                serveFile(ex, new File(data, path.substring("/files/".length())));
                return;
            }
            String key = form.containsKey("device") ? new JSONObject(form.get("device")).optString("GAME_KEY") : "";
            File game = new File(data, key);
            JSONObject reply;
            if (path.equals("/openapi/game-config.html")) {
                reply = gameConfig(game);
            } else if (path.equals("/openapi/collect-single.html")) {
                System.out.println("[server] collect " + form.get("action"));
                reply = new JSONObject().put("code", "100");
            } else if (path.equals("/openapi/check-upgrade.html")) {
                reply = checkUpgrade(game, Integer.parseInt(form.get("versioncode")));
            } else {
                send(ex, 404, new byte[0]);
                return;
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        }
    }

    private JSONObject gameConfig(File game) throws Exception {
        File config = new File(game, "config.json");
        if (!config.isFile()) {
            return new JSONObject().put("code", "86").put("message", "unknown game key");
        }
        return new JSONObject().put("code", "100").put("result", new JSONObject(read(config)));
    }

    private JSONObject checkUpgrade(File game, int versionCode) throws Exception {
        if (!new File(game, "config.json").isFile()) {
            return new JSONObject().put("code", "86").put("message", "检查失败")
                    .put("result", new JSONObject().put("message", "unknown game key"));
        }
        File releaseFile = new File(game, "release.json");
        if (!releaseFile.isFile()) {
            return new JSONObject().put("code", "87").put("message", "no update");
        }
        JSONObject release = new JSONObject(read(releaseFile));
        if (release.getInt("versioncode") <= versionCode) {
            return new JSONObject().put("code", "101").put("message", "latest");
        }
        File apk = new File(game, release.getString("file"));
        JSONObject result = new JSONObject()
                .put("id", game.getName())
                .put("packag", release.getString("package"))
                .put("version", release.getString("version"))
                .put("versioncode", release.getInt("versioncode"))
                .put("dateline", release.optInt("dateline"))
                .put("is_compel", release.optInt("is_compel"))
                .put("update_info", release.optString("update_info"))
                .put("md5_file", md5(apk))
                .put("size", sizeText(apk.length()))
                .put("size_byte", apk.length())
                .put("downurl", url(game, apk));
        File patch = new File(game, "from-" + versionCode + ".patch");
        if (patch.isFile()) {
            result.put("patch", patch.getName())
                    .put("patchSize", sizeText(patch.length()))
                    .put("patchMd5", md5(patch))
                    .put("downurl", url(game, patch));
        }
        return new JSONObject().put("code", "100").put("message", "new version").put("result", result);
    }

    private static String url(File game, File file) {
        return "https://m.gameapi.example/files/" + game.getName() + "/" + file.getName();
    }

    private static String sizeText(long bytes) {
        return String.format("%.2fM", bytes / 1048576.0);
    }

    private static void serveFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (start >= file.length() && start > 0) {
            send(ex, 416, new byte[0]);
            return;
        }
        byte[] body = new byte[(int) (file.length() - start)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(body);
        }
        if (start > 0) {
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        send(ex, start > 0 ? 206 : 200, body);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
