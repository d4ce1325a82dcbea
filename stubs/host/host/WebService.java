/*
 * Stand-in for the web service, not reachable here: an HTTP server on 127.0.0.1, pairings in memory. GET
 * .../status/bt3/{address}: 200, 404 once paired. POST .../pair {bt3, bt4, cid}: stored, 200; a bad or taken one:
 * 400 [{"description", "recommendation"}]. start() points the JVM's HTTP proxy at it; the app's URLs stay.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    private static final String BASE = "/services/proxy/users/bluetooth/";

    public final Map<String, JSONObject> pairings = new ConcurrentHashMap<>();
    private final HttpServer server;

    private WebService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static WebService start() throws IOException {
        return new WebService();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 404;
        String body = "";
        if (method.equals("GET") && path.startsWith(BASE + "status/bt3/")) {
            status = pairings.containsKey(path.substring(BASE.length() + 11)) ? 404 : 200;
        } else if (method.equals("POST") && path.equals(BASE + "pair")) {
            body = pair(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            status = body.isEmpty() ? 200 : 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Stores the pairing: "" when done, else the error body. */
    private String pair(String request) {
        try {
            JSONObject pairing = new JSONObject(request);
            for (String field : new String[] {"bt3", "bt4", "cid"}) {
                if (pairing.optString(field).isEmpty()) {
                    return error("Missing " + field + ".", null);
                }
            }
            if (pairings.putIfAbsent(pairing.getString("bt3"), pairing) != null) {
                return error("This watch is already paired.", "Unpair the watch from its account first.");
            }
            return "";
        } catch (JSONException e) {
            return error("Bad request: " + e.getMessage(), null);
        }
    }

    private static String error(String description, String recommendation) {
        try {
            return new JSONArray().put(new JSONObject().put("description", description)
                    .put("recommendation", recommendation == null ? JSONObject.NULL : recommendation)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
