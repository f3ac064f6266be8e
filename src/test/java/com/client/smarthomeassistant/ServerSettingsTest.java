/*
 * Exercises Menu_Config_Server as the drawer opens it. Its four fields are filled from the saved
 * preferences, Save writes them back and returns a result, Check logs in to the local URL and then
 * the internet URL, and Scan starts a QR capture whose result fills the token field. Robolectric
 * does not start the opened activity, so each test builds it from the intent MainActivity started
 * and, where a result matters, passes that result back with receiveResult. Checking runs
 * asynchronously and reports only through toasts, which the tests collect in the order they were
 * shown.
 */
package com.client.smarthomeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;

import homeassistant.HomeAssistantStandIn;

import host.ShadowTextToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The drawer's server settings: editing and saving them, checking the connection, scanning the token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class ServerSettingsTest {
    /**
     * Toast text for a login that succeeded with the given token.
     */
    private static final String OK = "Connection auth was ok.";

    @Test
    public void savedServerSettingsRenameThePlaceAndAreReadOnTheNextStart() {
        // Commit writes synchronously, so the values are in place before startApp reads them.
        AppTestSupport.prefs().edit()
                .putString("HA_Place", "Old Place")
                .putString("Local_Server_URL", "http://127.0.0.2:8123")
                .putString("Server_URL", "http://127.0.0.3:8124")
                .putString("Server_Token", "old-token")
                .commit();
        ActivityController<MainActivity> first = AppTestSupport.startApp();
        MainActivity activity = first.get();
        IntentForResult opened = openServerSettings(activity);
        Menu_Config_Server settings = Robolectric.buildActivity(Menu_Config_Server.class, opened.intent).setup().get();
        // Fields come in the order place, local URL, internet URL, token.
        assertEquals(Arrays.asList("Old Place", "http://127.0.0.2:8123", "http://127.0.0.3:8124", "old-token"),
                fields(settings));

        type(settings, R.id.HA_Place, "Beach House");
        type(settings, R.id.HA_LOCAL_URL_ID, "http://127.0.0.4:8123");
        type(settings, R.id.HA_URL_ID, "http://127.0.0.5:8443");
        type(settings, R.id.HA_TOKEN_ID, "new-token");
        // Save must finish the screen; its result code and intent are then delivered to
        // MainActivity as the system would deliver them.
        settings.findViewById(R.id.Save_Token_ID).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(activity).receiveResult(opened.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());

        // The toolbar title follows the new place name as soon as the result arrives, without a
        // restart.
        assertEquals("Beach House", activity.<Toolbar>findViewById(R.id.toolbar_main).getTitle().toString());
        assertEquals("Beach House", AppTestSupport.prefs().getString("HA_Place", null));
        assertEquals("http://127.0.0.4:8123", AppTestSupport.prefs().getString("Local_Server_URL", null));
        assertEquals("http://127.0.0.5:8443", AppTestSupport.prefs().getString("Server_URL", null));
        assertEquals("new-token", AppTestSupport.prefs().getString("Server_Token", null));
        // The first activity is destroyed before the second start, so only the saved preferences
        // can carry the new values over.
        first.pause().stop().destroy();

        MainActivity again = AppTestSupport.startApp().get();
        assertEquals("Beach House", again.<Toolbar>findViewById(R.id.toolbar_main).getTitle().toString());
        Menu_Config_Server reopened = Robolectric.buildActivity(Menu_Config_Server.class,
                openServerSettings(again).intent).setup().get();
        assertEquals(Arrays.asList("Beach House", "http://127.0.0.4:8123", "http://127.0.0.5:8443", "new-token"),
                fields(reopened));
    }

    @Test
    public void checkTriesTheLocalThenTheInternetUrlWithTheToken() throws Exception {
        // Two separate servers accept the same token, so the requests to each URL can be counted
        // on their own.
        try (HomeAssistantStandIn local = new HomeAssistantStandIn(AppTestSupport.TOKEN);
             HomeAssistantStandIn internet = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            MainActivity activity = AppTestSupport.startApp().get();
            Menu_Config_Server settings = Robolectric.buildActivity(Menu_Config_Server.class,
                    openServerSettings(activity).intent).setup().get();
            // Start returns each server's base URL, which goes straight into the field.
            type(settings, R.id.HA_LOCAL_URL_ID, local.start());
            type(settings, R.id.HA_URL_ID, internet.start());
            type(settings, R.id.HA_TOKEN_ID, AppTestSupport.TOKEN);

            settings.findViewById(R.id.Check_Token_ID).performClick();
            // Done when four toasts are up and Inside_Test is false again, that is, when the check
            // has finished both URLs.
            assertTrue(AppTestSupport.waitFor(() -> toasts().size() == 4 && !settings.Inside_Test, 20000));
            // The order shows the local URL is tried first and the internet URL second, each with
            // a notice followed by its result.
            assertEquals(Arrays.asList("Checking Local access to HA", OK, "Checking internet access to HA", OK),
                    toasts());
            // Each server got exactly one GET of /api/states for the check.
            assertEquals(Collections.singletonList("GET /api/states"), local.requests());
            assertEquals(Collections.singletonList("GET /api/states"), internet.requests());

            // The same check with a token the servers reject; the toast list keeps growing, so
            // this run's toasts are entries 4 to 7.
            type(settings, R.id.HA_TOKEN_ID, "wrong-token");
            settings.findViewById(R.id.Check_Token_ID).performClick();
            assertTrue(AppTestSupport.waitFor(() -> toasts().size() == 8 && !settings.Inside_Test, 20000));
            List<String> shown = toasts().subList(4, 8);
            assertEquals("Checking Local access to HA", shown.get(0));
            // Only the prefix is fixed; the rest of the text carries the error.
            assertTrue(shown.get(1), shown.get(1).startsWith("Error trying Auth: "));
            assertEquals("Checking internet access to HA", shown.get(2));
            assertTrue(shown.get(3), shown.get(3).startsWith("Error trying Auth: "));
            // A failed login on the local URL still goes on to try the internet URL, so each
            // server now has two requests.
            assertEquals(2, local.requests().size());
            assertEquals(2, internet.requests().size());
        }
    }

    @Test
    public void scanAsksForAQrCodeAndItsResultBecomesTheToken() {
        MainActivity activity = AppTestSupport.startApp().get();
        Menu_Config_Server settings = Robolectric.buildActivity(Menu_Config_Server.class,
                openServerSettings(activity).intent).setup().get();
        type(settings, R.id.HA_TOKEN_ID, "typed-token");

        settings.findViewById(R.id.scan_Token_ID).performClick();
        // Scan must start the capture activity for a result.
        IntentForResult scan = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.intent.getComponent().getClassName());
        // SCAN_FORMATS must be IntentIntegrator's QR code types joined by commas.
        assertEquals(String.join(",", IntentIntegrator.QR_CODE_TYPES), scan.intent.getStringExtra("SCAN_FORMATS"));
        ActivityController<CaptureActivityAnyOrientation> capture =
                Robolectric.buildActivity(CaptureActivityAnyOrientation.class, scan.intent).setup();
        // The capture screen is built only to check its prompt, then shut down.
        assertEquals("Scan HA Token", capture.get().<TextView>findViewById(R.id.zxing_status_view).getText().toString());
        capture.pause().stop().destroy();

        // A cancelled scan leaves the typed token as it was.
        shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("typed-token", fields(settings).get(3));

        // An OK result's SCAN_RESULT extra replaces the token field.
        shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "scanned-token"));
        assertEquals("scanned-token", fields(settings).get(3));
    }

    /** Taps the drawer's server item and returns what it started. */
    private static IntentForResult openServerSettings(MainActivity activity) {
        // Runs the menu item's action directly, without opening the drawer.
        activity.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.mn_server_id, 0);
        // This takes the started intent off Robolectric's queue, so the next call sees the next
        // activity started.
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Menu_Config_Server.class.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    /**
     * Sets a field's text in one step, as if it had been typed.
     */
    private static void type(Activity activity, int field, String text) {
        activity.<TextView>findViewById(field).setText(text);
    }

    /** Place, local URL, internet URL and token as the screen shows them. */
    private static List<String> fields(Activity activity) {
        List<String> out = new ArrayList<>();
        // IDs in the order of the saved fields; index 3 is the token.
        for (int id : new int[] {R.id.HA_Place, R.id.HA_LOCAL_URL_ID, R.id.HA_URL_ID, R.id.HA_TOKEN_ID})
            out.add(activity.<TextView>findViewById(id).getText().toString());
        return out;
    }

    /** The texts of the toasts shown so far, in order. */
    private static List<String> toasts() {
        List<String> out = new ArrayList<>();
        // Covers every toast shown during the test, so the count only grows between checks.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            out.add(((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString());
        return out;
    }
}
