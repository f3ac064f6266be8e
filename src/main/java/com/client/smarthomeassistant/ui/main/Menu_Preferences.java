/*
 * Settings screen that hosts PrefsFragment as the whole content view. The fragment loads the
 * preference tree from XML, then seeds the time_periods and screen_mode lists and the
 * shadow_background switch from MainActivity's static getters. Each change listener writes the new
 * value back through the matching MainActivity setter and, for the two lists, refreshes the
 * summary from the getter, so MainActivity's values, not the preference store, drive what is
 * displayed.
 */
package com.client.smarthomeassistant.ui.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;

public class Menu_Preferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContextCompat.getColor(getApplicationContext(), android.R.color.background_dark);

        // Display the fragment as the main content.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new PrefsFragment())
                .commit();
    }

    /**
     * Public static with an implicit no-argument constructor, as the fragment manager needs to
     * re-create it after a configuration change.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // Each key looked up here must exist in R.xml.preferences; a missing one returns null
            // and the next call throws.
            ListPreference listPreference = getPreferenceManager().findPreference("time_periods");

            listPreference.setSingleLineTitle(false);
            // Overrides whatever the preference store held with MainActivity's current value.
            listPreference.setValue(MainActivity.Get_Time_Periods());

            Set_Time_Periods(listPreference);

            listPreference.setOnPreferenceChangeListener((preference, newValue) -> {

                ListPreference listPreference1 = getPreferenceManager().findPreference("time_periods");

                // The setter runs before Set_Time_Periods because that method reads the summary
                // back from the getter; in the other order the old value would show. Returning
                // true lets the list also save newValue.
                MainActivity.Set_Time_Periods(newValue.toString());

                Set_Time_Periods(listPreference1);

                return true;
            });

            listPreference = getPreferenceManager().findPreference("screen_mode");

            listPreference.setSingleLineTitle(false);
            listPreference.setValue(MainActivity.Get_Screen_Mode());

            Set_Screen_Mode(listPreference);

            listPreference.setOnPreferenceChangeListener((preference, newValue) -> {

                ListPreference listPreference1 = getPreferenceManager().findPreference("screen_mode");

                // Same order as for time_periods: store through MainActivity first, then refresh
                // the summary from it.
                MainActivity.Set_Screen_Mode(newValue.toString());

                Set_Screen_Mode(listPreference1);

                return true;
            });

            SwitchPreference backGround_Preference = getPreferenceManager().findPreference("shadow_background");

            backGround_Preference.setChecked(MainActivity.Get_Shadow_Background());

            backGround_Preference.setOnPreferenceChangeListener((preference, newValue) -> {
                // SwitchPreference passes its new state as a Boolean, so the cast holds.
                MainActivity.Set_Shadow_Background((Boolean)newValue);

                return true;
            });
        }

        /**
         * Shows the value MainActivity currently holds as the summary and lets the title wrap
         * across lines.
         */
        private void Set_Time_Periods(ListPreference listPreference){
            String time_period = MainActivity.Get_Time_Periods();

            listPreference.setSummary(time_period);
            listPreference.setSingleLineTitle(false);
        }

        private void Set_Screen_Mode(ListPreference listPreference){
            String screen_mode = MainActivity.Get_Screen_Mode();

            listPreference.setSummary(screen_mode);
            listPreference.setSingleLineTitle(false);
        }
    }

}
