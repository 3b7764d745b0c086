/*
 * Stand-in for the maker's servers, which cannot be had here. A small HTTP server on 127.0.0.1
 * that answers the browser's requests by their optype from the data files kept beside it
 * (data/), echoing each request's tag, and serves data/files/ by GET with Range. Plain JDK.
 *
 *   java -cp target/classes stubserver.StubServer [port] [data folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final int DEFAULT_PORT = 8642;

    private final HttpServer mServer;
    private final File mData;
    private final Set<String> mSessions = ConcurrentHashMap.newKeySet();
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/stubserver/data");
        start(port, data);
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ serving " + data.getAbsolutePath());
    }

    public static StubServer start(int port, File data) throws IOException {
        return new StubServer(port, data);
    }

    private StubServer(int port, File data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The bodies of the requests answered so far, oldest first. */
    public List<String> getRequests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(exchange, new File(new File(mData, "files"), path.substring("/files/".length())));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mRequests.add(body);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String reply = answer(body, base);
            send(exchange, reply == null ? 400 : 200, "application/json; charset=utf-8",
                    (reply == null ? "{\"code\":400}" : reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to a request by its optype, or null for an unknown one. */
    private String answer(String body, String base) throws IOException {
        String optype = field(body, "optype");
        String tag = "\"tag\":\"" + escape(field(body, "tag")) + "\"";
        long now = System.currentTimeMillis();
        if (optype == null) {
            return null;
        }
        switch (optype) {
        case "sessionid": {
            String id = UUID.randomUUID().toString();
            mSessions.add(id);
            return "{" + tag + ",\"code\":200,\"sessionid\":\"" + id + "\"}";
        }
        case "apnurl":
        case "videourl":
            return "{" + tag + ",\"code\":200,\"links\":" + read(optype + ".json", base) + "}";
        case "hotWords":
            return read("hotwords.json", base);
        case "hotLinks":
            return read("hotlinks.json", base);
        case "pageinfo": {
            if (!mSessions.contains(field(body, "sessionid"))) {
                return "{" + tag + ",\"code\":\"491\"}";
            }
            String info = read("pageinfo.json", base).trim();
            return "{" + tag + ",\"code\":\"200\"," + info.substring(1);
        }
        case "custbrwupdate": {
            String page = read("page.xml", base);
            String id = attribute(page, "id");
            int version = Integer.parseInt(attribute(page, "version"));
            String asked = field(body, "version");
            if (id.equals(field(body, "id")) && asked != null && Integer.parseInt(asked) >= version) {
                return "{" + tag + ",\"code\":\"1\"}";
            }
            return "{" + tag + ",\"code\":\"0\",\"data\":\"" + escape(page) + "\"}";
        }
        case "apkupdate": {
            String apk = read("apk.json", base);
            int latest = Integer.parseInt(field(apk, "browserver"));
            int asked = Integer.parseInt(field(body, "browserver"));
            return "{" + tag + ",\"code\":\"" + (asked < latest ? 200 : 300) + "\",\"servertime\":" + now + ","
                    + "\"updateurl\":\"" + base + "/files/" + field(apk, "file") + "\"," + apk.trim().substring(1);
        }
        case "statisticsswitch":
            return "{" + tag + ",\"code\":200,\"switch\":" + field(read("statisticsswitch.json", base), "switch") + "}";
        case "statistics":
            try (OutputStream out = new FileOutputStream(new File(mData, "statistics.log"), true)) {
                out.write((body + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return "{" + tag + ",\"code\":200}";
        default:
            return null;
        }
    }

    /** A data file, with {base} standing for this server's address. */
    private String read(String name, String base) throws IOException {
        return new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base);
    }

    /** The value of a string or number member of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))")
                .matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
    }

    private static String attribute(String page, String name) {
        Matcher m = Pattern.compile("<page\\b[^>]*\\b" + name + "=\"([^\"]*)\"").matcher(page);
        return m.find() ? m.group(1) : "";
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
            case '"': b.append("\\\""); break;
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            default:
                if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
        }
        return b.toString();
    }

    /** Serves a file, from the offset a "Range: bytes=N-" header asks for. */
    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getParentFile().equals(new File(mData, "files"))) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.find()) {
            start = Math.min(Long.parseLong(m.group(1)), length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
