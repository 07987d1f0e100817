/*
 * Stand-in for the stats server, an ad-attribution service that is not rebuilt here. It listens on
 * 127.0.0.1, prints every request it gets and answers each with 200 and
 * {"rawDeeplink": ..., "transactionId": <a fresh id>}, the link computed from the request's
 * clientData. The example runner and the tests start it and read what it received.
 */
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsServer {
    public static class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private StatsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Listens on the port, or on a free one for 0.
     */
    public static StatsServer start(int port) throws IOException {
        return new StatsServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Waits up to ten seconds for a request to a path starting with the given one, with the given
     * eventCategory (any for -1), and takes its body from the received list.
     */
    public JSONObject take(String path, int eventCategory) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            for (Request request : received) {
                if (request.path.startsWith(path)
                        && (eventCategory == -1 || request.body.optInt("eventCategory") == eventCategory)) {
                    received.remove(request);
                    return request.body;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No request to " + path + " with event " + eventCategory);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println("[stats server] " + exchange.getRequestMethod() + " " + path + " " + text);
        byte[] answer;
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            received.add(new Request(path, body));
            answer = new JSONObject()
                    .put("rawDeeplink", rawDeeplink(body.optJSONObject("clientData")))
                    .put("transactionId", UUID.randomUUID().toString())
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * The deep link, else the Facebook deferred app link, else the referrer's deeplink parameter
     * or a link whose query is the whole referrer; an empty string without any of them.
     */
    private static String rawDeeplink(JSONObject clientData) {
        if (clientData == null) return "";
        if (clientData.has("deeplink")) return clientData.optString("deeplink");
        if (clientData.has("facebookDeferredApplink")) return clientData.optString("facebookDeferredApplink");
        if (!clientData.has("referrer")) return "";
        String referrer = clientData.optString("referrer");
        String query = referrer.substring(referrer.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            if (pair.startsWith("deeplink=")) {
                return URLDecoder.decode(pair.substring("deeplink=".length()), StandardCharsets.UTF_8);
            }
        }
        return "referrer://install?" + query;
    }
}
