/*
 * Drives MainActivity from a cold start against saved server settings and checks how a failed
 * login is shown. One test queues three HTTP failures on a local MockWebServer and steps through
 * them with the snackbar's RETRY action, each retry sending one more request. The other tests
 * check that a non-http URL is refused, and that a URL without a port gets its scheme's default
 * port in memory while the saved preferences keep it as typed. Each test saves the server settings
 * before startApp, so MainActivity finds them when it starts.
 */
package com.client.smarthomeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import host.ShadowTextToast;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The login's error paths as MainActivity shows them, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class LoginTest {

    @Test
    public void loginHttpErrorsShowInARetrySnackbar() throws Exception {
        // Try-with-resources shuts the server down even when an assertion fails.
        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in queue order, one per request: the first login gets 401, the
            // first retry 404 and the second retry 502.
            server.enqueue(new MockResponse().setResponseCode(401));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setStatus("HTTP/1.1 502 Bad Gateway"));
            // Port 0 lets the system pick a free port, which the saved URL then reads back with
            // getPort.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            AppTestSupport.saveServer("Test Home", "http://127.0.0.1:" + server.getPort(), AppTestSupport.TOKEN);
            ActivityController<MainActivity> controller = AppTestSupport.startApp();
            MainActivity activity = controller.get();

            // The login completes asynchronously, so the snackbar text is polled for up to ten
            // seconds rather than asserted at once.
            assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.shows(activity, "Invalid Password"), 10000));
            RecordedRequest login = server.takeRequest();
            assertEquals("/api/states", login.getPath());
            assertEquals("Bearer " + AppTestSupport.TOKEN, login.getHeader("Authorization"));

            retry(activity);
            // Checking that the previous message is gone shows that the snackbar now holds the new
            // response's text, not that the old one is still up.
            assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.shows(activity, "Invalid HA_Server")
                    && !AppTestSupport.shows(activity, "Invalid Password"), 10000));

            retry(activity);
            assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.shows(activity, "Bad Gateway")
                    && !AppTestSupport.shows(activity, "Invalid HA_Server"), 10000));
            // Three requests in all, one for the start and one per retry, so no retry sent twice.
            assertEquals(3, server.getRequestCount());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void serverUrlWithoutHttpIsRefusedBeforeLogin() {
        // No server is started here, so the message can only come from checking the URL itself.
        AppTestSupport.saveServer("Test Home", "ftp://127.0.0.1:8123", AppTestSupport.TOKEN);
        ActivityController<MainActivity> controller = AppTestSupport.startApp();
        MainActivity activity = controller.get();

        assertTrue(AppTestSupport.waitFor(
                () -> AppTestSupport.shows(activity, "Invalid HA_Server. Please configure it."), 5000));
        controller.pause().stop().destroy();
    }

    @Test
    public void savedServerWithoutPortGetsItsSchemesPortAndTheTokenStaysOutOfTheLog() {
        AppTestSupport.saveServer("Test Home", "http://127.0.0.1/", AppTestSupport.TOKEN);
        ActivityController<MainActivity> controller = AppTestSupport.startApp();

        // HA_Get_Server gives the URL in use, with the missing port filled in as 80 for http.
        assertEquals("http://127.0.0.1:80/", MainActivity.HA_Get_Server());
        // Every log line written during startup is scanned for the token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(AppTestSupport.TOKEN)));
        controller.pause().stop().destroy();
        // Read after destroy, so anything saved on the way down is included; both stored URLs keep
        // no added port.
        assertEquals("http://127.0.0.1/", AppTestSupport.prefs().getString("Server_URL", ""));
        assertEquals("http://127.0.0.1/", AppTestSupport.prefs().getString("Local_Server_URL", ""));
    }

    /** Taps the snackbar's RETRY action. */
    private static void retry(MainActivity activity) {
        View action = activity.findViewById(R.id.snackbar_action);
        assertEquals("RETRY", ((TextView) action).getText().toString());
        action.performClick();
    }
}
