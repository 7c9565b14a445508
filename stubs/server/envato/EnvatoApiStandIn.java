/*
 * Stand-in for the Envato Market API, which can't be reached from here. A small HTTP server on 127.0.0.1
 * (a free port) that answers the nine paths of Constants.LINK from one author's data file (author.json),
 * computed from each request: the Bearer token checked on every call, the statement filtered by
 * from_date, to_date, type and site and paged by page, the newest files by user and site. Bodies are one
 * line of JSON in the shapes the app reads. It also serves the images that the data names (files/).
 * start() points the app's Constants.LINK at it, so nothing reaches api.envato.com.
 */
package envato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.selbemex.elevator.other.Constants;

public class EnvatoApiStandIn {
    private static final String REAL_HOST = "https://api.envato.com";
    private static final File FOLDER = new File("stubs/server/envato");
    private static final Pattern V1_PUBLIC = Pattern.compile("/v1/market/([a-z-]+):([^/]*)\\.json");
    private static final List<String> PUBLIC_SETS = Arrays.asList("user-badges", "user-items-by-site", "user");
    private static final int PAGE_SIZE = 5;
    private static EnvatoApiStandIn running;

    public final String address;
    /** The author's data, as the stand-in answers it; a caller may change it between calls. */
    public JSONObject data;

    private EnvatoApiStandIn() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in once, points Constants.LINK at it, and (re)loads the author's data. */
    public static synchronized EnvatoApiStandIn start() throws IOException, JSONException {
        if (running == null) {
            running = new EnvatoApiStandIn();
            for (int i = 0; i < Constants.LINK.length; i++) {
                Constants.LINK[i] = Constants.LINK[i].replace(REAL_HOST, running.address);
            }
        }
        String text = new String(Files.readAllBytes(new File(FOLDER, "author.json").toPath()), StandardCharsets.UTF_8);
        running.data = new JSONObject(text.replace("{base}", running.address));
        return running;
    }

    public String token() {
        return data.optString("token");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // Images come from this server's files folder, because start() rewrites {base} in the
            // data to this server's address, unlike the real API, whose image URLs point to other
            // hosts.
            if (path.startsWith("/files/")) {
                File file = new File(FOLDER, "files/" + new File(path).getName());
                if (file.isFile()) {
                    send(exchange, 200, path.endsWith(".svg") ? "image/svg+xml" : "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    sendJson(exchange, 404, new JSONObject().put("error", "Not found: " + path));
                }
            } else if (!("Bearer " + token()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // The real Envato API accepts any valid token that Envato issues; this server
                // accepts only the single token in its data, compared exactly with the Bearer
                // header, while /files/ answers without any token.
                sendJson(exchange, 401, new JSONObject().put("message", "Unauthorized"));
            } else {
                answer(exchange, path, query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        switch (path) {
            case "/v1/market/private/user/account.json":
                sendJson(exchange, 200, new JSONObject().put("account", data.getJSONObject("account")));
                return;
            case "/v1/market/private/user/username.json":
                sendJson(exchange, 200, new JSONObject().put("username", data.getString("username")));
                return;
            case "/v1/market/private/user/earnings-and-sales-by-month.json":
                sendJson(exchange, 200, new JSONObject().put("earnings-and-sales-by-month", data.getJSONArray("earnings-and-sales-by-month")));
                return;
            case "/v3/market/author/sales":
                send(exchange, 200, "application/json", data.getJSONArray("sales").toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "/v3/market/user/statement":
                send(exchange, 200, "application/json", statement(query).toString().getBytes(StandardCharsets.UTF_8));
                return;
        }
        Matcher matcher = V1_PUBLIC.matcher(path);
        if (!matcher.matches()) {
            sendJson(exchange, 404, new JSONObject().put("error", "Not found: " + path));
            return;
        }
        String set = matcher.group(1);
        String[] args = matcher.group(2).split(",");
        // On the real API the public v1 sets answer for any existing author; here only the one
        // username in the data is known (case ignored), and every other name gets a 404.
        if (!args[0].equalsIgnoreCase(data.getString("username"))) {
            sendJson(exchange, 404, new JSONObject().put("error", "Unknown user: " + args[0]));
            return;
        }
        if (set.equals("new-files-from-user")) {
            String site = args.length > 1 ? args[1].toLowerCase() : "";
            JSONObject files = data.getJSONObject("new-files-from-user");
            if (files.has(site)) {
                sendJson(exchange, 200, new JSONObject().put(set, files.getJSONArray(site)));
            } else {
                sendJson(exchange, 404, new JSONObject().put("error", "Unknown site: " + site));
            }
        } else if (PUBLIC_SETS.contains(set)) {
            sendJson(exchange, 200, new JSONObject().put(set, data.get(set)));
        } else {
            sendJson(exchange, 404, new JSONObject().put("error", "Not found: " + path));
        }
    }

    /** The statement entries (newest first) that match the filter, one page of them. */
    private JSONArray statement(Map<String, String> query) throws JSONException {
        JSONArray all = data.getJSONArray("statement");
        JSONArray matching = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            String day = entry.getString("date").substring(0, 10);
            if (query.containsKey("from_date") && day.compareTo(query.get("from_date")) < 0) continue;
            if (query.containsKey("to_date") && day.compareTo(query.get("to_date")) > 0) continue;
            if (query.containsKey("type") && !entry.getString("type").equals(query.get("type"))) continue;
            if (query.containsKey("site") && !entry.optString("site").equals(query.get("site"))) continue;
            matching.put(entry);
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, matching.length()); i++) {
            result.put(matching.get(i));
        }
        return result;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
