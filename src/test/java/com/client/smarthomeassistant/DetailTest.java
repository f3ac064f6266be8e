/*
 * Robolectric tests for ShowDetailActivity. After connecting through AppTestSupport, each test
 * opens the detail screen for an entity, either by tapping a dashboard card and replaying the
 * intent it started or by building the same intent with detail(). The tests then check which
 * sections the screen shows and hides for each kind of entity (chart, event list, weather, light,
 * vacuum) and the values in them. The last test drives MainActivity.Events_Adapter by hand to
 * check where day headers appear.
 */
package com.client.smarthomeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.client.smarthomeassistant.mikephil.charting.charts.LineChart;
import com.client.smarthomeassistant.ui.main.ShowDetailActivity;

import homeassistant.HomeAssistantStandIn;

import host.ShadowTextToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The detail screen a dashboard card opens, for each kind of entity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class DetailTest {

    @Test
    public void tappingASensorCardShowsItsStateAttributesAndHistoryChart() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            MainActivity activity = AppTestSupport.connect(server).get();
            // Tapping the card on the Sensors tab records the started intent in the activity's
            // shadow instead of launching a screen.
            AppTestSupport.page(activity, 1).findViewWithTag("sensor.living_room_temperature").performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ShowDetailActivity.class.getName(), intent.getComponent().getClassName());
            // The recorded intent is built into a real activity, so the screen gets exactly the
            // extras the card set.
            ShowDetailActivity detail = Robolectric.buildActivity(ShowDetailActivity.class, intent).setup().get();

            assertEquals("Living Room Temperature", detail.<Toolbar>findViewById(R.id.toolbar)
                    .getTitle().toString());
            // Last_ID joins the state and its unit with a space.
            assertEquals("21.4 °C", text(detail, R.id.Last_ID));
            List<String> attributes = AppTestSupport.texts(detail.findViewById(R.id.CV_ID));
            // Attribute labels and values are separate TextViews, so each is checked on its own;
            // the list is printed on failure.
            assertTrue(attributes.toString(), attributes.containsAll(Arrays.asList("Battery", "87%")));
            LineChart chart = detail.findViewById(R.id.Chart_ID);
            assertTrue(AppTestSupport.waitFor(() -> chart.getData() != null, 10000));
            assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/history/period/")
                    && r.contains("filter_entity_id=sensor.living_room_temperature")));
            // Requires more than one point, so there is a line to draw.
            assertTrue(chart.getData().getDataSetByIndex(0).getEntryCount() > 1);
            // CHCV_ID, which holds the chart, is shown, while the sections for other kinds of
            // entity stay GONE.
            assertShown(detail, R.id.CHCV_ID);
            assertHidden(detail, R.id.ECV_ID, R.id.WECV_ID, R.id.ILIGHT_ID, R.id.IVAC_ID);
        }
    }

    @Test
    public void eachEntityKindGetsItsOwnCards() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            MainActivity activity = AppTestSupport.connect(server).get();

            // Switches and binary sensors list their events instead of drawing a line chart.
            for (String id : Arrays.asList("switch.coffee_maker", "binary_sensor.front_door")) {
                ActivityController<ShowDetailActivity> controller = detail(activity, id);
                ShowDetailActivity detail = controller.get();
                RecyclerView events = detail.findViewById(R.id.Events_ID);
                // Waits for rows to be laid out, not just for the adapter, since child 0 is read
                // next.
                assertTrue(id, AppTestSupport.waitFor(() -> events.getAdapter() != null
                        && events.getChildCount() > 0, 10000));
                // Child 0 is the top row, and both entities' top event must read "off".
                assertEquals(id, "off", ((TextView) events.getChildAt(0).findViewById(R.id.Value_ID)).getText().toString());
                assertShown(detail, R.id.ECV_ID);
                assertHidden(detail, R.id.Chart_ID, R.id.CV_ID, R.id.WECV_ID);
                // Each detail screen is destroyed before the next one starts.
                controller.pause().stop().destroy();
            }

            ActivityController<ShowDetailActivity> weather = detail(activity, "weather.home");
            // Temp_ID puts º straight after the number, while Hum_ID puts a space before %.
            assertEquals("14.2ºC", text(weather.get(), R.id.Temp_ID));
            assertEquals("71 %", text(weather.get(), R.id.Hum_ID));
            // Four forecast days in order. The fourth day's minimum of -3º checks that negative
            // values keep their sign.
            assertEquals(Arrays.asList("17º", "12º", "13º", "2º"), Arrays.asList(text(weather.get(), R.id.Fore_Temp_1),
                    text(weather.get(), R.id.Fore_Temp_2), text(weather.get(), R.id.Fore_Temp_3),
                    text(weather.get(), R.id.Fore_Temp_4)));
            assertEquals("-3º", text(weather.get(), R.id.Fore_Min_4));
            assertShown(weather.get(), R.id.WECV_ID, R.id.Fore_Day_4);
            assertHidden(weather.get(), R.id.CHCV_ID, R.id.ECV_ID, R.id.ILIGHT_ID);
            weather.pause().stop().destroy();

            ActivityController<ShowDetailActivity> light = detail(activity, "light.living_room");
            assertShown(light.get(), R.id.ILIGHT_ID);
            // getProgress returns an int, compared with 180 exactly.
            assertEquals(180, light.get().<SeekBar>findViewById(R.id.seekBar_ID).getProgress());
            assertHidden(light.get(), R.id.IVAC_ID, R.id.WECV_ID);
            light.pause().stop().destroy();

            ActivityController<ShowDetailActivity> vacuum = detail(activity, "vacuum.robot");
            assertShown(vacuum.get(), R.id.IVAC_ID);
            assertHidden(vacuum.get(), R.id.ILIGHT_ID, R.id.WECV_ID);
            vacuum.pause().stop().destroy();
        }
    }

    /** The event list starts a day, with its header, at each new date, also when the month turns. */
    @Test
    public void eventListShowsADayHeaderAtEachNewDate() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            MainActivity activity = AppTestSupport.connect(server).get();
            RecyclerView events = detail(activity, "switch.coffee_maker").get().findViewById(R.id.Events_ID);
            assertTrue(AppTestSupport.waitFor(() -> events.getAdapter() != null, 10000));
            // The cast gives the test direct access to the adapter's public lists and to
            // Add_Event.
            MainActivity.Events_Adapter adapter = (MainActivity.Events_Adapter) events.getAdapter();

            // Oldest first, as the history gives them; the list shows the newest on top.
            adapter.Dates_Values.clear();
            // Both lists are emptied, so only the three events added below remain.
            adapter.Values.clear();
            // A late evening on a month's last day, then two mornings on the next day. With the
            // newest on top, position 1 (07:00) shares its day with position 0 (09:00), so its
            // header stays GONE, while position 2 (22:00 the day before) starts a new date and
            // shows one.
            adapter.Add_Event(new GregorianCalendar(2026, Calendar.JANUARY, 31, 22, 0).getTimeInMillis(), "on");
            adapter.Add_Event(new GregorianCalendar(2026, Calendar.FEBRUARY, 1, 7, 0).getTimeInMillis(), "off");
            adapter.Add_Event(new GregorianCalendar(2026, Calendar.FEBRUARY, 1, 9, 0).getTimeInMillis(), "on");
            assertEquals(View.GONE, dayBox(adapter, events, 1));
            assertEquals(View.VISIBLE, dayBox(adapter, events, 2));
        }
    }

    private static int dayBox(MainActivity.Events_Adapter adapter, RecyclerView list, int position) {
        // Creating and binding a holder outside the RecyclerView lets any position be checked
        // without scrolling; view type 0 is passed.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder((MainActivity.Events_Adapter.MyViewHolder) holder, position);
        return holder.itemView.findViewById(R.id.DayBox_ID).getVisibility();
    }

    /** Starts the detail screen with the intent the dashboard's cards build. */
    private static ActivityController<ShowDetailActivity> detail(MainActivity activity, String entityId) {
        // The "Entity" extra carries the entity id.
        Intent intent = new Intent(activity, ShowDetailActivity.class).putExtra("Entity", entityId);
        return Robolectric.buildActivity(ShowDetailActivity.class, intent).setup();
    }

    private static String text(ShowDetailActivity detail, int id) {
        return detail.<TextView>findViewById(id).getText().toString();
    }

    private static void assertShown(ShowDetailActivity detail, int... ids) {
        // The resource entry name is the failure message, so the report names the wrong section.
        for (int id : ids)
            assertEquals(detail.getResources().getResourceEntryName(id), View.VISIBLE,
                    detail.findViewById(id).getVisibility());
    }

    private static void assertHidden(ShowDetailActivity detail, int... ids) {
        // Requires GONE exactly, so a section that is merely INVISIBLE fails.
        for (int id : ids)
            assertEquals(detail.getResources().getResourceEntryName(id), View.GONE,
                    detail.findViewById(id).getVisibility());
    }
}
