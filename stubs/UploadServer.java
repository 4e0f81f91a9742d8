/*
 * Stand-in for the shop's image upload server, which can't be had here. Not the real server.
 * It listens on loopback only, takes the app's multipart POST, stores its "file" part in memory under
 * /files/<businessType>/<sessionId>/<n>.jpg and answers {"status":"OK","result":{"url":...}} with the URL
 * that gives the stored bytes back (GET). A POST without a "file" part is answered 400.
 * Start: java stubs/UploadServer.java [port]   (port 8090 when none is given)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger();

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the page hands the app with jsImageUrlToNative. */
    public String uploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/io/image/add-without-logging";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        URI uri = exchange.getRequestURI();
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = files.get(uri.getPath());
            reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] file = at < 0 ? null : filePart(body, type.substring(at + 9).replace("\"", ""));
        if (file == null) {
            reply(exchange, 400, "{\"status\":\"ERROR\",\"message\":\"no file part\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = "/files/" + query(uri, "businessType") + "/" + query(uri, "sessionId") + "/" + count.incrementAndGet() + ".jpg";
        files.put(path, file);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        reply(exchange, 200, ("{\"status\":\"OK\",\"result\":{\"url\":\"" + url + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    private static String query(URI uri, String name) {
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "none";
    }

    /** The body of the part named "file", or null. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            int headers = start + delimiter.length;
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            int end = content < 0 ? -1 : indexOf(body, delimiter, content + 4);
            if (end < 0) {
                return null;
            }
            if (new String(body, headers, content - headers, StandardCharsets.UTF_8).contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, content + 4, end);
            }
            start = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("upload server: " + server.uploadUrl());
    }
}
