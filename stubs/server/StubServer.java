/*
 * Stand-in, on this machine, for the two servers the app talks to and that can't be reached here:
 * - the trends feed host: GET /feed?pn=p<code> answers the file <code>.xml of a folder, and 404
 *   for a code that has no file;
 * - GCMLantano's registration service: GET /gcm?reg=&app=&user=&so= keeps the registration and
 *   answers "1" when all four are present and non-blank, else "0".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    private final HttpServer server;
    private final File feedFolder;
    private final List<Map<String, String>> registrations =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public StubServer(File feedFolder) throws IOException {
        this.feedFolder = feedFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed", this::serveFeed);
        server.createContext("/gcm", this::register);
        server.start();
    }

    /** The feed's address in the form of Requests.URL_TRENDS, for the trends.url setting. */
    public String feedUrl() {
        return address() + "/feed?pn=p[[CODE_COUNTRY]]";
    }

    public String registrationUrl() {
        return address() + "/gcm";
    }

    /** The parameters of every registration request received, oldest first. */
    public List<Map<String, String>> registrations() {
        return registrations;
    }

    public void stop() {
        server.stop(0);
    }

    private String address() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        String pn = query(exchange).get("pn");
        File feed = pn != null && pn.matches("p\\d+") ? new File(feedFolder, pn.substring(1) + ".xml") : null;
        if (feed == null || !feed.isFile()) {
            answer(exchange, 404, "No feed for " + pn);
        } else {
            answer(exchange, 200, new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8));
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> registration = query(exchange);
        registrations.add(registration);
        boolean complete = true;
        for (String key : new String[]{"reg", "app", "user", "so"}) {
            String value = registration.get(key);
            complete &= value != null && !value.trim().isEmpty();
        }
        answer(exchange, 200, complete ? "1" : "0");
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
