/*
 * Connects MainActivity to a HomeAssistantStandIn server and checks that the dashboard's cards,
 * the detail screen and the Automations list each send the expected call_service. It also checks
 * that the state the server then reports comes back into the views. Controls are found by entity
 * id with AppTestSupport.tagged on one page of the dashboard. calls() flattens every recorded call
 * into a "domain.service data" string, so the order and the payload are compared in one assertion.
 * Replies arrive asynchronously, so each check waits on the server or polls the views with
 * waitFor, and activities are closed in reverse order of opening.
 */
package com.client.smarthomeassistant;

import static com.client.smarthomeassistant.AppTestSupport.page;
import static com.client.smarthomeassistant.AppTestSupport.tagged;
import static com.client.smarthomeassistant.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.client.smarthomeassistant.ui.main.Automations;
import com.client.smarthomeassistant.ui.main.ShowDetailActivity;
import com.flask.colorpicker.ColorPickerView;
import com.google.gson.JsonObject;

import homeassistant.HomeAssistantStandIn;

import host.ShadowTextToast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Controls on the dashboard, the detail screen and Automations reach the server as call_service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class ServiceCallTest {

    @Test
    public void dashboardButtonLightCardAndGlanceSwitchToggleTheirEntity() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            ActivityController<MainActivity> controller = AppTestSupport.connect(server);
            MainActivity activity = controller.get();
            // Page 0 of the dashboard holds all the cards used in this test.
            View home = page(activity, 0);
            // Coffee maker: its row in the Living Room card, then its button card.
            SwitchCompat coffeeRow = tagged(home, "switch.coffee_maker").get(0).findViewById(R.id.Switch_ID);
            View coffeeButton = tagged(home, "switch.coffee_maker").get(1);
            View bedroomCard = tagged(home, "light.bedroom").get(0);
            SwitchCompat livingRoomSwitch = tagged(home, "light.living_room").get(0).findViewById(R.id.Switch_ID);
            // The living room light starts on, so clicking its switch must turn it off.
            assertTrue(livingRoomSwitch.isChecked());

            // All three clicks go out before any reply is awaited, so the recorded order checks
            // the order of sending.
            coffeeButton.performClick();
            bedroomCard.performClick();
            livingRoomSwitch.performClick();

            // The server is first awaited for a light toggle and the call count is then polled to
            // three, since the calls land asynchronously.
            assertTrue(server.awaitServiceCall("light", "toggle", 10000));
            assertTrue(waitFor(() -> server.serviceCalls().size() == 3, 10000));
            assertEquals(List.of("switch.toggle {\"entity_id\":\"switch.coffee_maker\"}",
                    "light.toggle {\"entity_id\":\"light.bedroom\"}",
                    "light.toggle {\"entity_id\":\"light.living_room\"}"), calls(server));
            TextView coffeeIcon = coffeeButton.findViewById(R.id.Icon_ID);
            TextView bedroomIcon = bedroomCard.findViewById(R.id.Icon_ID);
            // The views change only when the new states come back: the coffee row turns checked,
            // the living room switch unchecked and the bedroom icon grey.
            assertTrue(waitFor(() -> coffeeRow.isChecked() && !livingRoomSwitch.isChecked()
                    && bedroomIcon.getCurrentTextColor() == color(activity, R.color.LBLUEGRAY), 10000));
            // Read after the wait above, which already saw the coffee maker's new state arrive;
            // the button icon is then yellow.
            assertEquals(color(activity, R.color.LYELLOW), coffeeIcon.getCurrentTextColor());
            // The server's states confirm that each toggle flipped its entity once.
            assertEquals("on", server.state("switch.coffee_maker").get("state").getAsString());
            assertEquals("off", server.state("light.bedroom").get("state").getAsString());
            assertEquals("off", server.state("light.living_room").get("state").getAsString());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void detailScreenBrightnessColourAndVacuumButtonCallTheirServices() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            ActivityController<MainActivity> controller = AppTestSupport.connect(server);
            MainActivity activity = controller.get();

            ActivityController<ShowDetailActivity> light = openDetail(activity,
                    tagged(page(activity, 0), "light.living_room").get(0));
            assertEquals(View.VISIBLE, light.get().findViewById(R.id.ILIGHT_ID).getVisibility());
            // setProgress sends one light.turn_on; the request carries the brightness as the
            // string "200", while the server's state holds the number 200.
            light.get().<SeekBar>findViewById(R.id.seekBar_ID).setProgress(200);
            // A touch at the wheel's 3 o'clock rim picks pure red.
            ColorPickerView picker = light.get().findViewById(R.id.color_picker_view);
            // The touch lands at width - 1 because the x coordinate width itself would fall just
            // outside the view.
            touch(picker, picker.getWidth() - 1, picker.getHeight() / 2f);
            // Two calls, brightness then colour, in the order the controls were used.
            assertTrue(waitFor(() -> server.serviceCalls().size() == 2, 10000));
            assertEquals(List.of("light.turn_on {\"entity_id\":\"light.living_room\",\"brightness\":\"200\"}",
                    "light.turn_on {\"entity_id\":\"light.living_room\",\"rgb_color\":[255,0,0]}"), calls(server));
            JsonObject lamp = server.state("light.living_room").getAsJsonObject("attributes");
            assertEquals(200, lamp.get("brightness").getAsInt());
            assertEquals("[255,0,0]", lamp.get("rgb_color").toString());
            light.pause().stop().destroy();

            // The vacuum card is on page 2 of the dashboard.
            View vacuumCard = tagged(page(activity, 2), "vacuum.robot").get(0);
            ActivityController<ShowDetailActivity> vacuum = openDetail(activity, vacuumCard);
            TextView detailState = vacuum.get().findViewById(R.id.Last_ID);
            // The detail screen's state text ends in a space; the card's text has none.
            assertEquals("docked ", detailState.getText().toString());
            vacuum.get().findViewById(R.id.text_start_pause).performClick();
            assertTrue(server.awaitServiceCall("vacuum", "start", 10000));
            TextView cardState = vacuumCard.findViewById(R.id.Status_ID);
            // Both the open detail screen and the dashboard card must show the new state.
            assertTrue(waitFor(() -> "cleaning ".equals(detailState.getText().toString())
                    && "cleaning".equals(cardState.getText().toString()), 10000));
            // Index 2, because the server's list still holds the two light calls from above.
            assertEquals("vacuum.start {\"entity_id\":\"vacuum.robot\"}", calls(server).get(2));
            vacuum.pause().stop().destroy();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void automationsListTheirStatesAndASwitchTurnsOneOn() throws Exception {
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            ActivityController<MainActivity> controller = AppTestSupport.connect(server);
            MainActivity activity = controller.get();
            ActivityController<Automations> automations = Robolectric.buildActivity(Automations.class,
                    AppTestSupport.openFromDrawer(activity, R.id.mn_automat_id, Automations.class)).setup();
            RecyclerView list = automations.get().findViewById(R.id.automation_list);
            // Sorted by entity id: Lights At Sunset, Vacation Mode.
            assertTrue(waitFor(() -> list.getChildCount() == 2, 10000));
            View sunset = list.getChildAt(0);
            assertEquals("Lights At Sunset", sunset.<TextView>findViewById(R.id.aut_id).getText().toString());
            // Lights At Sunset starts on and Vacation Mode off.
            assertTrue(sunset.<SwitchCompat>findViewById(R.id.state_id).isChecked());
            View vacation = list.getChildAt(1);
            assertEquals("Vacation Mode", vacation.<TextView>findViewById(R.id.aut_id).getText().toString());
            SwitchCompat toggle = vacation.findViewById(R.id.state_id);
            assertFalse(toggle.isChecked());

            // A long press opens its detail screen, which follows the change live.
            vacation.performLongClick();
            // The next started activity is the one the long press opened.
            ActivityController<ShowDetailActivity> detail = Robolectric.buildActivity(ShowDetailActivity.class,
                    shadowOf(automations.get()).getNextStartedActivity()).setup();
            TextView detailState = detail.get().findViewById(R.id.Last_ID);
            assertEquals("off ", detailState.getText().toString());

            // The detail screen stays open during the click, so its update shows the change
            // reaching another screen.
            toggle.performClick();
            assertTrue(server.awaitServiceCall("automation", "turn_on", 10000));
            // Only one call is recorded, so opening the list and the detail screen sent none.
            assertEquals(List.of("automation.turn_on {\"entity_id\":\"automation.vacation_mode\"}"), calls(server));
            assertTrue(waitFor(() -> "on ".equals(detailState.getText().toString()), 10000));
            assertEquals("on", server.state("automation.vacation_mode").get("state").getAsString());
            detail.pause().stop().destroy();
            automations.pause().stop().destroy();
            controller.pause().stop().destroy();
        }
    }

    /** Taps a dashboard card or row and builds the detail screen it starts. */
    private static ActivityController<ShowDetailActivity> openDetail(MainActivity activity, View card) {
        card.performClick();
        // Setup takes the started detail activity through create, start and resume before it is
        // returned.
        return Robolectric.buildActivity(ShowDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /** "domain.service service_data" of each call the server received. */
    private static List<String> calls(HomeAssistantStandIn server) {
        List<String> out = new ArrayList<>();
        for (JsonObject c : server.serviceCalls())
            out.add(c.get("domain").getAsString() + "." + c.get("service").getAsString() + " " + c.get("service_data"));
        return out;
    }

    private static int color(Activity activity, int id) {
        return ContextCompat.getColor(activity, id);
    }

    /** A finger put down and lifted at (x, y). */
    private static void touch(View view, float x, float y) {
        // Both events share one down time; the up event is 50 ms later.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Down then up are dispatched straight to the view, which receives them as one tap.
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Both events are recycled once dispatched, as objects from MotionEvent.obtain allow.
        down.recycle();
        up.recycle();
    }
}
