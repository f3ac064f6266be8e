/*
 * Shows the detail screen for one home-automation entity, looked up by the id passed in the
 * launching intent's "Entity" extra and kept in the static field Entity_From_Activity, which every
 * other method and listener reads. onCreate registers with EventBus and builds the cards: an info
 * card with state and times, an attribute card filled by reflection, and either a weather card
 * with up to four forecast days or a history chart and events list. It also shows light and vacuum
 * controls that send commands through MainActivity.mService. Events for the same entity reload it
 * from DatabaseManager, repaint the info card and append a row to the events list, until onDestroy
 * unregisters the activity.
 */
package com.client.smarthomeassistant.ui.main;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;
import com.client.smarthomeassistant.services.foreCast;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShowDetailActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity instance and is shared with every listener below.
     * Listeners read it when they fire, not when they are created, so after Refresh_Data swaps in
     * a reloaded entity, later commands use that new object.
     */
    static Entity Entity_From_Activity;

    //====================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainActivity.MessageEvent event){
        // ThreadMode.MAIN delivers the event on the UI thread, which Android requires for the view
        // changes made in Refresh_Data.
        Show_Debug("Event", "Got event from main activity");
        Refresh_Data(event.Get_Entity());
    }

    //====================================
    public void Refresh_Data(String pEntity){

        // Relies on onCreate having set Entity_From_Activity. Events for any other entity id are
        // ignored, so only the entity on screen is reloaded and repainted.
        if(Entity_From_Activity.entityId.equals(pEntity)){
            Entity_From_Activity = DatabaseManager.getEntityById(pEntity);

            // The field has already been replaced by the reloaded entity at this point. A null or
            // empty state only skips the repaint, so the screen keeps showing the previous values.
            if(Entity_From_Activity.state == null){return;}
            if(Entity_From_Activity.state.length() <= 0){return;}
            Show_Debug("INFO","Updating detailled info.. of: " + pEntity);

            CardView card = findViewById(R.id.ICHV_ID);
            RelativeLayout Rel_ID = card.findViewById(R.id.IREL_ID);
            Paint_Last_ID(Rel_ID);

            // Only toggleable entities, binary sensors and actions get a new event row, matching
            // the entities for which onCreate loads the events history instead of the chart.
            if(
            (Entity_From_Activity.isToggleable())||
            (Entity_From_Activity.isBinarySensor())||
            (Entity_From_Activity.isAction())
            ){
                if(Entity_From_Activity.isWeather()){}
                else {
                    CardView Events = findViewById(R.id.ECV_ID);
                    RelativeLayout Rel = Events.findViewById(R.id.ECV_Rel_ID);
                    RecyclerView rv = Rel.findViewById(R.id.Events_ID);

                    // The adapter is read from the RecyclerView rather than stored. If none is
                    // attached yet, the change is not added to the list, although the info card
                    // above was still repainted.
                    MainActivity.Events_Adapter Adapter = (MainActivity.Events_Adapter) rv.getAdapter();
                    if (Adapter != null) {
                        // Each row uses lastChanged converted by CommonUtil.Get_TimeStampt and the
                        // new state, so a refresh that only moves lastUpdated still adds a row
                        // with the unchanged lastChanged time.
                        Adapter.Add_Event(CommonUtil.Get_TimeStampt(Entity_From_Activity.lastChanged), Entity_From_Activity.state);
                        Adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //====================================
    private void Paint_Last_ID(RelativeLayout rl){

        // Called both from onCreate and on each refresh. Without an entity it leaves the three
        // text views as they were.
        if(Entity_From_Activity == null){return;}

        TextView LAST_TV       = rl.findViewById(R.id.Last_ID);
        TextView LAST_UP_TV    = rl.findViewById(R.id.Last_Updated_ID);
        TextView LAST_CHANGE_TV= rl.findViewById(R.id.Last_Changed_ID);

        // new Date(long) takes milliseconds since the epoch, so Get_TimeStampt's result is used as
        // a millisecond timestamp here.
        Date LAST_UP        = new Date(CommonUtil.Get_TimeStampt(Entity_From_Activity.lastUpdated));
        Date LAST_CHANGE_UP = new Date(CommonUtil.Get_TimeStampt(Entity_From_Activity.lastChanged));

        // The pattern prints a two-digit day, month, four-digit year, a spaced dash, then 24-hour
        // time with seconds, in the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault());

        // With a unit the text is the state, a space and the unit, for example "21.5 °C"; without
        // one it is the state plus a trailing space.
        if(Entity_From_Activity.attributes.unitOfMeasurement != null) {
            LAST_TV.setText(Entity_From_Activity.state + " " + Entity_From_Activity.attributes.unitOfMeasurement);
        }else{
            LAST_TV.setText(Entity_From_Activity.state + " ");
        }
        LAST_UP_TV.setText(sdf.format(LAST_UP));
        LAST_CHANGE_TV.setText(sdf.format(LAST_CHANGE_UP));
    }

    //====================================
    private int Get_Weather_Icon(String pState){
        // Returns an int that Glide.load treats as a drawable resource id.
        return MainActivity.Get_Weather_Icon(pState);
    }

    //====================================
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate. Without it EventBus would keep a reference to
        // the destroyed activity and keep calling onMessageEvent on it.
        EventBus.getDefault().unregister(this);
    }

    //====================================
    private void Set_CardView_Commom_Params(CardView Wid){
        // Delegates to MainActivity so cards on this screen are styled the same way as cards
        // there.
        MainActivity.Set_CardView_Commom_Params(Wid);
    }

    //====================================
    private void Show_Weather(CardView Weather){

        // LOAD whether info...
        ImageView WEI = Weather.findViewById(R.id.Ico_ID);

        // Each view is checked for null before use, so a layout that leaves one of these widgets
        // out does not crash this method.
        if(WEI != null){
            Glide.with(this).load(Get_Weather_Icon(Entity_From_Activity.state)).into(WEI);

        }

        TextView XLOC = Weather.findViewById(R.id.xLoc_ID);
        if(XLOC != null) { XLOC.setText(Entity_From_Activity.getFriendlyName()); }

        TextView LOC = Weather.findViewById(R.id.Loc_ID);
        if(LOC != null) { LOC.setText(Entity_From_Activity.state); }

        TextView TEMP = Weather.findViewById(R.id.Temp_ID);
        if(TEMP != null) {

            // The temperature text is set first and the unit appended after it, falling back to
            // "ºC" when the entity has no unit.
            TEMP.setText(Entity_From_Activity.attributes.temperature);
            if(Entity_From_Activity.attributes.unitOfMeasurement != null) {
                TEMP.append(Entity_From_Activity.attributes.unitOfMeasurement);
            }else{
                TEMP.append("ºC");
            }
        }

        TextView PRESS = Weather.findViewById(R.id.Press_ID);
        if(PRESS != null) { PRESS.setText(Entity_From_Activity.attributes.pressure); }

        TextView HUM = Weather.findViewById(R.id.Hum_ID);
        // Humidity is shown as the raw attribute followed by " %", for example "65 %".
        if(HUM != null) { HUM.setText(Entity_From_Activity.attributes.humidity + " %"); }

        TextView SPEED = Weather.findViewById(R.id.Speed_ID);
        if(SPEED != null) { SPEED.setText(Entity_From_Activity.attributes.wind_speed); }
        
        // Without a forecast list the whole forecast block is removed with GONE and the
        // current-weather fields above stay visible.
        if(Entity_From_Activity.attributes.Forecast == null) {
            RelativeLayout RL_W = Weather.findViewById(R.id.Rel_Weather_ID);
            RL_W.setVisibility(View.GONE);
            return;
        }

        // An empty list is handled like a missing one: the forecast block is hidden and the rest
        // of the method is skipped.
        if(Entity_From_Activity.attributes.Forecast.size()>0) {

            foreCast FC = Entity_From_Activity.attributes.Forecast.get(0);
            // "EEEE" gives the full weekday name in the device language, taken from the forecast
            // entry's datetime converted to milliseconds.
            String D = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(FC.datetime)));
            TextView D1 = Weather.findViewById(R.id.Fore_Day_1);
            D1.setText(D);

            D1 = Weather.findViewById(R.id.Fore_Temp_1);
            // The high and low temperatures get only a degree sign, with no unit letter.
            D1.setText(FC.temperature + "º");

            D1 = Weather.findViewById(R.id.Fore_Min_1);
            D1.setText(FC.templow + "º");

            ImageView I1 = Weather.findViewById(R.id.Fore_IC_1);
            // The forecast icon comes from the entry's condition, using the same mapping as the
            // current-weather icon.
            Glide.with(this).load(Get_Weather_Icon(FC.condition)).into(I1);
        }
        else{

            RelativeLayout RL_W = Weather.findViewById(R.id.Rel_Weather_ID);
            RL_W.setVisibility(View.GONE);
            return;
        }

        // Each later slot is filled only if the list is long enough. Otherwise that slot and all
        // after it are hidden and the method returns, so with two entries slots 1 and 2 are filled
        // and slots 3 and 4 hidden.
        if(Entity_From_Activity.attributes.Forecast.size()>1) {
            foreCast FC = Entity_From_Activity.attributes.Forecast.get(1);
            String D = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(FC.datetime)));
            TextView D1 = Weather.findViewById(R.id.Fore_Day_2);
            D1.setText(D);

            D1 = Weather.findViewById(R.id.Fore_Temp_2);
            D1.setText(FC.temperature + "º");

            D1 = Weather.findViewById(R.id.Fore_Min_2);
            D1.setText(FC.templow + "º");

            ImageView I1 = Weather.findViewById(R.id.Fore_IC_2);
            Glide.with(this).load(Get_Weather_Icon(FC.condition)).into(I1);
        }
        else{ Disable_ForeCast(Weather,2); Disable_ForeCast(Weather,3); Disable_ForeCast(Weather,4); return; }

        // Third slot. Only index 2 is read, so a short list hides slots 3 and 4 here.
        if(Entity_From_Activity.attributes.Forecast.size()>2) {
            foreCast FC = Entity_From_Activity.attributes.Forecast.get(2);
            String D = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(FC.datetime)));
            TextView D1 = Weather.findViewById(R.id.Fore_Day_3);
            D1.setText(D);

            D1 = Weather.findViewById(R.id.Fore_Temp_3);
            D1.setText(FC.temperature + "º");

            D1 = Weather.findViewById(R.id.Fore_Min_3);
            D1.setText(FC.templow + "º");

            ImageView I1 = Weather.findViewById(R.id.Fore_IC_3);
            Glide.with(this).load(Get_Weather_Icon(FC.condition)).into(I1);
        }
        else{ Disable_ForeCast(Weather,3); Disable_ForeCast(Weather,4); return; }

        // The fourth slot is the last one shown; entries beyond index 3 are never displayed.
        if(Entity_From_Activity.attributes.Forecast.size()>3) {
            foreCast FC = Entity_From_Activity.attributes.Forecast.get(3);
            String D = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(FC.datetime)));
            TextView D1 = Weather.findViewById(R.id.Fore_Day_4);
            D1.setText(D);

            D1 = Weather.findViewById(R.id.Fore_Temp_4);
            D1.setText(FC.temperature + "º");

            D1 = Weather.findViewById(R.id.Fore_Min_4);
            D1.setText(FC.templow + "º");

            ImageView I1 = Weather.findViewById(R.id.Fore_IC_4);
            Glide.with(this).load(Get_Weather_Icon(FC.condition)).into(I1);
        }
        else{ Disable_ForeCast(Weather,4); }
    }

    //====================================
    @Override
    public void finish() {
        super.finish();
        // Overrides the default close animation with a fade. This applies to every way the screen
        // finishes, including the floating button.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //====================================
    private void Disable_ForeCast(CardView Weather, int i) {

        // Slot numbers 1 to 4 each hide their day, high, low and icon views. Any other number does
        // nothing. INVISIBLE keeps the slot's space so the remaining forecast slots do not shift.
        switch(i){

            case 1:
                TextView D1 = Weather.findViewById(R.id.Fore_Day_1);
                    D1.setVisibility(View.INVISIBLE); D1 = Weather.findViewById(R.id.Fore_Temp_1);
                    D1.setVisibility(View.INVISIBLE); D1 = Weather.findViewById(R.id.Fore_Min_1);
                    D1.setVisibility(View.INVISIBLE); ImageView I1 = Weather.findViewById(R.id.Fore_IC_1);
                    I1.setVisibility(View.INVISIBLE);
                break;
            case 2:
                TextView D2 = Weather.findViewById(R.id.Fore_Day_2);
                    D2.setVisibility(View.INVISIBLE); D2 = Weather.findViewById(R.id.Fore_Temp_2);
                    D2.setVisibility(View.INVISIBLE); D2 = Weather.findViewById(R.id.Fore_Min_2);
                    D2.setVisibility(View.INVISIBLE); ImageView I2 = Weather.findViewById(R.id.Fore_IC_2);
                    I2.setVisibility(View.INVISIBLE);
                break;
            case 3:
                TextView D3 = Weather.findViewById(R.id.Fore_Day_3);
                    D3.setVisibility(View.INVISIBLE); D3 = Weather.findViewById(R.id.Fore_Temp_3);
                    D3.setVisibility(View.INVISIBLE); D3 = Weather.findViewById(R.id.Fore_Min_3);
                    D3.setVisibility(View.INVISIBLE); ImageView I3 = Weather.findViewById(R.id.Fore_IC_3);
                    I3.setVisibility(View.INVISIBLE);
                break;
            case 4:
                TextView D4 = Weather.findViewById(R.id.Fore_Day_4);
                    D4.setVisibility(View.INVISIBLE); D4 = Weather.findViewById(R.id.Fore_Temp_4);
                    D4.setVisibility(View.INVISIBLE); D4 = Weather.findViewById(R.id.Fore_Min_4);
                    D4.setVisibility(View.INVISIBLE); ImageView I4 = Weather.findViewById(R.id.Fore_IC_4);
                    I4.setVisibility(View.INVISIBLE);
                break;
        }
    }

    //====================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registered before the views are built so that refresh events for this entity reach the
        // screen while it is shown; onDestroy removes it.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_show_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Show_Debug("Activity" ,"Start Detail activity...");

        // Recover Bundle Argument
        Bundle extras = getIntent().getExtras();
        // The "Entity" extra holds the entity id, which DatabaseManager turns into the entity
        // shown. With no extras only the title is cleared, and the static field keeps whatever
        // entity it already held, which all later steps use.
        if (extras != null) {
            String DIM_VALUE = extras.getString("Entity");
            Entity_From_Activity = DatabaseManager.getEntityById(DIM_VALUE);
            setTitle(Entity_From_Activity.getFriendlyName());
        }else{
            setTitle("");
        }


        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button just closes the screen, which runs the fade transition in finish.
        fab.setOnClickListener(view -> finish());

        // The attribute card is built first; it hides itself when the entity has no battery
        // attribute.
        Show_Attributes(Entity_From_Activity);

        CardView Info           = findViewById(R.id.ICHV_ID);
            RelativeLayout RInfo= Info.findViewById(R.id.IREL_ID);

        CardView CHCV           = findViewById(R.id.CHCV_ID);
        RelativeLayout RI       = CHCV.findViewById(R.id.XECV_Rel_ID);
        ProgressBar PG          = RI.findViewById(R.id.pg_id);

        CardView Weather        = findViewById(R.id.WECV_ID);
        CardView Light          = findViewById(R.id.ILIGHT_ID);

        CardView Events         = findViewById(R.id.ECV_ID);
        CardView Vac            = findViewById(R.id.IVAC_ID);

        // The info card is painted once here and again by Refresh_Data on each matching event.
        Paint_Last_ID(RInfo);

        TextView CH_TV = RI.findViewById(R.id.HTitle_ID);
        // ORing UNDERLINE_TEXT_FLAG into the existing paint flags underlines the history title
        // without clearing its other flags.
        CH_TV.setPaintFlags(CH_TV.getPaintFlags() |  android.graphics.Paint.UNDERLINE_TEXT_FLAG);

        // Weather entities get only the weather card; the light, history and events cards are
        // hidden.
        if(Entity_From_Activity.isWeather()){

            Light.setVisibility(View.GONE);
            CHCV.setVisibility(View.GONE);
            Events.setVisibility(View.GONE);

            Weather.setVisibility(View.VISIBLE);
            Show_Weather(Weather);

        }else {

            CHCV.setVisibility(View.VISIBLE);
            Weather.setVisibility(View.GONE);

            // Entities that are not toggleable, binary sensors or actions (for example numeric
            // sensors) get a history chart over MainActivity's time periods and no events card.
            // The rest get an events history built from the event time periods, with this activity
            // passed along.
            if ((!Entity_From_Activity.isToggleable())&&
                (!Entity_From_Activity.isBinarySensor())&&
                (!Entity_From_Activity.isAction())
            ){

                MainActivity.Get_Detail_Api_Historic(
                        getBaseContext(), PG, CHCV, Entity_From_Activity.entityId, MainActivity.Get_Time_Periods());
                // Disable Events...
                Disable_Events();
            }
            else{
                if (Entity_From_Activity.isWeather()) {
                } else {
                    MainActivity.Get_Detail_Events_Api_Historic(
                            getBaseContext(), PG, CHCV, Events, Entity_From_Activity.entityId, MainActivity.Get_Events_Time_Periods(), this);
                }
            }
        }


        //===========================
        // Light Entity Code...
        // ==========================
        if(Entity_From_Activity.isLight() &&
                (!Entity_From_Activity.state.toUpperCase(Locale.ROOT).equals("UNAVAILABLE"))) {
            // Reached only for lights whose state, upper-cased with Locale.ROOT so the check does
            // not depend on device language, is not UNAVAILABLE. For example "unavailable" becomes
            // "UNAVAILABLE" and hides the light card. The state must not be null at this point.
            CardView Ligh_Card = findViewById(R.id.ILIGHT_ID);
            Ligh_Card.setVisibility(View.VISIBLE);

            // The color picker is set up before the brightness bar; each sends its own turn_on
            // command when the user changes it.
            Set_Color_Details(Ligh_Card);

            Set_Brightness_Details(Ligh_Card);

        }else{
            CardView Ligh_Card = findViewById(R.id.ILIGHT_ID);
            Ligh_Card.setVisibility(View.GONE);
        }

        //===========================
        // Vaccum Entity Code...
        // ==========================
        if( Entity_From_Activity.isVacuum()&&
                (!Entity_From_Activity.state.toUpperCase(Locale.ROOT).equals("UNAVAILABLE"))) {
            // Vacuum controls follow the same rule: shown only when the entity is a vacuum and its
            // state is not UNAVAILABLE in any letter case.
            CardView Vaccum_Card = findViewById(R.id.IVAC_ID);
            Vaccum_Card.setVisibility(View.VISIBLE);

            // Button handlers are wired only when the card is visible, so unavailable vacuums get
            // no command handlers.
            Define_Buttons(Vaccum_Card);
        }else{
            CardView Vaccum_Card = findViewById(R.id.IVAC_ID);
            Vaccum_Card.setVisibility(View.GONE);
        }

        // Common styling is applied to every card, including ones hidden above, so they look right
        // if shown later.
        Set_CardView_Commom_Params(Info);
        Set_CardView_Commom_Params(CHCV);
        Set_CardView_Commom_Params(Vac);
        Set_CardView_Commom_Params(Weather);
        Set_CardView_Commom_Params(Events);
        Set_CardView_Commom_Params(Light);

        Show_Debug("Activity" ,"End Detail activity...");
    }

    //====================================
    private void Set_Brightness_Details(CardView Ligh_Card) {

        SeekBar LightSeekBar    = Ligh_Card.findViewById(R.id.seekBar_ID);

        if(LightSeekBar != null){
            try {
                // Brightness is a BigDecimal cut to a whole number, so 127.6 becomes 127. The
                // progress is set before the listener is attached, so showing the current value
                // sends no command.
                LightSeekBar.setProgress(Entity_From_Activity.attributes.brightness.toBigInteger().intValue());

                // The listener is attached inside the try, so when reading brightness throws, the
                // bar keeps its default position and gets no listener.
                LightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Called for every progress change, so a single drag sends a turn_on
                        // request with the brightness as a string at each step. Programmatic
                        // setProgress calls made after this point would send one too.
                        MainActivity.mService.Service_Light_Brightness(Entity_From_Activity.getFriendlyDomainName(),
                                "turn_on", Entity_From_Activity.entityId, String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            catch(Exception ex){
                // Any exception from the brightness value ends up here, including a missing
                // brightness attribute; it is only logged.
                Show_Debug("Exception", "Invalid brigness");
            }
        }
    }

    //===========================================
    private void Set_Color_Details(CardView light_Card) {

        ColorPickerView ColorPicker = light_Card.findViewById(R.id.color_picker_view);
        if (ColorPicker != null) {

            // CommonUtil turns the entity's RGB list into a color string, which Color.parseColor
            // then parses into an ARGB int for the picker.
            String S = CommonUtil.Get_RGB_Color(Entity_From_Activity.attributes.rgbColors);
            int currentBackgroundColor = Color.parseColor(S);

            // The current light color is set before the selection listener is added.
            ColorPicker.setColor(currentBackgroundColor, true);
            ColorPicker.addOnColorSelectedListener(new OnColorSelectedListener() {
                @Override
                public void onColorSelected(int selectedColor) {
                    // The chosen color is split into a red, green, blue list of 0 to 255 values.
                    // For example 0xFFFF3366 gives [255, 51, 102], and the list is sent with
                    // turn_on for this entity.
                    ArrayList<Integer> Cs = new ArrayList<>();
                    Cs.add(Color.red(selectedColor));
                    Cs.add(Color.green(selectedColor));
                    Cs.add(Color.blue(selectedColor));
                    MainActivity.mService.Set_Light_RGB(Entity_From_Activity.getFriendlyDomainName(),
                            "turn_on", Entity_From_Activity.entityId, Cs);
                }
            });
        }
    }

    //====================================
    private int Show_Attributes_Item(RelativeLayout Rl, String Name, ArrayList<String> Value, int id) {
        // List values are joined with ", ", so ["a", "b"] becomes "a, b" and an empty list becomes
        // an empty string, before the row is painted like a text value.
        String S = String.join(", ", Value);
        return Show_Attributes_Item(Rl, Name, S, id);
    }

    //====================================
    private int Show_Attributes_Item(RelativeLayout Rl, String Name, String Value, int id){

        Show_Debug("INFO", "Paint Attribute: "  + Name + " - " + Value);
        // The parent is passed only so inflation gets suitable layout params; false leaves
        // attaching to the addView call below.
        View child = LayoutInflater.from(this).inflate(R.layout.attributes_item, Rl, false);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        // Rows are chained vertically: each one sits BELOW the view with the given id and takes
        // id+1 as its own id. Starting from the title id T, rows get T+1, T+2 and so on.
        lp.addRule(RelativeLayout.BELOW, id);
        child.setLayoutParams(lp);
        child.setId(id+1);
        Rl.addView(child);

        TextView Icon   = child.findViewById(R.id.Icon_ID);
        Icon.setText(CommonUtil.Get_Icon_String(Name));

        TextView Tittle = child.findViewById(R.id.Card_Tittle);
        Tittle.setText(CommonUtil.UpperCapital(Name));

        TextView Value_TV  = child.findViewById(R.id.Card_Value);
        Value_TV.setText(Value);

        // The unit text is chosen from the attribute name alone and appended right after the
        // value.
        Value_TV.append(CommonUtil.Get_Units_Of_Measure(Name));

        return child.getId();
    }

    //=====================================
    private Boolean Need_Attributes(Entity entity) {

        // The card is shown only when attributes exist and battery is set; other attributes alone
        // leave the card hidden.
        Boolean ret = false;
        if(entity.attributes == null){ return false; }
        if (entity.attributes.battery   != null){ return true;}

        return ret;
    }

    //=====================================
    private void Show_Attributes(Entity entity){

        CardView attr = findViewById(R.id.CV_ID);
        // Without a battery attribute the whole attribute card is removed with GONE and no rows
        // are created.
        if(!Need_Attributes(entity)){ attr.setVisibility(View.GONE); return;}

        RelativeLayout AP = attr.findViewById(R.id.CV_Rel_ID);
        TextView t = AP.findViewById(R.id.Title_ID);
        t.setPaintFlags(t.getPaintFlags() |  android.graphics.Paint.UNDERLINE_TEXT_FLAG);

        Show_Debug("Info", "Declared attributes... [" + entity.attributes.getClass().getDeclaredFields().length + "]");
        // -1 marks that no row exists yet; the first non-null field replaces it with the title's
        // id so the first row sits under the title.
        int lastTTF = -1;
        // Reflection walks only the fields declared on the attributes' runtime class, not
        // inherited ones. Row order follows getDeclaredFields, which Java does not define.
        for (Field f : entity.attributes.getClass().getDeclaredFields())
        {
            Show_Debug("Info", "Field " + f.getType() + " - " + f.getName());
            // Each field has its own try, so an exception reading or painting one field is logged
            // and the loop continues with the next field.
            try {
                // Null fields are skipped, so only attributes the entity actually reported become
                // rows.
                if(f.get(entity.attributes) != null) { //NOSONAR

                    if (lastTTF == -1) { lastTTF = t.getId(); }


                    // =====
                    // Check if its to be painted...
                    // ==============
                    if (CommonUtil.Should_Paint_Attribute(f.getName()))
                    {
                        //-==================================
                        if (f.getType().equals(String.class)) {
                            // String, ArrayList, Boolean and BigDecimal fields become rows after
                            // the name filter above; other types, including primitive fields whose
                            // type is e.g. int.class, are only logged.
                            String a = (String) f.get(entity.attributes);

                            Show_Debug("Info", "Paint String attribute...");
                            lastTTF = Show_Attributes_Item(AP, f.getName(), a, lastTTF);
                        }
                        //=============================
                        else if (f.getType().equals(ArrayList.class)) {
                            ArrayList<String> a = (ArrayList<String>) f.get(entity.attributes);

                            Show_Debug("Info", "Paint ArrayList attribute...");
                            lastTTF = Show_Attributes_Item(AP, f.getName(), a, lastTTF);
                        }
                        //=============================
                        else if (f.getType().equals(Boolean.class)){
                            Boolean a = (Boolean) (f.get(entity.attributes));

                            Show_Debug("Info", "Paint Boolean attribute...");
                            // The field was already checked to be non-null above, so
                            // requireNonNull only repeats that check before converting the value
                            // to text.
                            lastTTF = Show_Attributes_Item(AP, f.getName(), Objects.requireNonNull(a).toString(), lastTTF);
                        }
                        //=============================
                        else if (f.getType().equals(BigDecimal.class)){
                            BigDecimal a = (BigDecimal) (f.get(entity.attributes));

                            Show_Debug("Info", "Paint Boolean attribute...");
                            // BigDecimal.toString is used as is, so a value stored as 1E+2 is
                            // shown in that form.
                            lastTTF = Show_Attributes_Item(AP, f.getName(), Objects.requireNonNull(a).toString(), lastTTF);
                        }
                        else {
                            Show_Debug("Info", "Paint Unknow attribute... [" + f.getType() + "]");
                        }
                    }
                }
            }catch(Exception ex){
                Show_Debug("Error", "Check Attributes Exception. [" + ex.getLocalizedMessage() + "]");
            }
        }

        // Styling is applied after all rows are added.
        Set_CardView_Commom_Params(attr);
    }

    //====================================
    private void Disable_Events() {
        // Used for entities that show the history chart, where no events list is shown.
        CardView Events         = findViewById(R.id.ECV_ID);
        Events.setVisibility(View.GONE);
    }

    //====================================
    private static void Show_Debug(String SOURCE, String MESSAGE) { MainActivity.Show_Debug(SOURCE, MESSAGE); }

    //====================================
    public void Define_Buttons(CardView Vacuum) {

        AppCompatTextView BT_Start = Vacuum.findViewById(R.id.text_start_pause);
        if(BT_Start != null){
            // Each button sends the entity's domain, a service name and the entity id through
            // MainActivity.mService. The services are start, stop, clean_spot, locate and
            // return_to_base, and buttons missing from the layout are skipped.
            BT_Start.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(), "start", Entity_From_Activity.entityId));
        }

        AppCompatTextView BT_Stop = Vacuum.findViewById(R.id.text_stop);
        if(BT_Stop != null){
            BT_Stop.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(), "stop", Entity_From_Activity.entityId));
        }

        AppCompatTextView BT_Clean = Vacuum.findViewById(R.id.text_clean_spot);
        if(BT_Clean != null){
            BT_Clean.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(), "clean_spot", Entity_From_Activity.entityId));
        }

        AppCompatTextView BT_Locate = Vacuum.findViewById(R.id.text_locate);
        if(BT_Locate != null){
            BT_Locate.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(), "locate", Entity_From_Activity.entityId));
        }

        AppCompatTextView BT_Home = Vacuum.findViewById(R.id.text_home);
        if(BT_Home != null){
            BT_Home.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(), "return_to_base", Entity_From_Activity.entityId));
        }

    }
}
