/*
 * HomeAssistantStandIn: a plain stand-in for a Home Assistant server, for running the app in its
 * host (Robolectric) and in tests. Home Assistant commands other machines (lights, switches,
 * cameras, vacuums), so it is not rebuilt here: this serves just what the app calls, from the data
 * in the classpath resource /homeassistant/data.json, on a loopback port:
 *   GET /api/states, /api/states/<entity_id>, /api/history/period/<start>?filter_entity_id=&end_time=
 *       (header "Authorization: Bearer <token>", 401 otherwise);
 *   GET /api/camera_proxy/<camera>?token=... (one JPEG) and /api/camera_proxy_stream/<camera>?token=...
 *       (a multipart/x-mixed-replace stream of JPEG frames it draws);
 *   the websocket /api/websocket: auth, subscribe_events, lovelace/config, get_states, call_service.
 * Changes (call_service, or setState from a test) get new timestamps, go into the history and are
 * sent as state_changed events to every authenticated, subscribed socket.
 * Built on okhttp's MockWebServer 3.14.9 (which answers websocket upgrades) and Gson.
 */
package homeassistant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class HomeAssistantStandIn implements Closeable {
    /**
     * ha_version is always 2021.1.5 here, in auth_required and auth_ok alike, where Home Assistant
     * reports the version it runs.
     */
    private static final String HA_VERSION = "2021.1.5";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final int FRAMES = 20;
    private static final int FRAME_MS = 250;
    private static final String BOUNDARY = "frameboundary";
    private static final byte[][] frames = new byte[FRAMES][];

    /** The services each domain has, and what the stand-in does for them (see apply). */
    private static final Map<String, List<String>> SERVICES = new HashMap<>();
    static {
        // Only these domains and services exist here, and call_service for any other gets a
        // not_found error. Home Assistant offers the services of every integration it has loaded,
        // such as climate or cover.
        List<String> onOff = Arrays.asList("turn_on", "turn_off", "toggle");
        for (String d : Arrays.asList("light", "switch", "input_boolean", "fan")) {
            SERVICES.put(d, onOff);
        }
        SERVICES.put("automation", Arrays.asList("turn_on", "turn_off", "toggle", "trigger"));
        SERVICES.put("script", onOff);
        SERVICES.put("scene", Arrays.asList("turn_on"));
        SERVICES.put("vacuum", Arrays.asList("start", "stop", "pause", "clean_spot", "locate",
                "return_to_base", "turn_on", "turn_off"));
        SERVICES.put("alarm_control_panel", Arrays.asList("alarm_disarm", "alarm_arm_home",
                "alarm_arm_away", "alarm_arm_night"));
    }

    private final String token;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final MockWebServer server = new MockWebServer();
    /** Every entity's states, oldest first; the last one is its current state. Guarded by this. */
    private final Map<String, List<JsonObject>> timelines = new LinkedHashMap<>();
    /** Brightness and colour of lights that are off, given back when they are turned on. */
    private final Map<String, JsonObject> offLights = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<JsonObject> serviceCalls = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final JsonObject lovelace;
    private Instant lastStamp = Instant.EPOCH;
    private String url;

    public HomeAssistantStandIn(String token) {
        this.token = token;
        JsonObject data;
        try (InputStream in = HomeAssistantStandIn.class.getResourceAsStream("/homeassistant/data.json")) {
            if (in == null) {
                throw new IllegalStateException("classpath resource /homeassistant/data.json not found");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lovelace = data.getAsJsonObject("lovelace");
        load(data);
    }

    // ------------------------------------------------------------------ public API

    /** Starts on 127.0.0.1 at a free port and returns the base URL, "http://127.0.0.1:<port>". */
    public String start() throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serve(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "http://127.0.0.1:" + server.getPort();
        return url;
    }

    public String url() {
        return url;
    }

    /** A change made at the server: new last_changed and last_updated, kept in history, sent as an event. */
    public void setState(String entityId, String state) {
        setState(entityId, state, null);
    }

    /** As setState, with attributes (a JSON object) merged into the entity's; a null value removes one. */
    public void setState(String entityId, String state, String attributesJson) {
        JsonObject attrs = attributesJson == null ? null : JsonParser.parseString(attributesJson).getAsJsonObject();
        change(entityId, state, attrs, true);
    }

    /** A copy of the entity's current state, or null when unknown. */
    public synchronized JsonObject state(String entityId) {
        JsonObject s = current(entityId);
        return s == null ? null : s.deepCopy();
    }

    /** The call_service messages received, in order (copies). */
    public List<JsonObject> serviceCalls() {
        synchronized (serviceCalls) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject c : serviceCalls) {
                copy.add(c.deepCopy());
            }
            return copy;
        }
    }

    /** Waits until a call_service of that domain and service has been received (at any time so far). */
    public boolean awaitServiceCall(String domain, String service, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (serviceCalls) {
            while (true) {
                for (JsonObject c : serviceCalls) {
                    if (domain.equals(str(c, "domain")) && service.equals(str(c, "service"))) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                serviceCalls.wait(left);
            }
        }
    }

    /** The requests received ("GET /api/states", ...), in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Closes every open websocket from the server side; the app has to reconnect. */
    public void dropConnections() {
        for (Session s : takeSessions()) {
            s.ws.close(1001, "Home Assistant stand-in dropped the connection");
        }
    }

    /** The open websockets that have authenticated. */
    public synchronized int authenticatedSockets() {
        int n = 0;
        for (Session s : sessions) {
            if (s.authed) {
                n++;
            }
        }
        return n;
    }

    /** Waits until at least count sockets have authenticated. */
    public boolean awaitAuthenticatedSockets(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (authenticatedSockets() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        dropConnections();
        if (url != null) {
            server.shutdown();
        }
    }

    // ------------------------------------------------------------------ data and changes

    private void load(JsonObject data) {
        Instant now = stamp();
        JsonObject history = data.has("history") ? data.getAsJsonObject("history") : new JsonObject();
        for (JsonElement e : data.getAsJsonArray("states")) {
            JsonObject s = e.getAsJsonObject();
            String id = str(s, "entity_id");
            JsonObject attrs = resolveTimes(s.getAsJsonObject("attributes"), now).getAsJsonObject();
            List<JsonObject> line = new ArrayList<>();
            if (history.has(id)) {
                for (JsonElement p : history.getAsJsonArray(id)) {
                    Instant t = hoursAgo(now, p.getAsJsonObject().get("hours_ago").getAsDouble());
                    line.add(makeState(id, str(p.getAsJsonObject(), "state"), attrs, t, t));
                }
            }
            double ago = s.has("changed_hours_ago") ? s.get("changed_hours_ago").getAsDouble() : 0;
            Instant t = hoursAgo(now, ago);
            line.add(makeState(id, str(s, "state"), attrs, t, t));
            line.sort((a, b) -> time(a, "last_updated").compareTo(time(b, "last_updated")));
            timelines.put(id, line);
        }
    }

    /** Replaces every {"hours_from_now": n} in the data with that time's timestamp. */
    private static JsonElement resolveTimes(JsonElement e, Instant now) {
        if (e == null) {
            return new JsonObject();
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.size() == 1 && o.has("hours_from_now")) {
                return new JsonPrimitive(fmt(hoursAgo(now, -o.get("hours_from_now").getAsDouble())));
            }
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> m : o.entrySet()) {
                out.add(m.getKey(), resolveTimes(m.getValue(), now));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                out.add(resolveTimes(x, now));
            }
            return out;
        }
        return e;
    }

    private static Instant hoursAgo(Instant now, double hours) {
        return now.minusMillis(Math.round(hours * 3600_000d));
    }

    private JsonObject makeState(String id, String state, JsonObject attrs, Instant changed, Instant updated) {
        JsonObject s = new JsonObject();
        s.addProperty("entity_id", id);
        s.addProperty("state", state);
        s.add("attributes", attrs.deepCopy());
        s.addProperty("last_changed", fmt(changed));
        s.addProperty("last_updated", fmt(updated));
        JsonObject context = new JsonObject();
        context.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        context.add("parent_id", JsonNull.INSTANCE);
        context.add("user_id", JsonNull.INSTANCE);
        s.add("context", context);
        return s;
    }

    /**
     * Writes a new state as Home Assistant does: last_updated is new, last_changed only when the
     * state text changes (always when force); nothing happens when neither state nor attributes
     * change, unless force. Sends the state_changed event.
     */
    private synchronized JsonObject change(String id, String state, JsonObject attrs, boolean force) {
        List<JsonObject> line = timelines.get(id);
        if (line == null) {
            line = new ArrayList<>();
            timelines.put(id, line);
        }
        JsonObject old = line.isEmpty() ? null : line.get(line.size() - 1);
        JsonObject attributes = old == null ? new JsonObject() : old.getAsJsonObject("attributes").deepCopy();
        if (attrs != null) {
            for (Map.Entry<String, JsonElement> m : attrs.entrySet()) {
                if (m.getValue().isJsonNull()) {
                    attributes.remove(m.getKey());
                } else {
                    attributes.add(m.getKey(), m.getValue());
                }
            }
        }
        boolean stateChanged = old == null || !state.equals(str(old, "state"));
        if (!force && !stateChanged && attributes.equals(old.getAsJsonObject("attributes"))) {
            return old;
        }
        Instant now = stamp();
        Instant changed = (stateChanged || force) ? now : time(old, "last_changed");
        JsonObject neu = makeState(id, state, attributes, changed, now);
        line.add(neu);

        JsonObject data = new JsonObject();
        data.addProperty("entity_id", id);
        data.add("old_state", old == null ? JsonNull.INSTANCE : old);
        data.add("new_state", neu);
        JsonObject event = new JsonObject();
        event.addProperty("event_type", "state_changed");
        event.add("data", data);
        event.addProperty("origin", "LOCAL");
        event.addProperty("time_fired", fmt(now));
        event.add("context", neu.get("context"));
        for (Session s : sessions) {
            if (!s.authed) {
                continue;
            }
            for (Map.Entry<Integer, String> sub : s.subscriptions.entrySet()) {
                // Only state_changed events are ever produced here, so a subscription with no
                // event_type (null) gets just these. Home Assistant would pass it every event on
                // its bus, call_service events among them.
                if (sub.getValue() == null || sub.getValue().equals("state_changed")) {
                    JsonObject msg = new JsonObject();
                    msg.addProperty("id", sub.getKey());
                    msg.addProperty("type", "event");
                    msg.add("event", event);
                    s.ws.send(gson.toJson(msg));
                }
            }
        }
        return neu;
    }

    /** Performs a service call; false when the domain has no such service. */
    private synchronized boolean callService(String domain, String service, JsonObject data) {
        List<String> services = SERVICES.get(domain);
        if (services == null || !services.contains(service)) {
            return false;
        }
        List<String> ids = new ArrayList<>();
        JsonElement target = data == null ? null : data.get("entity_id");
        if (target != null && target.isJsonArray()) {
            for (JsonElement e : target.getAsJsonArray()) {
                ids.add(e.getAsString());
            }
        } else if (target != null && target.getAsString().equals("all")) {
            for (String id : timelines.keySet()) {
                if (id.startsWith(domain + ".")) {
                    ids.add(id);
                }
            }
        } else if (target != null) {
            ids.add(target.getAsString());
        }
        for (String id : ids) {
            JsonObject cur = current(id);
            // Home Assistant ignores entities it does not have, and those of another domain.
            if (cur != null && id.startsWith(domain + ".")) {
                apply(domain, service, id, str(cur, "state"), data);
            }
        }
        return true;
    }

    private void apply(String domain, String service, String id, String state, JsonObject data) {
        JsonObject attrs = new JsonObject();
        String now = fmt(stamp());
        switch (domain) {
            case "light":
                light(service, id, state, data);
                return;
            case "script":
                if (!service.equals("turn_off")) {
                    attrs.addProperty("last_triggered", now);
                }
                change(id, state, attrs, false);
                return;
            case "scene":
                change(id, now, null, false);
                return;
            case "vacuum":
                vacuum(service, id, state);
                return;
            case "alarm_control_panel":
                change(id, service.equals("alarm_disarm") ? "disarmed" : "armed_" + service.substring("alarm_arm_".length()), null, false);
                return;
            default:
                if (service.equals("trigger")) {
                    attrs.addProperty("last_triggered", now);
                    change(id, state, attrs, false);
                } else {
                    change(id, onOff(service, state), null, false);
                }
        }
    }

    private static String onOff(String service, String state) {
        if (service.equals("toggle")) {
            return state.equals("on") ? "off" : "on";
        }
        return service.equals("turn_on") ? "on" : "off";
    }

    /** Lights: brightness (a number or a numeric string, 0 turns off) and rgb_color, kept while off. */
    private void light(String service, String id, String state, JsonObject data) {
        String target = onOff(service, state);
        JsonObject attrs = new JsonObject();
        if (target.equals("on") && data != null && data.has("brightness")) {
            long b = Math.max(0, Math.min(255, Math.round(Double.parseDouble(data.get("brightness").getAsString()))));
            if (b == 0) {
                target = "off";
            } else {
                attrs.addProperty("brightness", b);
            }
        }
        if (target.equals("on") && data != null && data.has("rgb_color")) {
            attrs.add("rgb_color", data.get("rgb_color"));
        }
        JsonObject cur = current(id).getAsJsonObject("attributes");
        if (target.equals("on")) {
            JsonObject kept = offLights.remove(id);
            if (!attrs.has("brightness")) {
                attrs.add("brightness", cur.has("brightness") ? cur.get("brightness")
                        : kept != null && kept.has("brightness") ? kept.get("brightness") : gson.toJsonTree(255));
            }
            if (!attrs.has("rgb_color") && !cur.has("rgb_color") && kept != null && kept.has("rgb_color")) {
                attrs.add("rgb_color", kept.get("rgb_color"));
            }
        } else if (state.equals("on")) {
            JsonObject kept = new JsonObject();
            for (String k : Arrays.asList("brightness", "rgb_color")) {
                if (cur.has(k)) {
                    kept.add(k, cur.get(k));
                    attrs.add(k, JsonNull.INSTANCE);
                }
            }
            offLights.put(id, kept);
        }
        change(id, target, attrs, false);
    }

    private void vacuum(String service, String id, String state) {
        JsonObject attrs = new JsonObject();
        String target;
        switch (service) {
            case "start":
            case "turn_on":
            case "clean_spot":
                target = "cleaning";
                break;
            case "stop":
                target = "idle";
                break;
            case "pause":
                target = "paused";
                break;
            case "return_to_base":
            case "turn_off":
                target = "returning";
                break;
            default: // locate: it beeps where it is
                target = state;
                attrs.addProperty("status", "Hi, I'm over here!");
        }
        if (!service.equals("locate")) {
            attrs.addProperty("status", target.substring(0, 1).toUpperCase() + target.substring(1));
        }
        change(id, target, attrs, false);
    }

    private JsonObject current(String id) {
        List<JsonObject> line = timelines.get(id);
        return line == null || line.isEmpty() ? null : line.get(line.size() - 1);
    }

    /** The history of one entity from start to end, oldest first, as GET /api/history/period gives it. */
    private synchronized JsonArray history(String id, Instant start, Instant end, boolean minimal) {
        JsonArray out = new JsonArray();
        List<JsonObject> line = timelines.get(id);
        if (line == null) {
            return out;
        }
        JsonObject atStart = null;
        for (JsonObject s : line) {
            if (!time(s, "last_updated").isAfter(start)) {
                atStart = s;
            }
        }
        if (atStart != null) {
            // The state in force at the start, stamped with the start time.
            JsonObject first = atStart.deepCopy();
            first.addProperty("last_changed", fmt(start));
            first.addProperty("last_updated", fmt(start));
            out.add(first);
        }
        for (JsonObject s : line) {
            Instant t = time(s, "last_changed");
            // Only state changes count; attribute-only updates keep their last_changed.
            if (t.isAfter(start) && !t.isAfter(end) && str(s, "last_changed").equals(str(s, "last_updated"))) {
                // With minimal_response, every entry after the first is shortened, the last one
                // included, where Home Assistant also keeps the last state in full.
                if (minimal && out.size() > 0) {
                    JsonObject m = new JsonObject();
                    m.add("state", s.get("state"));
                    m.add("last_changed", s.get("last_changed"));
                    out.add(m);
                } else {
                    out.add(s.deepCopy());
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ HTTP

    private MockResponse serve(RecordedRequest r) {
        String raw = r.getPath() == null ? "/" : r.getPath();
        synchronized (requests) {
            requests.add(r.getMethod() + " " + raw);
        }
        int q = raw.indexOf('?');
        String path = q < 0 ? raw : raw.substring(0, q);
        Map<String, String> params = new HashMap<>();
        if (q >= 0) {
            for (String pair : raw.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        if (path.equals("/api/websocket")) {
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        // Any method but GET gets 405 here, where Home Assistant's REST API also takes POST, for
        // instance to call a service or set a state.
        if (!r.getMethod().equals("GET")) {
            return text(405, "405: Method Not Allowed");
        }
        if (path.startsWith("/api/camera_proxy_stream/")) {
            return camera(decode(path.substring("/api/camera_proxy_stream/".length())), params, r, true);
        }
        if (path.startsWith("/api/camera_proxy/")) {
            return camera(decode(path.substring("/api/camera_proxy/".length())), params, r, false);
        }
        if (!authorized(r)) {
            return text(401, "401: Unauthorized");
        }
        if (path.equals("/api/") || path.equals("/api")) {
            return json(200, JsonParser.parseString("{\"message\":\"API running.\"}"));
        }
        if (path.equals("/api/states")) {
            JsonArray all = new JsonArray();
            synchronized (this) {
                for (String id : timelines.keySet()) {
                    all.add(current(id).deepCopy());
                }
            }
            return json(200, all);
        }
        if (path.startsWith("/api/states/")) {
            JsonObject s = state(decode(path.substring("/api/states/".length())));
            return s == null ? json(404, JsonParser.parseString("{\"message\":\"Entity not found.\"}")) : json(200, s);
        }
        if (path.equals("/api/history/period") || path.startsWith("/api/history/period/")) {
            Instant start;
            Instant end;
            try {
                String from = path.length() > "/api/history/period/".length()
                        ? decode(path.substring("/api/history/period/".length())) : "";
                start = from.isEmpty() ? stamp().minus(1, ChronoUnit.DAYS) : parseTime(from);
                String to = params.get("end_time");
                end = to == null || to.isEmpty() ? start.plus(1, ChronoUnit.DAYS) : parseTime(to);
            } catch (RuntimeException e) {
                return json(400, JsonParser.parseString("{\"message\":\"Invalid datetime\"}"));
            }
            List<String> ids = new ArrayList<>();
            String filter = params.get("filter_entity_id");
            if (filter != null && !filter.isEmpty()) {
                ids.addAll(Arrays.asList(filter.split(",")));
            } else {
                synchronized (this) {
                    ids.addAll(timelines.keySet());
                }
            }
            JsonArray out = new JsonArray();
            for (String id : ids) {
                JsonArray h = history(id.trim(), start, end, params.containsKey("minimal_response"));
                if (h.size() > 0) {
                    out.add(h);
                }
            }
            return json(200, out);
        }
        return text(404, "404: Not Found");
    }

    private boolean authorized(RecordedRequest r) {
        return ("Bearer " + token).equals(r.getHeader("Authorization"));
    }

    /** A camera's picture: the Bearer header or the camera's own access_token in ?token= lets one in. */
    private MockResponse camera(String id, Map<String, String> params, RecordedRequest r, boolean stream) {
        JsonObject cam = state(id);
        if (cam == null || !id.startsWith("camera.")) {
            return text(404, "404: Not Found");
        }
        JsonObject attrs = cam.getAsJsonObject("attributes");
        String camToken = attrs.has("access_token") ? attrs.get("access_token").getAsString() : null;
        if (!authorized(r) && (camToken == null || !camToken.equals(params.get("token")))) {
            return text(401, "401: Unauthorized");
        }
        if (!stream) {
            return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(frame(0)));
        }
        Buffer body = new Buffer();
        // The stream stops after FRAMES frames, about 5 s at FRAME_MS each, where Home Assistant
        // keeps sending frames for as long as the client reads.
        for (int i = 0; i < FRAMES; i++) {
            byte[] jpeg = frame(i);
            body.writeUtf8("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n");
            body.write(jpeg);
            body.writeUtf8("\r\n");
        }
        return new MockResponse()
                .setHeader("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY)
                .setBody(body)
                .throttleBody(body.size() / FRAMES, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    /** A 320x240 frame: a colour that turns with the frame number, and that many white marks. */
    private static synchronized byte[] frame(int n) {
        if (frames[n] == null) {
            frames[n] = draw(n);
        }
        return frames[n];
    }

    private static byte[] draw(int n) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((n % FRAMES) / (float) FRAMES, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        for (int i = 0; i <= n; i++) {
            g.fillRect(10 + (i % 10) * 30, 10 + (i / 10) * 30, 20, 20);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(gson.toJson(body));
    }

    private static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody(body);
    }

    // ------------------------------------------------------------------ websocket

    private synchronized List<Session> takeSessions() {
        List<Session> open = new ArrayList<>(sessions);
        sessions.clear();
        notifyAll();
        return open;
    }

    private final class Session extends WebSocketListener {
        WebSocket ws;
        boolean authed;
        int lastId;
        final Map<Integer, String> subscriptions = new LinkedHashMap<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (HomeAssistantStandIn.this) {
                ws = webSocket;
                sessions.add(this);
            }
            send("{\"type\":\"auth_required\",\"ha_version\":\"" + HA_VERSION + "\"}");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject msg;
            try {
                msg = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                msg = new JsonObject();
            }
            String type = str(msg, "type");
            synchronized (HomeAssistantStandIn.this) {
                if (!authed) {
                    if ("auth".equals(type) && token.equals(str(msg, "access_token"))) {
                        authed = true;
                        HomeAssistantStandIn.this.notifyAll();
                        send("{\"type\":\"auth_ok\",\"ha_version\":\"" + HA_VERSION + "\"}");
                    } else {
                        send("{\"type\":\"auth_invalid\",\"message\":\"Invalid access token or password\"}");
                        sessions.remove(this);
                        webSocket.close(1000, "auth_invalid");
                    }
                    return;
                }
                int id = msg.has("id") && msg.get("id").isJsonPrimitive() ? msg.get("id").getAsInt() : -1;
                if (id < 0) {
                    error(id, "invalid_format", "Message incorrectly formatted.");
                } else if (id <= lastId) {
                    error(id, "id_reuse", "Identifier values have to increase.");
                } else {
                    lastId = id;
                    try {
                        handle(id, type, msg);
                    } catch (RuntimeException e) {
                        error(id, "home_assistant_error", String.valueOf(e.getMessage()));
                    }
                }
            }
        }

        private void handle(int id, String type, JsonObject msg) {
            switch (type == null ? "" : type) {
                case "subscribe_events":
                    subscriptions.put(id, str(msg, "event_type"));
                    result(id, JsonNull.INSTANCE);
                    break;
                case "unsubscribe_events":
                    if (subscriptions.remove(msg.get("subscription").getAsInt()) != null) {
                        result(id, JsonNull.INSTANCE);
                    } else {
                        error(id, "not_found", "Subscription not found.");
                    }
                    break;
                case "lovelace/config":
                    result(id, lovelace.deepCopy());
                    break;
                case "get_states":
                    JsonArray all = new JsonArray();
                    for (String e : timelines.keySet()) {
                        all.add(current(e));
                    }
                    result(id, all);
                    break;
                case "call_service":
                    synchronized (serviceCalls) {
                        serviceCalls.add(msg.deepCopy());
                        serviceCalls.notifyAll();
                    }
                    JsonObject data = msg.has("service_data") ? msg.getAsJsonObject("service_data") : new JsonObject();
                    if (callService(str(msg, "domain"), str(msg, "service"), data)) {
                        result(id, JsonNull.INSTANCE);
                    } else {
                        error(id, "not_found", "Service not found.");
                    }
                    break;
                case "ping":
                    send("{\"id\":" + id + ",\"type\":\"pong\"}");
                    break;
                default:
                    error(id, "unknown_command", "Unknown command.");
            }
        }

        private void result(int id, JsonElement result) {
            JsonObject r = new JsonObject();
            r.addProperty("id", id);
            r.addProperty("type", "result");
            r.addProperty("success", true);
            r.add("result", result);
            send(gson.toJson(r));
        }

        private void error(int id, String code, String message) {
            JsonObject e = new JsonObject();
            e.addProperty("code", code);
            e.addProperty("message", message);
            JsonObject r = new JsonObject();
            r.addProperty("id", id);
            r.addProperty("type", "result");
            r.addProperty("success", false);
            r.add("error", e);
            send(gson.toJson(r));
        }

        private void send(String text) {
            ws.send(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            gone();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            synchronized (HomeAssistantStandIn.this) {
                sessions.remove(this);
                HomeAssistantStandIn.this.notifyAll();
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Now, never equal to or before the last stamp given, so every change has a time of its own. */
    private synchronized Instant stamp() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MICROS);
        if (!now.isAfter(lastStamp)) {
            now = lastStamp.plus(1, ChronoUnit.MICROS);
        }
        lastStamp = now;
        return now;
    }

    private static String fmt(Instant t) {
        return ISO.format(t.atOffset(ZoneOffset.UTC));
    }

    private static Instant time(JsonObject state, String key) {
        return OffsetDateTime.parse(str(state, key), ISO).toInstant();
    }

    /**
     * Reads a timestamp as the app sends it ("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"): the first 19
     * characters, any fraction, then an offset such as +0000, +00:00 or Z (none means UTC). A '+'
     * that became a space on the way counts as '+'.
     */
    static Instant parseTime(String s) {
        LocalDateTime local = LocalDateTime.parse(s.substring(0, 19));
        String rest = s.substring(19);
        int i = 0;
        if (rest.startsWith(".")) {
            i = 1;
            while (i < rest.length() && Character.isDigit(rest.charAt(i))) {
                i++;
            }
        }
        rest = rest.substring(i);
        if (rest.isEmpty() || rest.equals("Z")) {
            return local.toInstant(ZoneOffset.UTC);
        }
        int sign = rest.charAt(0) == '-' ? -1 : 1;
        String digits = rest.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
        return local.toInstant(ZoneOffset.ofHoursMinutes(sign * hours, sign * minutes));
    }

    /** Percent-decoding that keeps '+' as it is (timestamps carry one). */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
