/*
 * Lists the stored automations as cards, each with its name, last changed and last updated times,
 * and an on/off switch. onCreate starts Load_Data, which shows the spinner, reads the automations
 * from DatabaseManager on a worker thread, then builds the RecyclerView adapter on the UI thread
 * and hides the spinner. Toggling a card's switch sends turn_on or turn_off for that entity
 * through MainActivity.mService, and a long press opens ShowDetailActivity for it.
 */
package com.client.smarthomeassistant.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;

import java.util.List;

public class Automations extends AppCompatActivity {
    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.automations);

        setTitle("Automations");

        ContextCompat.getColor(getApplicationContext(), android.R.color.background_dark);

        spinner = findViewById(R.id.mpg_progressBar);

        // Loading runs off the main thread; the list stays empty until onPostExecute installs the
        // adapter.
        new Automations.Load_Data(Automations.this).execute();

    }

    /**
     * Load the automations Data in the background
     */
    private List<Entity> Load_Data_Background() {
        // Called only from doInBackground, so the database read never blocks the UI thread.
        return DatabaseManager.getInstance(Automations.this).getAutomations();
    }

    /**
     * Show the Data
     */
    private void Show_Data(List<Entity> automations, Activity activity) {
        RecyclerView mLoaderView = findViewById(R.id.automation_list);

        // Returns quietly if the layout has no list view; the spinner is still hidden by
        // onPostExecute afterwards.
        if (mLoaderView == null) return;

        mLoaderView.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is created on every load, so each call replaces the whole list.
        mLoaderView.setAdapter(new Automation_Adapter(automations, activity));
    }

    /**
     * Load the Data in the background and show the data
     */

    public class Load_Data extends AsyncTask<Void, Integer, Boolean> {
        private Activity activity;
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute; AsyncTask makes
         * the background result visible to the UI thread callback.
         */
        List<Entity>  Automat_List;

        private Load_Data(Activity activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the spinner is visible
            // for the whole load.
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... unused) {

            Automat_List = Load_Data_Background();

            // The Boolean result is always true; the loaded list travels in Automat_List instead.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Update the automations view
            Show_Data(Automat_List, activity);

            // Hidden only after the adapter is set, so the spinner covers the gap until rows
            // appear.
            spinner.setVisibility(View.GONE);
        }
    }


    /**
     * the adapter for automations
     */

    public class Automation_Adapter extends RecyclerView.Adapter<Automation_Adapter.MyViewHolder> {
        /**
         * Stored as given, not copied; getItemCount calls size on it, so it must not be null.
         */
        private final List<Entity> values;
        Activity activity;

        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            private CardView cardView;

            /**
             * View Holder definition
             *
             * @param cardView the card view holder
             */
            private MyViewHolder(CardView cardView) {
                super(cardView);

                    this.cardView = cardView;

                // Card fills the list width and grows to its content height, replacing the params
                // the inflated layout carried.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardView.setLayoutParams(layoutParams);
            }
        }

        /**
         * To create the Adapter
         *
         * @param values the value to adapt
         */


        private Automation_Adapter(List<Entity> values, Activity activity) {
            this.values = values;
            this.activity = activity;
        }

        /**
         * @return the value size
         */
        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Create new views (invoked by the layout manager)
         */
        @Override
        public Automation_Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CardView cv;

            // attachToRoot is false because the RecyclerView attaches the card itself when it lays
            // out the holder.
            cv = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.items_automation, parent, false);

            return new Automation_Adapter.MyViewHolder(cv);
        }

        /**
         * @param holder   the View Holder
         * @param position the position of data
         */
        @Override
        public void onBindViewHolder(Automation_Adapter.MyViewHolder holder, final int position) {
            if(position > values.size()) return;

            Entity Entity = values.get(position);

            if(Entity==null) return;

            // Long press opens the detail screen with the entity id under the extra name "Entity";
            // returning true consumes the press so no regular click follows.
            holder.cardView.setOnLongClickListener(view -> {
                Intent intent = new Intent(this.activity, ShowDetailActivity.class);
                intent.putExtra("Entity", Entity.entityId);
                startActivity(intent);
                // overridePendingTransition must follow startActivity so the slide animation
                // applies to that transition.
                this.activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                return true;
            });

            TextView text_id = holder.cardView.findViewById(R.id.aut_id);

            text_id.setText(Entity.getFriendlyName());

            text_id = holder.cardView.findViewById(R.id.last_chg_id_value);

            text_id.setText(CommonUtil.Get_Date_String(Entity.lastChanged));

            text_id = holder.cardView.findViewById(R.id.last_upd_id_value);

            text_id.setText(CommonUtil.Get_Date_String(Entity.lastUpdated));

            SwitchCompat trogle_id = holder.cardView.findViewById(R.id.state_id);

            // Without a switch in the card the state and listener are skipped, but name and dates
            // are already filled.
            if(trogle_id ==null) return;

            // Upper-casing makes the match case-insensitive: "on" or "On" checks the switch, while
            // "off", "unavailable" or any other value unchecks it.
            String value = Entity.state.toUpperCase();

            if(value.equals("ON")){
                trogle_id.setChecked(true);
            }else {
                trogle_id.setChecked(false);
            }

            // An OnClickListener rather than a checked-change listener, so the setChecked calls
            // above during binding never trigger a service call. By the time it runs the click has
            // already flipped the switch, so isChecked is the new state: going from off to on
            // sends turn_on with the entity's domain and id.
            trogle_id.setOnClickListener( view -> {
                boolean isTroggled = trogle_id.isChecked();

                if(isTroggled){
                    MainActivity.mService.Trogle_Button(Entity.getFriendlyDomainName(), "turn_on", Entity.entityId);
                }else{
                    MainActivity.mService.Trogle_Button(Entity.getFriendlyDomainName(), "turn_off", Entity.entityId);
                }
            });
        }
    }
}
