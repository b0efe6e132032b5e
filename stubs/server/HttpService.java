/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP side: {@code POST /v1/file/upload?uploadType=multipart} keeps the multipart part "file" in
 * memory and answers {@code {r:0, filename:<URL>}}, where the URL ({@code GET /v1/file/<id>/<name>}) serves
 * it back; {@code POST /v1/calltracelog} keeps the posted log and answers {@code {r:0}}. Both need the
 * X-MILATRO-AUTH access token; a bad one gets HTTP 401 with {@code {r:<AUTHEN status>, message}}.
 */
public final class HttpService {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final MilatroServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final AtomicInteger fileIds = new AtomicInteger();
    /** Every call-trace log body received, oldest first. */
    public final List<JSONObject> callTraceLogs = Collections.synchronizedList(new ArrayList<>());
    private HttpServer httpServer;

    HttpService(MilatroServer server) {
        this.server = server;
    }

    void start(InetAddress host, int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        httpServer.createContext("/v1/file/upload", exchange -> handle(exchange, this::upload));
        httpServer.createContext("/v1/file/", exchange -> handle(exchange, this::download));
        httpServer.createContext("/v1/calltracelog", exchange -> handle(exchange, this::callTraceLog));
        httpServer.start();
    }

    void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
    }

    int getPort() {
        return httpServer.getAddress().getPort();
    }

    private interface Route {
        void serve(HttpExchange exchange) throws IOException, JSONException;
    }

    private void handle(HttpExchange exchange, Route route) {
        try (exchange) {
            route.serve(exchange);
        } catch (IOException | JSONException | RuntimeException ex) {
            Logger.getLogger(HttpService.class.getName()).log(Level.SEVERE, exchange.getRequestURI().toString(), ex);
        }
    }

    private void upload(HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(exchange)) {
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(contentType);
        byte[][] part = boundary.find() ? filePart(body, boundary.group(1)) : null;
        if (part == null) {
            reply(exchange, 400, new JSONObject().put("r", 1).put("message", "No multipart part named file."));
            return;
        }
        String headers = new String(part[0], StandardCharsets.UTF_8);
        Matcher name = FILENAME.matcher(headers);
        String filename = name.find() && !name.group(1).isEmpty() ? name.group(1) : "file";
        Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
        String id = String.valueOf(fileIds.incrementAndGet());
        files.put(id, part[1]);
        fileTypes.put(id, type.find() ? type.group(1) : "application/octet-stream");
        String url = server.getBaseUrl() + "/v1/file/" + id + "/" + URLEncoder.encode(filename, StandardCharsets.UTF_8);
        reply(exchange, 200, new JSONObject().put("r", 0).put("filename", url));
    }

    private void download(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String id = path.length > 3 ? path[3] : "";
        byte[] data = files.get(id);
        if (data == null || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", fileTypes.get(id));
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private void callTraceLog(HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(exchange)) {
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            callTraceLogs.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        reply(exchange, 200, new JSONObject().put("r", 0));
    }

    /**
     * Checks the X-MILATRO-AUTH token; a bad one is answered here with 401.
     */
    private boolean authorized(HttpExchange exchange) throws IOException, JSONException {
        int status = Tokens.check(server.getSecret(), exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH"));
        if (status != 0) {
            reply(exchange, 401, new JSONObject().put("r", status).put("message", "Access token is not accepted."));
        }
        return status == 0;
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The headers and the data of the multipart part named "file", or null when there is none.
     */
    private static byte[][] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            byte[] headers = java.util.Arrays.copyOfRange(body, headersStart, headersEnd);
            if (new String(headers, StandardCharsets.UTF_8).contains("name=\"file\"")) {
                return new byte[][]{headers, java.util.Arrays.copyOfRange(body, headersEnd + 4, next)};
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
