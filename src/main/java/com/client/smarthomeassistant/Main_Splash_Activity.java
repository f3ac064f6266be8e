/*
 * Sends the user straight on to MainActivity with a slide animation and finishes itself, so Back
 * does not return here.
 */
package com.client.smarthomeassistant;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Main_Splash_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Show_Debug("Application","Starting app....");
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        // Must follow startActivity to apply to that transition.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        Show_Debug("Application","Finish app....");
        finish();
    }

    /**
     * Forwards debug logging to MainActivity's Show_Debug.
     */
    public static void Show_Debug(String sender, String Message){
        MainActivity.Show_Debug(sender,Message);
    };

}
