/*
 * SubscriptionServer: a local stand-in for the carrier's subscription (billing)
 * service, used when testing the game's subscription check
 * (SubscriptionCanvas / mrcMIDlet). It is NOT the real service.
 *
 * It answers "X" (unpaid) for every subscriber. Only Java code holding the
 * instance (tests) can add a subscriber to `paid`, who then gets "OK".
 *
 * Run: java stubs/SubscriptionServer.java [port]   (default 8765, 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriptionServer {
    public final Set<String> paid = ConcurrentHashMap.newKeySet();
    public volatile String lastQuery;
    private final HttpServer server;

    public SubscriptionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() { return server.getAddress().getPort(); }
    public void start() { server.start(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String answer = "X";
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (body.isEmpty() && ex.getRequestURI().getRawQuery() != null) {
                body = ex.getRequestURI().getRawQuery();
            }
            lastQuery = body;
            Map<String, String> form = parse(body);
            String who = pick(form, "SU", "subid", "U");
            if (who != null && paid.contains(who)) answer = "OK";
        } catch (RuntimeException e) {
            answer = "X";
        }
        byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    // The MIDlet appends getAppProperty() results, so a missing value arrives as "null".
    private static String pick(Map<String, String> form, String... keys) {
        for (String k : keys) {
            String v = form.get(k);
            if (v != null && !v.isEmpty() && !v.equals("null")) return v;
        }
        return null;
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.putIfAbsent(decode(k), decode(v));
        }
        return form;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        SubscriptionServer s = new SubscriptionServer(port);
        s.start();
        System.out.println("SubscriptionServer (stand-in, answers X) listening on http://127.0.0.1:" + s.getPort() + "/");
    }
}
