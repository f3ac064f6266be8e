/*
 * Robolectric tests that the app follows state changes pushed by the server after it connects. The
 * first test keeps references to the views showing three entities on two tabs and on an open
 * detail screen, changes those states at the server, and checks that every view takes the new
 * value. The second drops the server's sockets, waits until the app's websocket stops, reconnects
 * from the drawer, and checks that updates flow again over a single authenticated socket.
 */
package com.client.smarthomeassistant;

import static com.client.smarthomeassistant.AppTestSupport.page;
import static com.client.smarthomeassistant.AppTestSupport.tagged;
import static com.client.smarthomeassistant.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.client.smarthomeassistant.Gauge.CustomGauge;
import com.client.smarthomeassistant.ui.main.ShowDetailActivity;
import com.google.android.material.navigation.NavigationView;

import homeassistant.HomeAssistantStandIn;

import host.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Changes made at the server reach the screen; a lost connection comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class LiveUpdateTest {
    private static final String TEMPERATURE = "sensor.living_room_temperature";
    private static final String HUMIDITY = "sensor.living_room_humidity";
    /**
     * Its row is the one in the Garden glance card on Home.
     */
    private static final String KITCHEN = "light.kitchen";

    @Test
    public void serverChangeUpdatesBadgeCardGlanceRowGaugeAndOpenDetailScreen() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            ActivityController<MainActivity> controller = AppTestSupport.connect(server);
            MainActivity activity = controller.get();
            View home = page(activity, 0);
            View sensors = page(activity, 1);
            // Home: the temperature badge, then its row in the Living Room card; the Garden glance row.
            TextView homeBadge = tagged(home, TEMPERATURE).get(0).findViewById(R.id.State_ID);
            // Index 1, because tagged returns the badge first in layout order and the Living Room
            // card's row second.
            TextView livingRoomRow = tagged(home, TEMPERATURE).get(1).findViewById(R.id.Status_ID);
            TextView gardenRow = tagged(home, KITCHEN).get(0).findViewById(R.id.Status_ID);
            View gaugeCard = tagged(home, HUMIDITY).get(0);
            CustomGauge gauge = gaugeCard.findViewById(R.id.Gauge_ID);
            // Sensors: the humidity badge and the temperature sensor card.
            TextView sensorsBadge = tagged(sensors, HUMIDITY).get(0).findViewById(R.id.State_ID);
            TextView sensorCard = tagged(sensors, TEMPERATURE).get(0).findViewById(R.id.Status_ID);
            assertEquals("21.4", homeBadge.getText().toString());
            assertEquals("off", gardenRow.getText().toString());
            // 48 is the humidity before the change, read from the gauge as an int.
            assertEquals(48, gauge.getValue());

            // Opens the detail screen from the gauge card, so an open detail screen is also
            // checked for live updates.
            gaugeCard.performClick();
            ActivityController<ShowDetailActivity> detail = Robolectric.buildActivity(ShowDetailActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup();
            TextView detailState = detail.get().findViewById(R.id.Last_ID);
            assertEquals("48 %", detailState.getText().toString());

            server.setState(TEMPERATURE, "23.5");
            server.setState(HUMIDITY, "61");
            server.setState(KITCHEN, "on");

            // The result of the wait is not asserted. It waits on three of the views, and the
            // assertions below check all seven, so a timeout shows up as the first value that did
            // not change.
            waitFor(() -> "on".equals(gardenRow.getText().toString()) && gauge.getValue() == 61
                    && "61 %".equals(detailState.getText().toString()), 10000);
            assertEquals("23.5", homeBadge.getText().toString());
            // Rows and cards add the unit after a space, while the badge shows the bare number.
            assertEquals("23.5 \u00b0C", livingRoomRow.getText().toString());
            assertEquals("23.5 \u00b0C", sensorCard.getText().toString());
            assertEquals("on", gardenRow.getText().toString());
            assertEquals(61, gauge.getValue());
            assertEquals("61", sensorsBadge.getText().toString());
            assertEquals("61 %", detailState.getText().toString());
            // The detail screen is destroyed before the main activity that started it.
            detail.pause().stop().destroy();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void droppedSocketAndDrawerReconnectBringLiveUpdatesBack() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            ActivityController<MainActivity> controller = AppTestSupport.connect(server);
            MainActivity activity = controller.get();
            TextView gardenRow = tagged(page(activity, 0), KITCHEN).get(0).findViewById(R.id.Status_ID);
            assertTrue(server.awaitAuthenticatedSockets(1, 10000));

            server.dropConnections();
            // Waits until the service itself reports the socket down, so the drawer's reconnect
            // starts from a closed socket.
            assertTrue(waitFor(() -> !MainActivity.mService.isWebSocketRunning(), 10000));
            NavigationView drawer = activity.findViewById(R.id.nav_view);
            assertTrue(drawer.getMenu().performIdentifierAction(R.id.mn_reconnect_id, 0));
            // Polls up to 20 s for exactly one authenticated socket.
            assertTrue("no socket back", waitFor(() -> server.authenticatedSockets() == 1, 20000));

            server.setState(KITCHEN, "on");
            // The change reaching the row shows that updates arrive again after the reconnect.
            assertTrue(waitFor(() -> "on".equals(gardenRow.getText().toString()), 10000));
            // The drop's own reconnect and the drawer's open one socket between them, not two.
            assertEquals(2, server.requests().stream().filter(r -> r.equals("GET /api/websocket")).count());
            // Still exactly one socket after the update, so no second socket authenticated later.
            assertEquals(1, server.authenticatedSockets());
            controller.pause().stop().destroy();
        }
    }
}
