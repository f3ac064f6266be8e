/*
 * Robolectric tests that connect the app to a HomeAssistantStandIn server and inspect the Lovelace
 * dashboard it builds: tabs, badges, every card type, sensor history charts, camera streams,
 * markdown, the shadow-background setting and the landscape shortcut strip. Each test connects
 * through AppTestSupport.connect and keeps the controller in a field, so closeApp can tear the
 * activity down even when an assertion fails. Views are found by the entity id set as their tag,
 * then narrowed with card, text and ofType.
 */
package com.client.smarthomeassistant;

import static com.client.smarthomeassistant.AppTestSupport.connect;
import static com.client.smarthomeassistant.AppTestSupport.page;
import static com.client.smarthomeassistant.AppTestSupport.shows;
import static com.client.smarthomeassistant.AppTestSupport.tagged;
import static com.client.smarthomeassistant.AppTestSupport.texts;
import static com.client.smarthomeassistant.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.client.smarthomeassistant.Gauge.CustomGauge;
import com.client.smarthomeassistant.mikephil.charting.charts.BarChart;
import com.client.smarthomeassistant.mikephil.charting.charts.LineChart;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;
import com.client.smarthomeassistant.ui.main.MjpegView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import homeassistant.HomeAssistantStandIn;

import host.ShadowTextToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import us.feras.mdv.MarkdownView;

