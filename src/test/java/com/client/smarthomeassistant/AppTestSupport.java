/*
 * Shared Robolectric helpers for the UI tests. They write the server settings into the app's
 * SharedPreferences, register a DataSyncService for binding, launch the splash activity and follow
 * it into MainActivity, then pump the main looper until a condition holds. connect chains these
 * steps in the order they are needed: settings and the bindable service must exist before
 * startApp, because setup() drives MainActivity through creation inside that call. The other
 * helpers walk a view tree to collect visible texts, views by tag, or the fragment view behind a
 * ViewPager tab, so tests can assert on what is shown.
 */
package com.client.smarthomeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.client.smarthomeassistant.services.DataSyncService;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import homeassistant.HomeAssistantStandIn;

import java.io.IOException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers the tests share: the host's wiring and waiting on the main looper. */
public final class AppTestSupport {
    /**
     * The tests pass this value to HomeAssistantStandIn's constructor, and connect saves it as
     * Server_Token, so both sides hold the same token.
     */
    public static final String TOKEN = "test-token";
    /**
     * Tests look for this text with shows(), which needs an exact match, so it must agree with the
     * app's text character for character.
     */
    public static final String FREE_VERSION =
            "Sorry... Only three tabs in free version. Please subscribe to the app using the \"Subscribe\" menu";

    private AppTestSupport() {
    }

    /** The app's settings, where Menu_Config_Server, Menu_Preferences and MainActivity keep them. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the server settings as Menu_Config_Server and MainActivity.Save_Config_Data do. */
    public static void saveServer(String place, String url, String token) {
        // commit() writes synchronously, so the values are stored before any activity starts
        // reading them. The local URL and the server URL both get the same address.
        prefs().edit()
                .putString("HA_Place", place)
                .putString("Local_Server_URL", url)
                .putString("Server_URL", url)
                .putString("Server_Token", token)
                .commit();
    }

    /** The system's part of bindService: Robolectric creates no bound service by itself. */
    public static DataSyncService provideService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's onCreate. The binder from its onBind is then what every
        // bindService call for this component receives.
        DataSyncService service = Robolectric.setupService(DataSyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataSyncService.class),
                service.onBind(new Intent(app, DataSyncService.class)));
        return service;
    }

    /** Starts the launcher activity and follows it into MainActivity. */
    public static ActivityController<MainActivity> startApp() {
        Main_Splash_Activity splash = Robolectric.buildActivity(Main_Splash_Activity.class).setup().get();
        // Replaying the intent the splash screen started gives MainActivity whatever extras and
        // action the splash put on it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /**
     * Points the app at the stand-in, starts it from the launcher and waits until its tabs are
     * built; fails if they do not appear.
     */
    public static ActivityController<MainActivity> connect(HomeAssistantStandIn server) throws IOException {
        saveServer("Test Home", server.start(), TOKEN);
        provideService();
        ActivityController<MainActivity> controller = startApp();
        TabLayout tabs = controller.get().findViewById(R.id.Main_Tabs);
        // The main looper runs only inside waitFor's idle calls, so tab building posted to it
        // happens during this loop. The 40 s bound covers the app's round trips to the server.
        if (!waitFor(() -> tabs.getTabCount() > 0, 40000))
            throw new AssertionError("no tabs within 40 s");
        return controller;
    }

    /** Taps a drawer item and returns the intent of the screen it started. */
    public static Intent openFromDrawer(MainActivity activity, int item, Class<?> screen) {
        // performIdentifierAction returns false when no item handled the id, so a wrong id fails
        // here, before the started intent is read.
        assertTrue(activity.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(item, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The view of the fragment behind a tab. */
    public static View page(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Returns null until that tab's fragment has created its view, which is why tests poll
        // page(...) != null before reading later tabs.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time. Each round advances the looper's clock by 50 ms and
        // then sleeps 20 ms of real time, so background network threads get to run. A 5000 ms
        // timeout therefore allows at most about 250 rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of retrying.
                return false;
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** The texts of the visible TextViews under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree, so the recursion stops there. Each
        // child's own visibility is checked as well.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons and other TextView subclasses count as text too.
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The views under root whose tag is tag (the entity id for the dashboard's cards, rows and badges), in layout order. */
    public static List<View> tagged(View root, Object tag) {
        List<View> out = new ArrayList<>();
        // Written as tag.equals(root.getTag()) so untagged views, whose getTag() is null, are
        // simply skipped; tag itself must not be null. The search is depth-first with each parent
        // before its children, so a badge placed above a card comes first.
        if (tag.equals(root.getTag()))
            out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(tagged(((ViewGroup) root).getChildAt(i), tag));
        return out;
    }

    public static boolean shows(Activity activity, String text) {
        // Searches the whole window from the decor view. A text counts only when it equals one
        // TextView's full text; a substring does not count.
        return texts(activity.getWindow().getDecorView()).contains(text);
    }
}
