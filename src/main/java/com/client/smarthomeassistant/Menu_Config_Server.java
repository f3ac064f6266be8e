/*
 * Settings screen for the Home Assistant connection. onCreate fills four fields from
 * MainActivity's stored place, local URL, internet URL and token, then wires three buttons. Scan
 * launches a QR scan whose result replaces the token field. Save copies the fields back through
 * MainActivity's setters and closes the screen. Check runs a two-stage authentication test in
 * background tasks, local URL first and then internet URL, reporting each step with toasts, and
 * the Inside_Test flag spans both stages.
 */
package com.client.smarthomeassistant;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.client.smarthomeassistant.services.ServiceProvider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Objects;

import retrofit2.Response;

public class Menu_Config_Server extends AppCompatActivity {
    /**
     * True from the start of a check until the internet stage finishes, so Check taps in between
     * are ignored.
     */
    boolean Inside_Test=false;

    /**
     * Writes all four fields without validation; requireNonNull throws if a field returns null
     * text. It always returns true, which lets the Save button close the screen.
     */
    public boolean Save_Token () {
        TextInputEditText HA_PLACE = findViewById(R.id.HA_Place);
        TextInputEditText LOCAL_HA_URL = findViewById(R.id.HA_LOCAL_URL_ID);
        TextInputEditText INTERNET_HA_URL = findViewById(R.id.HA_URL_ID);
        TextInputEditText HA_TOKEN = findViewById(R.id.HA_TOKEN_ID);

        MainActivity.HA_Set_Place(Objects.requireNonNull(HA_PLACE.getText()).toString());
        MainActivity.HA_Set_Local_Server(Objects.requireNonNull(LOCAL_HA_URL.getText()).toString());
        MainActivity.HA_Set_Internet_Server(Objects.requireNonNull(INTERNET_HA_URL.getText()).toString());
        MainActivity.HA_Set_Token(Objects.requireNonNull(HA_TOKEN.getText()).toString());
        return true;
    }
    /**
     * Starts the local-URL stage with Repeat 1. That task's onPostExecute launches the internet
     * stage, which reads the internet field only at that point.
     */
    public void Test_Connection() {

        TextInputEditText LOCAL_HA_URL = findViewById(R.id.HA_LOCAL_URL_ID);
        TextInputEditText INTERNET_HA_URL = findViewById(R.id.HA_URL_ID);
        TextInputEditText HA_TOKEN = findViewById(R.id.HA_TOKEN_ID);



            if (INTERNET_HA_URL==null) return;
            if (HA_TOKEN==null) return;
        // Set before the task starts and cleared in the last stage's onPostExecute, both on the UI
        // thread.
        if (Inside_Test) return;
        Inside_Test =true;

           new Test_HA_Server(
                   Objects.requireNonNull(LOCAL_HA_URL.getText()).toString(),
                   Objects.requireNonNull(HA_TOKEN.getText()).toString(), "Checking Local access to HA",1).execute((Void)null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_config_servers);
        TextInputEditText HA_PLACE = findViewById(R.id.HA_Place);
        TextInputEditText LOCAL_HA_URL = findViewById(R.id.HA_LOCAL_URL_ID);
        TextInputEditText INTERNET_HA_URL = findViewById(R.id.HA_URL_ID);
        TextInputEditText HA_TOKEN = findViewById(R.id.HA_TOKEN_ID);


        // Shows the stored settings, so saving without edits writes the same values back.
        HA_PLACE.setText(MainActivity.HA_Get_Place());
        LOCAL_HA_URL.setText(MainActivity.HA_Get_Local_Server());
        INTERNET_HA_URL.setText(MainActivity.HA_Get_Internet_Server());
        HA_TOKEN.setText(MainActivity.HA_Get_Token());


        Button S= findViewById(R.id.scan_Token_ID);
        // Uses request code 1 and the any-orientation capture screen; onActivityResult reads the
        // SCAN_RESULT extra.
        S.setOnClickListener(v -> {
            Log.i("Config Servers","Scan Token from camera.");
            IntentIntegrator intentIntegrator = new IntentIntegrator(Menu_Config_Server.this);
            intentIntegrator.setPrompt("Scan HA Token");
            intentIntegrator.setBeepEnabled(true);
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            intentIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
            intentIntegrator.setOrientationLocked(true);
            intentIntegrator.setBarcodeImageEnabled(true);
            startActivityForResult(intentIntegrator.createScanIntent(), 1);
        });

        findViewById(R.id.Check_Token_ID).setOnClickListener(v -> {
            Log.i("Config Servers","Checking auth connection....");
            Test_Connection();
        });

         Button LS = findViewById(R.id.Save_Token_ID);
         LS.setOnClickListener(v -> {
            Log.i("Fragment config_keys", "Save keys");
            if (Save_Token()) onBackPressed();
        });
    }
    /**
     * Shows the toast with a light grey background and black, centred text.
     */
    public void My_Toast (String text){
        // Toasts are shown from the UI thread, callers may be on a background thread
        runOnUiThread(() -> {
            Toast t = Toast.makeText(this,text,Toast.LENGTH_LONG);
            TextView tv = t.getView().findViewById(android.R.id.message);
            t.getView().getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            if(tv!=null) {
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER);
            }
            t.show();
        });
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        TextInputEditText HA_TOKEN = findViewById(R.id.HA_TOKEN_ID);

        // Any successful result, whatever its request code, replaces the token with the scanned
        // text.
        if (resultCode == RESULT_OK){
            String contents= data.getStringExtra("SCAN_RESULT");
            HA_TOKEN.setText(contents);
        }
    }



    /**
     * Checks authentication against one server. Repeat 1 chains a second check on the internet URL
     * with the same token; Repeat 0 ends the test.
     */
    private class Test_HA_Server extends AsyncTask<Void, String, Boolean>{
        String Server;
        String Token;
        int Repeat=0;
        String Message;

        private Test_HA_Server(String rs,String t,String M, int r){
            Server=rs;
            Token=t;
            Repeat=r;
            Message=M;
        }

        protected void onPreExecute(){
            super.onPreExecute();
            My_Toast(Message);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean r=true;
            try {
                // The sleeps before and after the request make each stage last at least four
                // seconds.
                Thread.sleep(2000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // Calls rawStates synchronously on the background thread with a Bearer header. A
                // status other than 200, or any exception such as one from an invalid URL, counts
                // as a failure and is reported through publishProgress.
                Response e = ServiceProvider.getRawApiService(Objects.requireNonNull(Server))
                        .rawStates("Bearer " + Objects.requireNonNull(Token)).execute();
                if (e.code() != 200) {
                    r = false;
                    publishProgress("Error trying Auth: " + e.message());
                } else {
                    publishProgress("Connection auth was ok.");
                }
            } catch (Exception oEx) {
                r = false;
                publishProgress("Error trying Auth: " + oEx.getMessage());
            }
            try {
                Thread.sleep(2000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return r;
        }

        /**
         * Runs on the UI thread and toasts the first published message.
         */
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            My_Toast(progress[0]);

        }

        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
            // The chain goes on to the internet check whether or not the local check succeeded.
            if (Repeat==1) {
                TextInputEditText INTERNET_HA_URL = findViewById(R.id.HA_URL_ID);
                new Test_HA_Server(
                        Objects.requireNonNull(INTERNET_HA_URL.getText()).toString(),
                        Token, "Checking internet access to HA",0).execute((Void)null);
            } else Inside_Test =false;
        }
    }

}