/** The Lovelace dashboard the app builds from the Home Assistant stand-in's config. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class DashboardTest {
    /**
     * Set by each test, and set back to null after a manual teardown, so closeApp never destroys
     * the same activity twice.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void closeApp() {
        // Stays null when connect threw before returning, or when the test already destroyed its
        // activity.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** States, websocket, three tabs, badges and each card type. */
    @Test
    public void connectBuildsTabsWithBadgesAndEveryCardType() throws Exception {
        // try-with-resources closes the server at the end of the block, before closeApp runs, so
        // the activity is torn down with no server listening.
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            controller = connect(server);
            MainActivity activity = controller.get();

            // Reads the app's entity store directly, which checks the state fetch separately from
            // the views built from it.
            Entity lamp = DatabaseManager.getEntityById("light.living_room");
            assertEquals("Living Room Light", lamp.getFriendlyName());
            assertEquals("on", lamp.state);
            // At least one websocket must complete the token handshake within 10 s.
            assertTrue(server.awaitAuthenticatedSockets(1, 10000));
            assertTrue(waitFor(() -> shows(activity, AppTestSupport.FREE_VERSION), 5000));
            TabLayout tabs = activity.findViewById(R.id.Main_Tabs);
            // The notice above must appear together with exactly three tabs.
            assertEquals(3, tabs.getTabCount());
            assertEquals("Security", tabs.getTabAt(2).getText().toString());
            // Later tabs create their views after the first, so the views are read only once the
            // third page exists.
            assertTrue(waitFor(() -> page(activity, 2) != null, 5000));
            View home = page(activity, 0);
            View sensors = page(activity, 1);
            View security = page(activity, 2);

            // Badges: friendly names and states, units apart.
            ViewGroup badges = home.findViewById(R.id.Badget_ID);
            // findViewWithTag then picks each badge by its entity id, searching the subtree
            // depth-first.
            assertEquals(5, badges.getChildCount());
            View temperature = badges.findViewWithTag("sensor.living_room_temperature");
            assertEquals("Living Room Temperature", text(temperature, R.id.Card_Tittle));
            assertEquals("21.4", text(temperature, R.id.State_ID));
            assertEquals("\u00b0C", text(temperature, R.id.Units_ID));
            assertEquals("partlycloudy", text(badges.findViewWithTag("weather.home"), R.id.State_ID));
            assertTrue(texts(badges).containsAll(Arrays.asList("Alex", "Sun", "Hallway Motion", "Home")));

            // entities: the row given as an object shows its entity.
            assertTrue(texts(home).contains("Living Room"));
            // The coffee maker is tagged more than once on Home. In layout order, the first match
            // is the entities card's row and the last is the button card further down.
            List<View> coffee = tagged(home, "switch.coffee_maker");
            assertEquals("Coffee Maker", text(coffee.get(0), R.id.Card_Tittle));
            // glance: the row whose icon is mdi:blank is built.
            assertTrue(texts(home).contains("Garden"));
            View pump = home.findViewWithTag("switch.garden_pump");
            assertEquals("Garden Pump", text(pump, R.id.Card_Tittle));
            // The icon view must hold some text even for a row whose icon is mdi:blank.
            assertFalse(text(pump, R.id.Icon_ID).isEmpty());
            // weather-forecast
            View weather = card(home, "weather.home");
            // The card capitalises the condition, while the badge keeps the raw "partlycloudy".
            assertEquals("Partlycloudy", text(weather, R.id.Status_ID));
            assertEquals("14.2\u00baC", text(weather, R.id.Tempe_ID));
            // horizontal-stack of two gauges
            assertEquals("Humidity", text(card(home, "sensor.living_room_humidity"), R.id.Card_Tittle));
            // Only checks that the second card of the stack contains a gauge view.
            assertNotNull(card(home, "sensor.power_consumption").findViewById(R.id.Gauge_ID));
            // button and light
            assertEquals("Coffee maker", text(coffee.get(coffee.size() - 1), R.id.Card_Tittle));
            assertEquals("Bedroom", text(card(home, "light.bedroom"), R.id.Card_Tittle));

            // sensor, entity, gauge, markdown and the unknown history-graph
            assertNotNull(card(sensors, "sensor.living_room_temperature").findViewById(R.id.Chart_ID));
            // The motion card shows a text of its own, not the raw binary state.
            assertEquals("Detected Mov.", text(card(sensors, "binary_sensor.hallway_motion"), R.id.Status_ID));
            CustomGauge battery = card(sensors, "sensor.phone_battery").findViewById(R.id.Gauge_ID);
            // getValue is compared with the int 76 exactly.
            assertEquals(76, battery.getValue());
            assertTrue(texts(sensors).contains("Notes"));
            // A card type the app has no builder for still yields a card with this text, so it
            // appears in the tab's text.
            assertTrue(texts(sensors).contains("Lovelace type not found"));

            // picture-entity and picture-glance (two camera cards), alarm-panel, entity; a
            // picture-entity with an image and no camera is not built.
            assertEquals(2, ofType(security, MjpegView.class).size());
            assertTrue(texts(security).contains("Lovelace type not found"));
            assertTrue(texts(security).contains("Entrance"));
            // The alarm panel's name sits in Alarm_ID rather than in Card_Tittle, which the other
            // cards use.
            assertEquals("Home Alarm", text(card(security, "alarm_control_panel.home_alarm"), R.id.Alarm_ID));
            assertEquals("Robot Vacuum", text(card(security, "vacuum.robot"), R.id.Card_Tittle));

            // Shortcuts are for landscape only.
            assertEquals(0, activity.<LinearLayout>findViewById(R.id.ShortCuts_ID).getChildCount());
        }
    }

    /** A gauge built in code, and one whose attributes give a divider size but no step, draw. */
    @Test
    public void gaugeBuiltInCodeOrWithADividerSizeAloneDraws() {
        // The application context is enough because the gauges are measured and drawn without
        // being attached to a window.
        Context context = RuntimeEnvironment.getApplication();
        // An attribute set built in code takes the place of XML inflation, with gaugeDividerSize
        // as its only attribute.
        AttributeSet dividerSizeOnly = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.gaugeDividerSize, "10").build();
        for (CustomGauge gauge : Arrays.asList(new CustomGauge(context), new CustomGauge(context, dividerSizeOnly))) {
            // With UNSPECIFIED specs the gauge chooses its own size, which must be 450 px wide in
            // both cases.
            gauge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertEquals(450, gauge.getMeasuredWidth());
            gauge.layout(0, 0, gauge.getMeasuredWidth(), gauge.getMeasuredHeight());
            // The test passes as long as draw does not throw on the 450 × 325 bitmap; no pixels
            // are read back.
            gauge.draw(new Canvas(Bitmap.createBitmap(450, 325, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Settings' shadow background: with it on, entities unchanged for three hours are shaded; off, none is. */
    @Test
    public void shadowBackgroundShadesOnlyEntitiesUnchangedForThreeHours() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the cutoff reads the host's clock
        // Runs the same check with the setting on and then off, each time with a new server and a
        // fresh activity.
        for (boolean on : new boolean[] {true, false}) {
            // Stored before connect, so the new activity already finds the value when it builds
            // the badges.
            AppTestSupport.prefs().edit().putBoolean("Shadow_Background", on).commit();
            try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
                controller = connect(server);
                ViewGroup badges = page(controller.get(), 0).findViewById(R.id.Badget_ID);
                // For the older badge, shading must match the setting: true when on, false when
                // off.
                assertEquals(on, shaded(badges.findViewWithTag("sun.sun"))); // changed 4 hours ago
                assertFalse(shaded(badges.findViewWithTag("sensor.living_room_temperature"))); // 12 minutes ago
                // Torn down inside the loop and set to null, so the next round starts clean and
                // closeApp does not destroy it again.
                controller.pause().stop().destroy();
                controller = null;
            }
        }
    }

    private static boolean shaded(View view) {
        // A view counts as shaded when its background was inflated from card_disabled_background.
        // A view with no background is not shaded.
        return view.getBackground() != null
                && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.card_disabled_background;
    }

    /** The sensor card charts /api/history, as a line or, with detail "24", as day bars. */
    @Test
    public void sensorCardsChartTheirHistory() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            controller = connect(server);
            MainActivity activity = controller.get();
            assertTrue(waitFor(() -> page(activity, 1) != null, 5000));
            View temperature = card(page(activity, 1), "sensor.living_room_temperature");
            View pressure = card(page(activity, 1), "sensor.outdoor_pressure");
            LineChart line = temperature.findViewById(R.id.Chart_ID);
            BarChart bars = pressure.findViewById(R.id.BarChart_ID);

            // Both charts are filled some time after the history request, so the test waits up to
            // 10 s.
            assertTrue(waitFor(() -> line.getData() != null && bars.getData() != null, 10000));
            // The request log shows the chart data came from /api/history, filtered to this
            // entity.
            assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/history/period/")
                    && r.contains("filter_entity_id=sensor.living_room_temperature")));
            // The last 48 hours of temperatures, oldest first, with the "unavailable" left out.
            assertEquals(View.VISIBLE, line.getVisibility());
            // Each sensor card holds both a line chart and a bar chart and hides the one it does
            // not use.
            assertEquals(View.GONE, temperature.findViewById(R.id.BarChart_ID).getVisibility());
            List<Float> temps = new ArrayList<>();
            ILineDataSet points = line.getData().getDataSetByIndex(0);
            for (int i = 0; i < points.getEntryCount(); i++)
                temps.add(points.getEntryForIndex(i).getY());
            // Only the tail is compared, so the check does not depend on how many older points
            // fall inside the window.
            assertEquals(Arrays.asList(20.9f, 20.2f, 21.7f, 22.1f, 21.2f, 20.5f, 21.9f, 22.3f, 21.8f, 21.4f),
                    temps.subList(temps.size() - 10, temps.size()));
            // 96 hours of 10 states, one bar per day.
            assertEquals(View.VISIBLE, bars.getVisibility());
            assertEquals(View.GONE, pressure.findViewById(R.id.Chart_ID).getVisibility());
            IBarDataSet perDay = bars.getData().getDataSetByIndex(0);
            int days = perDay.getEntryCount();
            // The number of day bars depends on where the 96-hour span starts relative to
            // midnight. Starting exactly at midnight covers 4 calendar days; starting at 10:00
            // reaches into a fifth, hence 4 or 5.
            assertTrue("bars: " + days, days >= 4 && days <= 5);
            // The last bar is compared with 1016.2 within 0.001 because it is a float.
            assertEquals(1016.2f, perDay.getEntryForIndex(days - 1).getY(), 0.001f);
        }
    }

    /** The camera card shows the stream until stopStream; the markdown card renders. */
    @Test
    public void cameraCardStreamsUntilStoppedAndMarkdownRenders() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            controller = connect(server);
            MainActivity activity = controller.get();
            assertTrue(waitFor(() -> page(activity, 2) != null, 5000));

            MarkdownView notes = page(activity, 1).findViewById(R.id.card_Content);
            // The markdown view's HTML is read from the shadow's last loadDataWithBaseURL call, so
            // no web rendering is needed.
            String html = shadowOf(notes).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("<h2>Welcome home</h2>"));
            assertTrue(html, html.contains("<strong>coffee maker</strong>"));
            assertTrue(html, html.contains("<li>Alarm: <em>disarmed</em></li>"));

            // The Security tab is selected before its camera card is checked.
            activity.<TabLayout>findViewById(R.id.Main_Tabs).getTabAt(2).select();
            // The progress bar is a sibling of the MjpegView, so it is looked up from the parent.
            View camera = (View) ofType(page(activity, 2), MjpegView.class).get(0).getParent();
            View progress = camera.findViewById(R.id.PG_ID);
            // The progress bar turning GONE is taken as the sign that the stream has started.
            assertTrue(waitFor(() -> progress.getVisibility() == View.GONE, 5000));
            // The stream URL carries the camera's access token as a query parameter, and the
            // request is matched exactly.
            assertTrue(server.requests().contains(
                    "GET /api/camera_proxy_stream/camera.front_door?token=c4m3r4-t0k3n-front-door"));

            // The stand-in's stream lasts 5 s; stopStream ends it well before.
            assertTrue(streaming());
            // Every MjpegView on the tab is stopped, because streaming() looks for any live thread
            // with that name.
            for (MjpegView view : ofType(page(activity, 2), MjpegView.class))
                view.stopStream();
            // Passes only when no thread with the stream's name is left.
            assertTrue(waitFor(() -> !streaming(), 1500));
        }
    }

    /** In landscape the strip holds the buttons and lights; a long press toggles one. */
    @Test
    public void landscapeShortcutLongPressTogglesItsEntity() throws Exception {
        // The landscape qualifier is set before connect builds the activities, so they are created
        // in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            controller = connect(server);
            MainActivity activity = controller.get();
            LinearLayout strip = activity.findViewById(R.id.ShortCuts_ID);
            // Five children: a Home entry followed by four shortcuts.
            assertTrue(waitFor(() -> strip.getChildCount() == 5, 5000));

            assertTrue(texts(strip.getChildAt(0)).contains("Home"));
            List<Object> ids = new ArrayList<>();
            for (int i = 1; i < strip.getChildCount(); i++)
                ids.add(strip.getChildAt(i).getTag());
            // The coffee maker appears twice, once for each card it is on, and the order follows
            // the dashboard.
            assertEquals(Arrays.asList("light.living_room", "switch.coffee_maker", "switch.coffee_maker", "light.bedroom"), ids);

            // A long press, not a tap, is what sends the toggle.
            strip.findViewWithTag("light.bedroom").performLongClick();
            assertTrue(server.awaitServiceCall("light", "toggle", 5000));
            // Index 0 is this press's call, since the test makes no other service call.
            JsonObject call = server.serviceCalls().get(0);
            assertEquals("light.bedroom", call.getAsJsonObject("service_data").get("entity_id").getAsString());
        }
    }

    /** Whether a camera card's stream thread is running. */
    private static boolean streaming() {
        // The stream thread is found by name among all live threads, since getAllStackTraces lists
        // only threads that are still alive.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("MjpegView-camera.front_door"));
    }

    private static String text(View parent, int id) {
        // If id is missing or not a TextView, this throws, which fails the test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The card (not a badge or row) tagged with the entity id. */
    private static View card(View root, String entityId) {
        // Badges and rows carry the same tag, so only a CardView counts, and the first one in
        // layout order wins.
        for (View v : tagged(root, entityId))
            if (v instanceof CardView)
                return v;
        throw new AssertionError("no card for " + entityId);
    }

    /**
     * Collects every view of the given type depth-first, including root itself.
     */
    private static <T extends View> List<T> ofType(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, out);
    }
}
