// Stand-in for the app's API server (paths under /v1), which cannot be had here. It keeps its
// state in memory, seeded from stubs/seed.json, and computes each answer from that state and the
// requests before it. Built on the JDK's com.sun.net.httpserver and org.json.
package app.dravotra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request passes through one synchronized handler, which strips the /v1 prefix.
 * Registration, the version check, themes and the single log post need no token. Every other call
 * needs an Authorization header matching a token issued by an earlier registration, or it gets
 * 401. Replies are JSON, and any exception becomes a 500 with the error text. Registration codes
 * are used up, and task toggles, messages, usage seconds, personalization, mode overrides and PIN
 * attempts change the state that later answers read.
 */
public class StandInApiServer {
    private final JSONObject data;
    private final JSONObject child;
    private final JSONArray devices = new JSONArray();
    private final JSONArray logs = new JSONArray();
    private final HttpServer server;

    private String overrideMode;
    private long overrideUntil;
    private int attemptsRemaining;
    private long pinLockedUntil;

    /** Starts it on 127.0.0.1 at the port of the dravotra.api_base_url setting. */
    public static StandInApiServer start() throws Exception {
        return new StandInApiServer(URI.create(System.getProperty("dravotra.api_base_url")).getPort());
    }

    private StandInApiServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "seed.json")), StandardCharsets.UTF_8));
        child = data.getJSONObject("child");
        attemptsRemaining = data.getInt("pin_attempts");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The log entries the clients have posted, as a JSON array. */
    public synchronized String logs() {
        return logs.toString();
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

        if (!path.startsWith("/v1/")) {
            send(exchange, 404, error("Not found: " + path));
            return;
        }
        path = path.substring(3);

        // Calls that carry no token
        if (method.equals("POST") && path.equals("/devices/register")) {
            register(exchange, request, base);
            return;
        }
        if (method.equals("GET") && path.equals("/client/version")) {
            String current = query(exchange, "current_version");
            String latest = data.getString("latest_version");
            send(exchange, 200, new JSONObject()
                    .put("update_available", compareVersions(current, latest) < 0)
                    .put("latest_version", latest));
            return;
        }
        if (method.equals("GET") && path.equals("/themes")) {
            JSONArray themes = new JSONArray();
            for (int i = 0; i < data.getJSONArray("themes").length(); i++) {
                JSONObject theme = new JSONObject(data.getJSONArray("themes").getJSONObject(i).toString());
                theme.put("thumbnail_url", base + theme.getString("thumbnail_url"));
                theme.put("image_url", base + theme.getString("image_url"));
                themes.put(theme);
            }
            send(exchange, 200, new JSONObject().put("themes", themes));
            return;
        }
        if (method.equals("POST") && path.equals("/client/log")) {
            logs.put(request);
            send(exchange, 200, new JSONObject().put("logged", logs.length()));
            return;
        }

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject device = null;
        for (int i = 0; i < devices.length(); i++) {
            if (("Bearer " + devices.getJSONObject(i).getString("token")).equals(auth)) {
                device = devices.getJSONObject(i);
            }
        }
        if (device == null) {
            send(exchange, 401, error("Unknown device token"));
            return;
        }

        String childPath = "/dashboard/" + child.getString("id");
        if (method.equals("GET") && path.equals("/client/status")) {
            send(exchange, 200, new JSONObject()
                    .put("mode", currentMode())
                    .put("child_id", child.getString("id"))
                    .put("device_id", device.getString("id"))
                    .put("dashboard_url", child.getString("dashboard_url"))
                    .put("allowed_apps", child.getJSONArray("allowed_apps"))
                    .put("blocked_apps", child.getJSONArray("blocked_apps")));
        } else if (method.equals("POST") && path.equals("/client/logs")) {
            JSONArray entries = request.optJSONArray("logs");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                logs.put(entries.get(i));
            }
            send(exchange, 200, new JSONObject().put("logged", logs.length()));
        } else if (method.equals("POST") && path.equals("/client/website-usage")) {
            JSONArray usage = request.getJSONArray("usage");
            JSONObject budget = data.getJSONObject("budget");
            for (int i = 0; i < usage.length(); i++) {
                budget.put("used_seconds", budget.getLong("used_seconds") + usage.getJSONObject(i).getLong("seconds_used"));
            }
            send(exchange, 200, new JSONObject().put("used_seconds", budget.getLong("used_seconds")));
        } else if (method.equals("POST") && path.equals("/parent/verify-pin")) {
            verifyPin(exchange, request);
        } else if (method.equals("POST") && path.matches("/children/[^/]+/mode/temporary")) {
            temporaryMode(exchange, request, path.split("/")[2]);
        } else if (method.equals("GET") && path.startsWith("/dashboard/")) {
            if (!path.equals(childPath)) {
                send(exchange, 404, error("Unknown child"));
                return;
            }
            send(exchange, 200, new JSONObject()
                    .put("child", new JSONObject().put("id", child.getString("id"))
                            .put("name", child.getString("name")).put("mode", currentMode()))
                    .put("schedules", data.getJSONArray("schedules"))
                    .put("tasks", data.getJSONArray("tasks"))
                    .put("budget", data.getJSONObject("budget"))
                    .put("habitica", data.getJSONObject("habitica"))
                    .put("habits", data.getJSONArray("habits"))
                    .put("personalization", data.getJSONObject("personalization"))
                    .put("messages", data.getJSONArray("messages")));
        } else if (method.equals("POST") && path.equals(childPath + "/toggle-task")) {
            JSONArray tasks = data.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (task.getString("id").equals(request.optString("task_id"))) {
                    task.put("completed", request.getBoolean("completed"));
                    send(exchange, 200, new JSONObject().put("task", task));
                    return;
                }
            }
            send(exchange, 404, error("Unknown task"));
        } else if (method.equals("POST") && path.equals(childPath + "/messages")) {
            String text = request.optString("text").trim();
            if (text.isEmpty()) {
                send(exchange, 400, error("Empty message"));
                return;
            }
            JSONObject message = new JSONObject().put("sender", child.getString("name")).put("text", text);
            data.getJSONArray("messages").put(message);
            send(exchange, 200, new JSONObject().put("message", message));
        } else if (method.equals("POST") && path.equals(childPath + "/personalization")) {
            personalize(exchange, request, base);
        } else {
            send(exchange, 404, error("Not found: " + method + " " + path));
        }
    }

    private void register(HttpExchange exchange, JSONObject request, String base) throws Exception {
        String code = request.optString("code");
        JSONObject codes = data.getJSONObject("registration_codes");
        if (!codes.has(code)) {
            send(exchange, 404, error("Unknown or already used registration code"));
            return;
        }
        String deviceName = codes.getString(code);
        codes.remove(code);
        JSONObject device = new JSONObject()
                .put("id", "device-" + (devices.length() + 1))
                .put("token", UUID.randomUUID().toString())
                .put("name", deviceName);
        devices.put(device);
        send(exchange, 200, new JSONObject()
                .put("device_token", device.getString("token"))
                .put("device_name", deviceName)
                .put("api_check_url", base + "/v1/client/status"));
    }

    private void verifyPin(HttpExchange exchange, JSONObject request) throws Exception {
        if (!child.getString("id").equals(request.optString("child_id"))) {
            send(exchange, 404, error("Unknown child"));
            return;
        }
        long now = System.currentTimeMillis();
        if (now < pinLockedUntil) {
            send(exchange, 423, error("PIN entry is locked").put("locked", true)
                    .put("attempts_remaining", 0).put("lockout_seconds", (pinLockedUntil - now + 999) / 1000));
            return;
        }
        if (child.getString("pin").equals(request.optString("pin"))) {
            attemptsRemaining = data.getInt("pin_attempts");
            send(exchange, 200, new JSONObject().put("verified", true));
            return;
        }
        attemptsRemaining--;
        if (attemptsRemaining > 0) {
            send(exchange, 403, error("Incorrect PIN").put("attempts_remaining", attemptsRemaining));
            return;
        }
        attemptsRemaining = data.getInt("pin_attempts");
        pinLockedUntil = now + data.getLong("lockout_seconds") * 1000;
        send(exchange, 423, error("Too many incorrect attempts").put("locked", true)
                .put("attempts_remaining", 0).put("lockout_seconds", data.getLong("lockout_seconds")));
    }

    private void temporaryMode(HttpExchange exchange, JSONObject request, String childId) throws Exception {
        String mode = request.optString("mode");
        if (!child.getString("id").equals(childId)) {
            send(exchange, 404, error("Unknown child"));
            return;
        }
        if (!mode.matches("free_time|focused|quiet_time")) {
            send(exchange, 400, error("Unknown mode: " + mode));
            return;
        }
        int minutes = request.optInt("duration_minutes", 0);
        overrideMode = mode;
        overrideUntil = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : Long.MAX_VALUE;
        send(exchange, 200, new JSONObject().put("mode", mode).put("duration_minutes", minutes));
    }

    private void personalize(HttpExchange exchange, JSONObject request, String base) throws Exception {
        String type = request.optString("background_type");
        JSONObject personalization = new JSONObject().put("background_type", type);
        if (type.equals("curated")) {
            JSONObject theme = null;
            JSONArray themes = data.getJSONArray("themes");
            for (int i = 0; i < themes.length(); i++) {
                if (themes.getJSONObject(i).getInt("id") == request.optInt("theme_id", -1)) {
                    theme = themes.getJSONObject(i);
                }
            }
            if (theme == null) {
                send(exchange, 404, error("Unknown theme"));
                return;
            }
            personalization.put("background_theme_id", theme.getInt("id"))
                    .put("background_url", base + theme.getString("image_url"))
                    .put("background_title", theme.getString("name"))
                    .put("gradient_fallback", new JSONObject()
                            .put("start", theme.getString("gradient_start")).put("end", theme.getString("gradient_end")));
        } else {
            JSONObject dynamic = data.getJSONObject("dynamic_backgrounds").optJSONObject(type);
            if (dynamic == null) {
                send(exchange, 400, error("Unknown background type: " + type));
                return;
            }
            String image = dynamic.getString("image");
            personalization.put("background_theme_id", -1)
                    .put("background_url", image.isEmpty() ? "" : base + image)
                    .put("background_title", dynamic.getString("title"))
                    .put("gradient_fallback", new JSONObject()
                            .put("start", dynamic.getString("start")).put("end", dynamic.getString("end")));
        }
        data.put("personalization", personalization);
        send(exchange, 200, new JSONObject().put("personalization", personalization));
    }

    private String currentMode() throws Exception {
        if (overrideMode != null && System.currentTimeMillis() < overrideUntil) {
            return overrideMode;
        }
        return child.getString("mode");
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
