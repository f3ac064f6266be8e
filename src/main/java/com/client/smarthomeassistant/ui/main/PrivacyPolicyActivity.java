/*
 * Displays a long text resource as a scrollable page. onCreate builds a padded TextView inside a
 * ScrollView and installs it as the whole content view, and Show_Debug only forwards a log line to
 * MainActivity.Show_Debug.
 */
package com.client.smarthomeassistant.ui.main;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;

/**
 * Shows the privacy policy (R.string.privacy_policy) in a scrolling text. The view is built in
 * code, so there is no layout file. Opened from the drawer item privacyPolicyButton.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Show_Debug("Activity", "Start Privacy Policy activity...");

        // The app theme has no action bar, so the title is also the first line of the text.
        setTitle(R.string.privacy_policy_title);

        // Converts 16 dp to pixels for the screen's density, so the margin looks the same on every
        // device. At density 2.0 this gives 32 px, and the same value is used on all four sides;
        // the cast truncates, so 1.5 gives 24.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());

        TextView Policy_Text = new TextView(this);
        Policy_Text.setText(R.string.privacy_policy);
        // The size is in sp, so it follows the user's font-scale setting, unlike the padding,
        // which is in dp.
        Policy_Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        Policy_Text.setPadding(padding, padding, padding, padding);

        ScrollView Scroll = new ScrollView(this);
        // Keeps the text below the status bar.
        Scroll.setFitsSystemWindows(true);
        // The WRAP_CONTENT height lets the text grow taller than the screen, which is what gives
        // the ScrollView something to scroll. The MATCH_PARENT width makes lines wrap at the
        // screen edge.
        Scroll.addView(Policy_Text, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT));

        setContentView(Scroll);
    }

    /**
     * Set debug message in the debug zone
     *
     * @param tag the tag of debug
     * @param msg the message of debug
     */
    private static void Show_Debug(String tag, String msg) {
        MainActivity.Show_Debug(tag, msg);
    }

}
