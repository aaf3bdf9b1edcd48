/*
 * Stand-in for the media servers the app downloads from (manifests, segments, images): a static HTTP file server
 * on 127.0.0.1 at a free port over a directory that a run or test writes. GET and HEAD answer a file with its
 * length and type, a GET with a Range header the part asked for (206, Content-Range); a POST is a DRM licence
 * server's, which refuses every key request (403) and keeps and prints its body; anything else is 404. A path with a
 * file '<path>.dai.json' beside it is a DAI ad endpoint: a GET is answered 405, a POST 201 with that file's JSON (the
 * ad definition). It keeps the path of every request, as a server's access log does.
 */
package host.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Path root;
    private HttpServer server;
    private final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.List<String> licenceRequests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public MediaServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public synchronized MediaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The base URL of the directory, e.g. http://127.0.0.1:41234/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bodies of the licence requests refused so far, in order. */
    public java.util.List<String> licenceRequests() {
        return licenceRequests;
    }

    /** The paths requested so far, in order (e.g. {@code /a/manifest.mpd}). */
    public java.util.List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        Path dai = root.resolve(exchange.getRequestURI().getPath().substring(1) + ".dai.json").normalize();
        if (dai.startsWith(root) && Files.isRegularFile(dai)) {
            // A DAI ad endpoint: only a POST gets the ad definition.
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] json = post ? Files.readAllBytes(dai) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(post ? 201 : 405, post ? json.length : -1);
            if (post) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(json);
                }
            }
            exchange.close();
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            licenceRequests.add(body);
            System.out.println("licence server: refused " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".mpd") ? "application/dash+xml" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") || name.endsWith(".m4s") ? "video/mp4"
                : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] bytes = Files.readAllBytes(file);
        int from = 0;
        int to = bytes.length - 1;
        int status = 200;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches() && !range.group(1).isEmpty()) {
            // bytes=from-[to]: the part asked for, as 206 Partial Content; a start past the end is 416.
            from = Integer.parseInt(range.group(1));
            to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        int length = to - from + 1;
        if (head) {
            // A HEAD answer has no body but tells the length a GET would send.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
        }
        exchange.sendResponseHeaders(status, head ? -1 : length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, from, length);
            }
        }
        exchange.close();
    }
}
