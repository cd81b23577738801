package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the push server, which can't be had here: keeps what the push library reports per
 * app key and device, prints a line per request and answers the inbox badge from what it holds.
 * Run: java stubs/pushserver/PushServer.java 8462
 */
public class PushServer {

    /** What one device of one app has reported. */
    public static class Device {
        public volatile String externalId;
        public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
        public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
        final Set<String> unread = ConcurrentHashMap.newKeySet();
    }

    /** Devices by "appkey/device_id". */
    public static final Map<String, Device> devices = new ConcurrentHashMap<>();

    private static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", PushServer::handle);
        server.start();
        System.out.println("push server listening on port " + port);
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> report = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Device device = devices.computeIfAbsent(report.get("appkey") + "/" + report.get("device_id"), key -> new Device());
        String answer = "{}";
        int status = 200;
        switch (path) {
            case "/external_id":
                device.externalId = report.get("external_id");
                break;
            case "/event":
                device.events.add(report);
                if ("present".equals(report.get("event"))) {
                    device.unread.add(report.get("id"));
                } else if ("click".equals(report.get("event"))) {
                    device.unread.remove(report.get("id"));
                }
                break;
            case "/action":
                device.hits.add(report);
                break;
            case "/badge":
                answer = "{\"badge\":" + device.unread.size() + "}";
                break;
            default:
                status = 404;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + report + " -> " + status + " " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the fields of one flat JSON object, as the library sends them. */
    static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        return fields;
    }
}
