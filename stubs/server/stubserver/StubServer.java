// Stand-in for the platform's server (not available): HTTP front end. POST /api.php dispatches on the
// form field API (form or multipart body); GET /attachs/<path> serves stubs/server/attachs/ and uploads.
// The app reaches it as an HTTP proxy, so only the request path is looked at, never the host.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** All data; change it directly from tests, holding its lock: synchronized (server.state) {...}. */
    public State state;
    /** The API handlers, including the admin calls addOrder / addPaotui / cui. */
    public Api api;
    /** Folder served under /attachs/ (besides uploads): "attachs" next to the data file. */
    public File attachDir;

    private final File dataFile;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public StubServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        attachDir = new File(dataFile.getAbsoluteFile().getParentFile(), "attachs");
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public void start() { http.start(); }

    /** Reloads the data file: the state of a fresh start. */
    public synchronized void reset() throws IOException {
        state = State.load(dataFile);
        api = new Api(state);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** Calls an API in-process, as the app would: returns the whole reply envelope. */
    public JsonObject call(String apiName, String token, String dataJson) {
        Map<String, String> form = new HashMap<>();
        form.put("API", apiName);
        form.put("TOKEN", token == null ? "" : token);
        if (dataJson != null) form.put("data", dataJson);
        return reply(form, new HashMap<>());
    }

    JsonObject reply(Map<String, String> form, Map<String, Api.Upload> files) {
        JsonObject out = new JsonObject();
        try {
            JsonObject data;
            synchronized (state) {
                data = api.call(form.get("API"), form, files);
            }
            out.addProperty("error", "0");
            out.addProperty("message", "success");
            out.add("data", data);
        } catch (Api.Fail f) {
            out.addProperty("error", "1");
            out.addProperty("message", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            out.addProperty("error", "1");
            out.addProperty("message", "服务器内部错误: " + e);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/attachs/")) {
                serveFile(ex, path.substring("/attachs/".length()));
            } else if (path.equals("/api.php")) {
                Map<String, String> form = new HashMap<>();
                Map<String, Api.Upload> files = new HashMap<>();
                if (ex.getRequestURI().getRawQuery() != null) urlencoded(ex.getRequestURI().getRawQuery(), form);
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    multipart(body, type, form, files);
                } else {
                    urlencoded(new String(body, StandardCharsets.ISO_8859_1), form);
                }
                form.put("REMOTE_ADDR", ex.getRemoteAddress().getAddress().getHostAddress());
                send(ex, 200, "application/json; charset=utf-8",
                        State.GSON.toJson(reply(form, files)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        byte[] bytes;
        synchronized (state) {
            bytes = state.uploads.get(rel);
        }
        File f = new File(attachDir, rel);
        if (bytes == null && !rel.contains("..") && f.isFile()) bytes = Files.readAllBytes(f.toPath());
        if (bytes == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = rel.toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".amr") ? "audio/amr"
                : "application/octet-stream";
        send(ex, 200, type, ex.getRequestMethod().equals("HEAD") ? null : bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void urlencoded(String body, Map<String, String> form) throws UnsupportedEncodingException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** multipart/form-data: text parts go to form (UTF-8), parts with a filename go to files. */
    static void multipart(byte[] body, String contentType, Map<String, String> form, Map<String, Api.Upload> files) {
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        String b = "--" + bm.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int pos = s.indexOf(b);
        while (pos >= 0 && !s.startsWith("--", pos + b.length())) {
            int start = s.indexOf("\r\n", pos) + 2;
            int next = s.indexOf("\r\n" + b, start);
            if (start < 2 || next < 0) break;
            String part = s.substring(start, next);
            int h = part.indexOf("\r\n\r\n");
            if (h >= 0) {
                String head = part.substring(0, h);
                byte[] content = part.substring(h + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = attr(head, "name"), filename = attr(head, "filename");
                if (name != null && filename != null) files.put(name, new Api.Upload(filename, content));
                else if (name != null) form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        StubServer server = new StubServer(port, data);
        server.start();
        System.out.println("stand-in server on port " + server.getPort());
    }
}
