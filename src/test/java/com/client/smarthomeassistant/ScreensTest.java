/*
 * Opens the drawer's settings, about and privacy screens from a started MainActivity and checks
 * what they show or save. Robolectric does not launch the opened activity by itself, so each
 * screen is built from the intent that MainActivity started. For settings, the result is handed
 * back by hand with receiveResult, and only then does MainActivity apply the new screen mode. The
 * choose helper drives a ListPreference through its dialog as a user would.
 */
package com.client.smarthomeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.client.smarthomeassistant.ui.main.About;
import com.client.smarthomeassistant.ui.main.Menu_Preferences;
import com.client.smarthomeassistant.ui.main.PrivacyPolicyActivity;

import host.ShadowTextToast;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's other screens: settings, about and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class ScreensTest {

    @Test
    public void settingsAreSavedOnReturnAndTheScreenModeSetsTheOrientation() {
        MainActivity activity = AppTestSupport.startApp().get();
        // Portrait is the orientation before any screen mode has been chosen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Intent opened = AppTestSupport.openFromDrawer(activity, R.id.settings_mn, Menu_Preferences.class);
        Menu_Preferences settings = Robolectric.buildActivity(Menu_Preferences.class, opened).setup().get();
        // The preference fragment is looked up in android.R.id.content, where the settings screen
        // hosts it.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);

        choose(fragment.findPreference("time_periods"), "24 hours");
        choose(fragment.findPreference("screen_mode"), "Force Landscape");
        SwitchPreference shadow = fragment.findPreference("shadow_background");
        // The shadow switch starts checked, so one click turns it off, which the saved false below
        // confirms.
        assertTrue(shadow.isChecked());
        shadow.performClick();
        // The time periods summary reads "24h", not the chosen label "24 hours", while the screen
        // mode summary repeats its label.
        assertEquals("24h", fragment.findPreference("time_periods").getSummary().toString());
        assertEquals("Force Landscape", fragment.findPreference("screen_mode").getSummary().toString());

        // Back must finish the settings screen; its result code is then passed to MainActivity as
        // the system would pass it.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        shadowOf(activity).receiveResult(opened, shadowOf(settings).getResultCode(), null);

        // The values are read under the capitalised keys, not the fragment's own preference keys.
        SharedPreferences prefs = AppTestSupport.prefs();
        assertEquals("24h", prefs.getString("Time_Periods", null));
        assertEquals("Force Landscape", prefs.getString("Screen_Mode", null));
        assertFalse(prefs.getBoolean("Shadow_Background", true));
        // Landscape is checked only after the result has reached MainActivity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void aboutShowsTheVersionAndThePrivacyPolicyItsText() {
        MainActivity activity = AppTestSupport.startApp().get();

        About about = Robolectric.buildActivity(About.class, AppTestSupport.openFromDrawer(activity, R.id.mn_about, About.class)).setup().get();
        // The version string as the about screen shows it.
        assertEquals("1.5", about.<TextView>findViewById(R.id.Version_ID).getText().toString());

        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                AppTestSupport.openFromDrawer(activity, R.id.privacyPolicyButton, PrivacyPolicyActivity.class)).setup().get();
        // The policy is the first text found in the privacy screen's views; only its opening and
        // closing sentences are checked, and a failure message shows the whole text.
        String policy = AppTestSupport.texts(privacy.getWindow().getDecorView()).get(0);
        assertTrue(policy, policy.startsWith("Privacy Policy\n\nThis app is a client for your own Home Assistant server."));
        assertTrue(policy, policy.endsWith("The camera is used only to scan the QR code of your access token."));
    }

    /** Opens a list preference's dialog and taps the entry with that label. */
    private static void choose(ListPreference preference, String entry) {
        preference.performClick();
        // Idling the main looper makes the dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The label's index in the preference's entries gives the list row; performItemClick gets
        // that index as both position and id.
        int position = Arrays.asList(preference.getEntries()).indexOf(entry);
        entries.performItemClick(entries.getChildAt(position), position, position);
        // Idling again lets the click's change reach the preference before the caller reads its
        // summary.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
