/*
 * Exercises DataSyncService over a real loopback websocket. A MockWebServer answers every request
 * with a websocket upgrade to ServerSide, which sends auth_required on open and queues each text
 * the app sends, or "closed" when the socket ends. Tests read that queue in order through next()
 * and reply through serverSocket. They watch what the service publishes through a TestObserver
 * subscribed to the binder's event subject, as bindService sets up. Each test starts the socket
 * itself; close stops it, shuts the server down and clears the static Entities_DbMan that one test
 * sets.
 */
package com.client.smarthomeassistant.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.client.smarthomeassistant.AppTestSupport;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.services.rest.RxPayload;

import host.ShadowTextToast;

import io.reactivex.observers.TestObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * DataSyncService's message kinds, with the service bound as the app binds it and a scripted
 * Home Assistant websocket (a MockWebServer upgrade) on the other end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class DataSyncServiceTest {
    private final MockWebServer server = new MockWebServer();
    /** What the app sent, in order, and "closed" when a socket ended at the server. */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * The server end of the latest connection, set in ServerSide.onOpen on okhttp's thread, hence
     * volatile. onOpen sets it before sending auth_required, so it is ready once next() has
     * returned the app's auth message.
     */
    private volatile WebSocket serverSocket;
    private DataSyncService service;
    private final TestObserver<RxPayload> updates = new TestObserver<>();

    @Before
    public void bindService() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new ServerSide());
            }
        });
        // Port 0 lets the system pick a free port; wsUrl reads it back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        service = Robolectric.setupService(DataSyncService.class);
        DataSyncService.LocalBinder binder = (DataSyncService.LocalBinder)
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), DataSyncService.class));
        // Subscribed before any socket starts, so nothing the service publishes is missed.
        binder.getEventSubject().subscribe(updates);
    }

    @After
    public void close() throws IOException {
        service.stopWebSocket();
        server.shutdown();
        // Entities_DbMan is static on MainActivity; left set, it would carry one test's database
        // into the next.
        MainActivity.Entities_DbMan = null;
    }

    @Test
    public void authenticatesThenSubscribesAndAsksForTheConfig() throws Exception {
        service.startWebSocket(wsUrl(), AppTestSupport.TOKEN);

        JSONObject auth = new JSONObject(next());
        assertEquals("auth", auth.getString("type"));
        assertEquals(AppTestSupport.TOKEN, auth.getString("access_token"));

        // Only this auth_ok releases the app's next two messages. Their ids show the subscription
        // goes first (1) and the config request second (2).
        serverSocket.send("{\"type\":\"auth_ok\",\"ha_version\":\"2021.1.5\"}");
        JSONObject subscribe = new JSONObject(next());
        JSONObject config = new JSONObject(next());
        assertEquals("subscribe_events", subscribe.getString("type"));
        assertEquals("state_changed", subscribe.getString("event_type"));
        assertEquals("lovelace/config", config.getString("type"));
        assertEquals(1, subscribe.getInt("id"));
        assertEquals(2, config.getInt("id"));
        // The handshake itself publishes nothing to subscribers.
        updates.assertNoValues();
    }

    @Test
    public void eventIsForwardedAndStoredOnlyWhenLastChangedMoves() throws Exception {
        // Only this test gives the service a store to write events into; elsewhere Entities_DbMan
        // stays null.
        MainActivity.Entities_DbMan = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        MainActivity.Entities_DbMan.clear();
        authenticate();

        serverSocket.send(event("light.kitchen", "on", "2024-05-01T10:00:00.000000+00:00"));
        updates.awaitCount(1);
        EventResponse first = updates.values().get(0).evt_response;
        // Back_Result 2 marks a forwarded event, and such a payload carries no rst_response.
        assertEquals(2, first.Back_Result);
        assertNull(updates.values().get(0).rst_response);
        assertEquals("on", first.event.data.newState.state);
        // Polled for up to 5 s rather than read at once, since the stored state may lag the
        // published event.
        assertTrue(AppTestSupport.waitFor(() -> "on".equals(stored("light.kitchen")), 5000));

        // Same lastChanged (an attribute-only update): dropped; a later change gets through.
        serverSocket.send(event("light.kitchen", "off", "2024-05-01T10:00:00.000000+00:00"));
        serverSocket.send(event("light.kitchen", "off", "2024-05-01T10:05:00.000000+00:00"));
        // awaitCount(2) followed by assertValueCount(2) means the second value must be the 10:05
        // event. So the 10:00 repeat with state off was not forwarded.
        updates.awaitCount(2);
        updates.assertValueCount(2);
        assertEquals("2024-05-01T10:05:00.000000+00:00",
                updates.values().get(1).evt_response.event.data.newState.lastChanged);
        assertTrue(AppTestSupport.waitFor(() -> "off".equals(stored("light.kitchen")), 5000));
    }

    @Test
    public void onlyTheLovelaceResultIsForwardedWithItsEntityRows() throws Exception {
        authenticate();

        // A call_service reply carries no views and is dropped; the config after it is forwarded.
        // Rows that are neither a name nor an object (null, a number) are skipped.
        serverSocket.send("{\"id\":3,\"type\":\"result\",\"success\":true,\"result\":null}");
        serverSocket.send("{\"id\":2,\"type\":\"result\",\"success\":true,\"result\":{\"views\":[{"
                + "\"title\":\"Home\",\"path\":\"home\",\"badges\":[{\"entity\":\"sun.sun\"}],\"cards\":[{"
                + "\"type\":\"entities\",\"title\":\"Rows\",\"entities\":["
                + "{\"name\":\"Kitchen\",\"entity\":\"light.kitchen\"},"
                + "{\"entity\":\"switch.coffee_maker\",\"name\":\"Coffee\",\"icon\":\"mdi:coffee\","
                + "\"secondary_info\":\"last-changed\",\"tap_action\":{\"action\":\"toggle\"}},"
                + "null,42,\"sensor.living_room_temperature\"]}]}]}}");
        updates.awaitCount(1);
        updates.assertValueCount(1);
        ResultResponse config = updates.values().get(0).rst_response;
        assertNotNull(config);
        // Back_Result 3 marks the config result, against 2 for an event and 1 for a disconnect
        // notice.
        assertEquals(Integer.valueOf(3), config.Back_Result);
        assertEquals(1, config.result.view.size());
        List<String> rows = new ArrayList<>();
        for (ResultResponse.Entities row : config.result.view.get(0).card.get(0).entities)
            rows.add(row.entity);
        // An object row gives its entity field, and a bare string is taken as the entity id
        // itself. The null and 42 rows leave nothing, so three of the five rows remain.
        assertEquals("[light.kitchen, switch.coffee_maker, sensor.living_room_temperature]", rows.toString());
        // The dropped call_service reply did not close the socket.
        assertTrue(service.isWebSocketRunning());
    }

    @Test
    public void stoppedSocketsLateFailureLeavesTheNewSocketRunning() throws Exception {
        authenticate();
        // The old socket is stopped and a new one started at once. The old socket's end may reach
        // ServerSide before or after the new auth, so the loop skips any number of "closed"
        // entries.
        service.stopWebSocket();
        service.startWebSocket(wsUrl(), AppTestSupport.TOKEN);
        String message;
        while ((message = next()).equals("closed"))
            ;
        assertEquals("auth", new JSONObject(message).getString("type"));
        serverSocket.send("{\"type\":\"auth_ok\",\"ha_version\":\"2021.1.5\"}");
        assertEquals("subscribe_events", new JSONObject(next()).getString("type"));
        // Discards the lovelace/config request.
        next();

        // The first thing forwarded is the new socket's event, not a disconnect of the old one.
        serverSocket.send(event("light.kitchen", "on", "2024-05-01T10:00:00.000000+00:00"));
        updates.awaitCount(1);
        assertNull(updates.values().get(0).rst_response);
        assertTrue(service.isWebSocketRunning());
    }

    @Test
    public void unreadableMessageDropsTheSocketWithADisconnectNotice() throws Exception {
        // Three inputs the service cannot read: a result with no type, truncated JSON, and a
        // config result whose result is a string rather than an object.
        String[] unreadable = {
            "{\"id\":4,\"success\":true,\"result\":null}",
            "{\"type\":\"event\",\"event\":",
            "{\"id\":2,\"type\":\"result\",\"success\":true,\"result\":\"not a config\"}",
        };
        for (String message : unreadable) {
            // A service of its own for each: a dropped socket's late end must not reach the next.
            DataSyncService fresh = Robolectric.setupService(DataSyncService.class);
            TestObserver<RxPayload> notices = new TestObserver<>();
            ((DataSyncService.LocalBinder) fresh.onBind(new Intent(RuntimeEnvironment.getApplication(),
                    DataSyncService.class))).getEventSubject().subscribe(notices);
            fresh.startWebSocket(wsUrl(), AppTestSupport.TOKEN);
            // Every service connects to the same MockWebServer, so serverSocket and received now
            // belong to this fresh connection.
            assertEquals("auth", new JSONObject(next()).getString("type"));

            serverSocket.send(message);
            notices.awaitCount(1);
            // Back_Result 1 is the disconnect notice. The input message is the assertion text, so
            // a failure names which input broke.
            assertEquals(message, Integer.valueOf(1), notices.values().get(0).rst_response.Back_Result);
            assertFalse(message, fresh.isWebSocketRunning());
            // The server sees the socket end, so the service really closed it rather than only
            // reporting it.
            assertEquals(message, "closed", next());
        }
    }

    private String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/api/websocket";
    }

    /** The next message the app sent, or "closed"; fails after 5 s. */
    private String next() throws InterruptedException {
        // poll returns null on timeout, and that becomes a failure naming the cause instead of a
        // NullPointerException later.
        String message = received.poll(5, TimeUnit.SECONDS);
        if (message == null)
            throw new AssertionError("nothing from the app within 5 s");
        return message;
    }

    /**
     * Runs the handshake and consumes the auth, subscribe and config messages, so the next entry
     * in received is whatever the app sends afterwards.
     */
    private void authenticate() throws InterruptedException {
        service.startWebSocket(wsUrl(), AppTestSupport.TOKEN);
        next();
        serverSocket.send("{\"type\":\"auth_ok\",\"ha_version\":\"2021.1.5\"}");
        next();
        next();
    }

    /**
     * Builds a state_changed event frame with id 1, old_state null and last_changed equal to
     * last_updated.
     */
    private static String event(String entityId, String state, String lastChanged) {
        String newState = "{\"entity_id\":\"" + entityId + "\",\"state\":\"" + state + "\",\"attributes\":"
                + "{\"friendly_name\":\"Kitchen Light\"},\"last_changed\":\"" + lastChanged
                + "\",\"last_updated\":\"" + lastChanged + "\"}";
        return "{\"id\":1,\"type\":\"event\",\"event\":{\"event_type\":\"state_changed\",\"data\":{"
                + "\"entity_id\":\"" + entityId + "\",\"old_state\":null,\"new_state\":" + newState
                + "},\"origin\":\"LOCAL\"}}";
    }

    private static String stored(String entityId) {
        // Null until the entity has been stored.
        Entity entity = DatabaseManager.getEntityById(entityId);
        return entity == null ? null : entity.state;
    }

    /** The Home Assistant end: asks for auth on open and records what arrives. */
    private final class ServerSide extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            serverSocket = webSocket;
            webSocket.send("{\"type\":\"auth_required\",\"ha_version\":\"2021.1.5\"}");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // onClosing and onFailure both record "closed", so a clean close and a broken
            // connection look the same to the tests.
            received.add("closed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            received.add("closed");
        }
    }
}
