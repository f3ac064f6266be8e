/*
 * Screen showing the installed app's version name and last update time, read from the package
 * manager before the layout is set. If the package lookup throws, the version falls back to "1.0"
 * and the date stays empty; the floating button closes the screen.
 */
package com.client.smarthomeassistant.ui.main;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.Entity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;

public class About extends AppCompatActivity {
    Entity Entity_From_Activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String Version;
        // Starts empty so the date label stays blank if the package lookup throws before the date
        // is set.
        String Date = "";
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);

            Version = packageInfo.versionName;
            // lastUpdateTime is in epoch milliseconds, and Date.toString renders it in the default
            // local time zone format.
            Date = new Date(packageInfo.lastUpdateTime).toString();
        } catch (Exception e) {
            Version = "1.0";
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Show_Debug("Activity", "Start About activity...");

        TextView Version_ID = findViewById(R.id.Version_ID);

        Version_ID.setText(Version);

        TextView Date_ID = findViewById(R.id.Date_ID);

        Date_ID.setText(Date);

        FloatingActionButton fab = findViewById(R.id.fab);

        // finish pops this screen and returns to whichever activity launched it.
        fab.setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Set debug message in the debug zone
     *
     * @param tag the tag of debug
     * @param msg the message of debug
     */
    private static void Show_Debug(String tag, String msg) {
        MainActivity.Show_Debug(tag,msg);
    }

}
