/*
 * Builds one dashboard tab from a Views description. In onCreateView it inflates the root layout,
 * adds a scrolling strip of badges, then turns each card entry into a CardView by dispatching on
 * its type string, reading entity state from DatabaseManager. Each view built for an entity
 * carries that entity's id as its tag. UpdateFragmentItems later uses those tags to find and
 * refresh badges, cards, glance rows and shortcuts when a state-change Event arrives, walking the
 * view tree recursively. Camera cards register MjpegView instances in Camera_viewer so that
 * onResume and onPause can start and stop their streams.
 */
package com.client.smarthomeassistant.ui.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.client.smarthomeassistant.Gauge.CustomGauge;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.Attribute;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;
import com.client.smarthomeassistant.services.EventResponse.Event;
import com.client.smarthomeassistant.services.ResultResponse.Badges;
import com.client.smarthomeassistant.services.ResultResponse.Cards;
import com.client.smarthomeassistant.services.ResultResponse.Entities;
import com.client.smarthomeassistant.services.ResultResponse.Views;
import com.client.smarthomeassistant.services.foreCast;

import java.util.ArrayList;
import java.util.Date;

import us.feras.mdv.MarkdownView;

public class HA_Lovelace_Fragment extends Fragment {
    /**
     * Shortcut kinds passed to Add_ShortCut and Paint_Graphich_Button; they choose between the
     * switch images and the bulb images.
     */
    private static final int TYPE_SWITCH = 1;
    private static final int TYPE_LIGHT = 2;
    /**
     * Age threshold in hours: an entity whose last update is older than now minus this value is
     * drawn with the disabled background by the two *_Last_Changed helpers.
     */
    private static final int MAX_HOURS_TIMEOUT = 3;
    /**
     * Glance layouts. Horizontal inflates card_glance and glance_item and sets each item's width
     * explicitly; vertical inflates card_vglance and glance_vitem and keeps the inflated widths.
     */
    private static final int GLANCE_HORIZONTAL = 2;
    private static final int GLANCE_VERTICAL = 1;
    /**
     * Set from the view's tittle; it appears in log lines and as the heading label written before
     * this tab's shortcuts in the landscape shortcut strip.
     */
    public String Fragment_Name;
    /**
     * Created in onCreate, filled by CreateCardView_Image during the build, and cleared in
     * onDestroyView, so it holds only the viewers of the current view hierarchy.
     */
    ArrayList<MjpegView> Camera_viewer;
    /**
     * Must be set before onCreateView runs, because Build_Badgets and Build_Lovelace_Cards read
     * its badge and card lists to draw anything.
     */
    private Views Fragment_View_Data;
    /**
     * Starts empty, so the first shortcut this instance adds is preceded by a tab label. Once it
     * equals Fragment_Name, later shortcuts from the same instance add no further label.
     */
    private String Current_Tab = "";
    /**
     * Kept so the builders and UpdateFragmentItems can reach R.id.Rel_Layout, the vertical
     * container that badges and cards are appended to in build order.
     */
    private View rootView;

    /**
     * Leaves Fragment_Name and Fragment_View_Data null; the framework uses a no-argument
     * constructor when it recreates a fragment.
     */
    public HA_Lovelace_Fragment() {
        Show_Debug("Fragment", "Empty constructor....");
    }

    /**
     * Takes the tab title and the badge and card lists that the builders read when the view is
     * created.
     */
    public HA_Lovelace_Fragment(Views V_Data) {
        Show_Debug("Fragment", "Non Empty constructor....");
        Fragment_Name = V_Data.tittle;
        Fragment_View_Data = V_Data;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Show_Debug("Badget_Fragment", "On create Instance... ");
        super.onCreate(savedInstanceState);
        // A fresh list for each creation; onCreateView fills it while it builds the camera cards.
        Camera_viewer = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Show_Debug("Badget_Fragment", "On create.[" + Fragment_Name + "]");
        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.budget__fragment, container, false);
        // All content is built synchronously before returning, so the whole tab exists when the
        // view is first shown and event updates can find its tags.
        FragmentEntered();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Show_Debug("Fragment " + Fragment_Name, "Now is Visible...");
        // Starts every camera stream registered during the build; together with onPause this keeps
        // streams running only while the fragment is resumed.
        for (int i = 0; i < Camera_viewer.size(); i++) {
            Camera_viewer.get(i).startStream();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Show_Debug("Fragment " + Fragment_Name, "Now is Not visible...");
        // Stops each registered stream when the tab leaves the foreground; the same viewers are
        // restarted by the next onResume.
        for (int i = 0; i < Camera_viewer.size(); i++) {
            Camera_viewer.get(i).stopStream();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the viewers that belong to the destroyed view hierarchy; the next onCreateView
        // rebuilds the cards and registers new ones.
        Camera_viewer.clear();
        Show_Debug("Badget_Fragments", "On destroyView.... [" + Fragment_Name + "]");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Show_Debug("Badget_Fragments", "On destroy.... [" + Fragment_Name + "]");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Badges are built first so that their strip sits above the cards, since both builders append
     * to the same Rel_Layout container.
     */
    public void FragmentEntered() {
        Show_Debug("LoveLace Paint", "Enter in fragment.... [" + Fragment_Name + "]");
        Build_Badgets();
        Build_Lovelace_Cards();
        Show_Debug("Lovelace Paint", "End paint fragment.");
    }

    /**
     * Every data lookup passes through here. A null return means the id is not in DatabaseManager,
     * and callers then skip the card or mark the item as missing.
     */
    private Entity Get_BData(String entity_id) {
        return DatabaseManager.getEntityById(entity_id);
    }

    private Entity Get_BData(Cards card) {
        return Get_BData(card.entity);
    }

    /**
     * The typed variants below only log which card type is being loaded and then look up the
     * card's entity field.
     */
    private Entity Get_BData_Weather_Forecast(Cards card) {
        Show_Debug("Json result parser", "Getting Data for Weather Card type");
        return Get_BData(card);
    }

    private Entity Get_BData_Gauge(Cards card) {
        Show_Debug("Json result parser", "Getting Data for Gauge Card type");
        return Get_BData(card);
    }

    /**
     * Event variant used when a gauge is refreshed: it looks up the stored entity by the event's
     * entity id instead of reading the event's new state.
     */
    private Entity Get_BData_Gauge(Event event) {
        Show_Debug("Json result parser", "Getting Data for Gauge Card type");
        return Get_BData(event.data.entityId);
    }

    private Entity Get_BData_Light(Cards card) {
        Show_Debug("Json result parser", "Getting Data for Light card type");
        return Get_BData(card);
    }

    private Entity Get_BData_Single_Entity(Cards card) {
        Show_Debug("Json result parser", "Getting Data for Entity card type");
        return Get_BData(card);
    }

    private Entity Get_BData_Button(Cards card) {
        Show_Debug("Json result parser", "Getting Data for Button card type");
        return Get_BData(card);
    }

    private Entity Get_BData_Picture(Cards card) {
        Show_Debug("Json result parser", "Getting Data for Picture card type");
        return Get_BData(card);
    }

    private Entity Get_BData_Sensor(Cards card) {
        Show_Debug("Json result parser", "Getting Data for Sensor card type");
        return Get_BData(card);
    }

    private Entity Get_BData_AlarmPanel(Cards card) {
        Show_Debug("Json result parser", "Getting Data for Alarm Panel card type");
        return Get_BData(card);
    }

    /**
     * Colour by state, compared case-insensitively: ON is yellow, UNAVAILABLE or UNKNOWN is light
     * gray, and anything else, such as off or a number, is blue-gray.
     */
    private void Show_Icon_Color(String State, TextView tv_icon) {
        if (State.toUpperCase().equals("ON"))
            tv_icon.setTextColor(ContextCompat.getColor(requireContext(), R.color.LYELLOW));
        else if (!State.toUpperCase().equals("UNAVAILABLE") && !State.toUpperCase().equals("UNKNOWN"))
            tv_icon.setTextColor(ContextCompat.getColor(requireContext(), R.color.LBLUEGRAY));
        else
            tv_icon.setTextColor(ContextCompat.getColor(requireContext(), R.color.LIGHTGRAY));
    }

    /**
     * An entity that reports rgbColors shows that colour whatever its state; otherwise the
     * state-based colours of the other overload apply.
     */
    private void Show_Icon_Color(Entity entity, String State, TextView tv_icon) {
        if (entity.attributes == null || entity.attributes.rgbColors == null)
            Show_Icon_Color(State, tv_icon);
        else {
            tv_icon.setTextColor(Color.parseColor(CommonUtil.Get_RGB_Color(entity.attributes.rgbColors)));
        }
    }

    /**
     * Updates the text and plays a highlight only when the value really changed, so repeated
     * identical events leave the view untouched.
     */
    public void Set_Text_With_Flash(TextView state_x, String state_s) {
        // Returns while detached, because requireContext below would throw when there is no host.
        if (getActivity() == null) {
            return;
        }

        if (state_x.getText().toString().equals(state_s)) {
            return;
        }
        state_x.setText(state_s);
        // A new drawable is set on each change; the cast below requires border_text_item to be a
        // transition drawable.
        state_x.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.border_text_item));
        TransitionDrawable T = (TransitionDrawable) state_x.getBackground();
        // Starts the 280 ms transition and then requests its reverse, so the background ends on
        // its first layer once the animation settles.
        T.startTransition(280);
        T.reverseTransition(280);
    }

    /**
     * Unavailable or unknown become "--"; otherwise a non-empty unit is appended after a space.
     * Example: state "21.5" with unit "ºC" gives "21.5 ºC", and state "on" with no unit stays
     * "on".
     */
    private void Show_Text_State(String Units, String state_s, TextView state_x) {
        if (state_s.toUpperCase().equals("UNAVAILABLE") || state_s.toUpperCase().equals("UNKNOWN"))  /* Build_Fragment Show_item_state  */
            state_s = "--";
        else if (Units != null && Units.length() > 0)
            state_s += " " + Units;

        Set_Text_With_Flash(state_x, state_s);
    }

    /**
     * Shows a state as a switch or as text. The switch form applies only when the entity has an
     * indicator, is not a vacuum and a switch was passed; the card builders pass null, so they
     * always take the text form.
     */
    private void Show_Item_State(Entity Ent_Item, TextView state_x, SwitchCompat sw, Attribute attr) {
        if (Ent_Item.hasIndicator() && !Ent_Item.isVacuum() && sw != null) {
            sw.setVisibility(View.VISIBLE);
            state_x.setVisibility(View.INVISIBLE);
            // Unavailable or unknown entities keep the switch visible but disabled, leaving its
            // checked state as it was.
            if (Ent_Item.state.toUpperCase().equals("UNAVAILABLE") || Ent_Item.state.toUpperCase().equals("UNKNOWN")) {
                sw.setEnabled(false);
            } else {
                sw.setEnabled(true);
                if (Ent_Item.state.toUpperCase().equals("ON"))
                    sw.setChecked(true);
                else
                    sw.setChecked(false);
            }
        } else {
            if (sw != null) {
                sw.setVisibility(View.GONE);
                // With the switch gone, the state text is pinned to the right edge in its place;
                // the cast requires the text to sit in a RelativeLayout.
                RelativeLayout.LayoutParams L = (RelativeLayout.LayoutParams) state_x.getLayoutParams();
                L.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                state_x.setLayoutParams(L);
            }
            state_x.setVisibility(View.VISIBLE);
            if (Ent_Item.state.toUpperCase().equals("UNAVAILABLE") || Ent_Item.state.toUpperCase().equals("UNKNOWN"))  /* Build_Fragment Show_item_state  */
                state_x.setText("--");
            else {
                // Device-class wording applies only when the uppercased state is "ON" or "OFF".
                // Illuminance maps to 6 and falls to the default, showing the raw state.
                if (attr.deviceClass != null && (Ent_Item.state.toUpperCase().equals("OFF") || Ent_Item.state.toUpperCase().equals("ON"))) {
                    // Option codes: 0 motion, 1 moisture, 2 opening, 3 to 5 temperature, pressure
                    // and humidity, and -1 for any other class, which also ends in the default
                    // branch.
                    int Option = -1;
                    switch (attr.deviceClass) {
                        case "opening":
                            Option = 2;
                            break;
                        case "moisture":
                            Option = 1;
                            break;
                        case "motion":
                            Option = 0;
                            break;
                        case "temperature":
                            Option = 3;
                            break;
                        case "pressure":
                            Option = 4;
                            break;
                        case "humidity":
                            Option = 5;
                            break;
                        case "illuminance":
                            Option = 6;
                            break;
                    }
                    String tx;
                    switch (Option) {
                        case 0:
                            // Example: a motion sensor in state "off" shows "Clear" and one in
                            // state "on" shows "Detected Mov."; moisture and opening work the same
                            // way with their own words.
                            tx = Ent_Item.state.equals("off") ? "Clear" : "Detected Mov.";
                            break;
                        case 1:
                            tx = Ent_Item.state.equals("off") ? "Dry" : "Wet";
                            break;
                        case 2:
                            tx = Ent_Item.state.equals("off") ? "Closed" : "Opened";
                            break;
                        case 3:
                        case 4:
                        case 5:
                            // Numeric classes join the state and the processed unit with a space,
                            // e.g. "1013" and "hPa" give "1013 hPa".
                            tx = Ent_Item.state + " " + Proces_Units(attr.unitOfMeasurement);
                            break;
                        default:
                            tx = Ent_Item.state;
                            break;
                    }
                    state_x.setText(tx);
                } else
                    Show_Text_State(Proces_Units(Ent_Item.attributes.unitOfMeasurement), Ent_Item.state, state_x);
            }
        }
    }

    /**
     * Sets the glyph and a blue default colour, then replaces the colour by rgb or state, so only
     * the final colour is ever seen.
     */
    private void Set_Icon(TextView tv_icon, Entity Ent_Item) {
        tv_icon.setText(CommonUtil.Get_Icon(Ent_Item));
        tv_icon.setTextColor(ContextCompat.getColor(requireContext(), R.color.LBLUE));
        Show_Icon_Color(Ent_Item, Ent_Item.state, tv_icon);   /* Build_Fragment set_icon  */
    }

    /**
     * Title-cases a name: first character upper case, the rest lower case, e.g. "living ROOM"
     * becomes "Living room". A non-empty card name wins over the entity's friendly name, which
     * must then have at least one character.
     */
    private String Get_Card_Name(Cards C, Entity Ent_Item) {
        if (C != null && C.name != null && C.name.length() > 0) {
            return C.name.substring(0, 1).toUpperCase() + C.name.substring(1).toLowerCase();
        } else {
            return Ent_Item.getFriendlyName().substring(0, 1).toUpperCase() +
                    Ent_Item.getFriendlyName().substring(1).toLowerCase();
        }
    }

    /*------------------------- Build_Fragment Badges--------------------------------*/
    private int Get_Weather_Icon(String SC) {
        // Maps a weather condition string to a drawable resource id through MainActivity; the
        // weather card hands the id to Glide.
        return MainActivity.Get_Weather_Icon(SC);
    }

    /**
     * Inflates the scrolling strip for badges and appends it to Ly; Build_Badget later finds its
     * inner Badget_ID row and adds items there.
     */
    private HorizontalScrollView Build_Badget_Header(LinearLayout Ly) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        HorizontalScrollView HSW = (HorizontalScrollView) inflater.inflate(R.layout.badget, Ly, false);
        Ly.addView(HSW);
        return HSW;
    }

    /**
     * A leading ".." is replaced by the "º" character, e.g. "..C" becomes "ºC"; other units pass
     * through unchanged and null stays null.
     */
    private String Proces_Units(String Un) {
        if (Un == null)
            return null;

        if (Un.startsWith(".."))
            Un = "\u00ba" + Un.substring(2);

        return Un;
    }

    /**
     * Returns now minus MAX_HOURS_TIMEOUT hours, e.g. 14:20 gives 11:20. The calendar is lenient
     * by default, so a negative hour rolls back a day: 01:00 gives 22:00 of the previous day.
     */
    private Date Calculate_Offset_Date() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) - MAX_HOURS_TIMEOUT);
        return cal.getTime();
    }

    /**
     * Active only when MainActivity's shadow-background option is on. A badge last updated before
     * the cutoff gets the disabled background; a recent one gets colour 0, which is fully
     * transparent.
     */
    private void Show_Badget_Last_Changed(RelativeLayout RL, String S) {
        if (!MainActivity.Get_Shadow_Background())
            return;
        // The timestamp string is turned into milliseconds by CommonUtil and compared with the
        // cutoff date.
        Date D = new Date(CommonUtil.Get_TimeStampt(S));
        Date FD = Calculate_Offset_Date();
        if (D.compareTo(FD) < 0)
            RL.setBackgroundResource(R.drawable.card_disabled_background);
        else
            RL.setBackgroundColor(0);
    }

    /**
     * Card version of the staleness check; a recent card gets the clear card background instead of
     * a transparent one.
     */
    private void Show_CardView_Last_Changed(CardView CV, String S) {
        if (!MainActivity.Get_Shadow_Background())
            return;
        Date D = new Date(CommonUtil.Get_TimeStampt(S));
        Date FD = Calculate_Offset_Date();
        if (D.compareTo(FD) < 0)
            CV.setBackgroundResource(R.drawable.card_disabled_background);
        else
            CV.setBackgroundResource(R.drawable.card_clear_background);
    }

    /**
     * Fills one badge and appends it to the strip's Badget_ID row. A known entity gets a title and
     * either an icon or a value with unit; an unknown id gets a yellow badge reading ERROR.
     */
    private void Build_Badget(HorizontalScrollView HSW, Badges B) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout Ly = HSW.findViewById(R.id.Badget_ID);
        RelativeLayout RL = (RelativeLayout) inflater.inflate(R.layout.badget_item, Ly, false);
        TextView tv = RL.findViewById(R.id.Circle_ID);
        Entity Ent_Item = Get_BData(B.entity);
        if (Ent_Item != null) {
            // Cameras and automations get neither a tag nor a click, so event updates never find
            // them and tapping opens no detail screen.
            if (!Ent_Item.isCamera() && !Ent_Item.isAutomation()) {
                RL.setTag(B.entity);
                Set_Detail_Info_Entity(RL, Ent_Item);
            }
            tv = RL.findViewById(R.id.Card_Tittle);
            tv.setText(Ent_Item.getFriendlyName());
            tv = RL.findViewById(R.id.State_ID);
            Show_Badget_Last_Changed(RL, Ent_Item.lastUpdated);
            if (Ent_Item.isBinarySensor() || Ent_Item.isSun() || Ent_Item.isPerson()) {
                TextView So = RL.findViewById(R.id.Units_ID);
                So.setVisibility(View.GONE);
                // Binary sensors, sun and person show their icon glyph inside State_ID; its colour
                // is set from the state and then overridden to black, on a blue circle.
                Set_Icon(tv, Ent_Item);
                Show_Icon_Color(Ent_Item, Ent_Item.state, tv);   /* Badget Build item  */
                tv.setTextColor(Color.BLACK);
                tv = RL.findViewById(R.id.Circle_ID);
                tv.setBackgroundResource(R.drawable.circle_blue);
            } else {
                // Value path: plain typeface at 14 sp for the state, with the processed unit shown
                // in Units_ID only when the entity has one.
                tv.setTypeface(null);
                tv.setTextSize(14);
                tv = RL.findViewById(R.id.Units_ID);
                if (Ent_Item.attributes.unitOfMeasurement != null) {
                    tv.setText(Proces_Units(Ent_Item.attributes.unitOfMeasurement));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
                tv = RL.findViewById(R.id.State_ID);
                // Badges show a single dash for unavailable or unknown, while cards use two.
                if (Ent_Item.state.toUpperCase().equals("UNAVAILABLE") || Ent_Item.state.toUpperCase().equals("UNKNOWN"))   /* Badget Build item  */
                    tv.setText("-");
                else
                    tv.setText(Ent_Item.state);
                tv = RL.findViewById(R.id.Circle_ID);
                tv.setBackgroundResource(R.drawable.circle);
            }
        } else {
            // tv still refers to Circle_ID from the first lookup, so a missing entity is marked by
            // a yellow circle, an empty title, "--" and a bordered ERROR label.
            tv.setBackgroundResource(R.drawable.circle_yellow);
            tv = RL.findViewById(R.id.Card_Tittle);
            tv.setText("");
            tv = RL.findViewById(R.id.State_ID);
            tv.setText("--");
            tv = RL.findViewById(R.id.Units_ID);
            tv.setBackgroundResource(R.drawable.border_yellow);
            tv.setText("ERROR");
        }
        Ly.addView(RL);
    }

    /*------------------------- Build_Fragment Cards--------------------------------*/
    /*--------------------------- Build_Fragment Lovelace_Weather -----------------------------------*/
    private CardView CreateCardView_Weather(LinearLayout Ly, Entity Ent_Item) {
        // Weather card: condition icon, title-cased condition and name, current temperature, and
        // up to four forecast days taken in list order from attributes.Forecast.
        foreCast Fo;
        TextView tv;
        String nameentity = Ent_Item.getFriendlyName();
        String Status = Ent_Item.state;
        // The temperature text starts empty and the unit is appended even when no temperature is
        // present, so a null temperature with no unit shows just "ºC".
        String Temp = "";
        if (Ent_Item.attributes.temperature != null)
            Temp = Ent_Item.attributes.temperature;

        if (Ent_Item.attributes.unitOfMeasurement != null)
            Temp += " " + Proces_Units(Ent_Item.attributes.unitOfMeasurement);
        else
            Temp += "\u00baC";

        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_weather, Ly, false);
        cardView.setTag(Ent_Item.entityId);
        ImageView Img = cardView.findViewById(R.id.Weather_ICON);
        // Glide loads the drawable resource id that the condition string maps to.
        Glide.with(this).load(Get_Weather_Icon(Status)).into(Img);
        tv = cardView.findViewById(R.id.Status_ID);
        // Requires a non-empty state; e.g. "partlycloudy" shows "Partlycloudy", built from a
        // capitalised first letter and the lower-cased rest.
        tv.setText(Status.substring(0, 1).toUpperCase());
        tv.append(Status.substring(1).toLowerCase());
        tv = cardView.findViewById(R.id.City_ID);
        tv.setText(nameentity.substring(0, 1).toUpperCase());
        tv.append(nameentity.substring(1).toLowerCase());
        tv = cardView.findViewById(R.id.Tempe_ID);
        tv.setText(Temp);
        // Forecast slot n is filled only when the list has at least n entries; the remaining slots
        // are hidden with Disable_ForeCast. With two entries, days 1 and 2 are filled and 3 and 4
        // are hidden.
        if (Ent_Item.attributes.Forecast != null) {
            if (Ent_Item.attributes.Forecast.size() > 0) {
                Fo = Ent_Item.attributes.Forecast.get(0);
                // The day field shows the full weekday name formatted from the forecast's
                // datetime, through the timestamp conversion in CommonUtil.
                Object Fecha = DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(Fo.datetime)));
                tv = cardView.findViewById(R.id.Fore_Day_1);
                tv.setText(Fecha.toString());
                tv = cardView.findViewById(R.id.Fore_Temp_1);
                tv.setText(Fo.temperature + "\u00ba");
                tv = cardView.findViewById(R.id.Fore_Min_1);
                tv.setText(Fo.templow + "\u00ba");
                Img = cardView.findViewById(R.id.Fore_IC_1);
                Glide.with(this).load(Get_Weather_Icon(Fo.condition)).into(Img);
                if (Ent_Item.attributes.Forecast.size() > 1) {
                    Fo = Ent_Item.attributes.Forecast.get(1);
                    Fecha = DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(Fo.datetime)));
                    tv = cardView.findViewById(R.id.Fore_Day_2);
                    tv.setText(Fecha.toString());
                    tv = cardView.findViewById(R.id.Fore_Temp_2);
                    tv.setText(Fo.temperature + "\u00ba");
                    tv = cardView.findViewById(R.id.Fore_Min_2);
                    tv.setText(Fo.templow + "\u00ba");
                    Img = cardView.findViewById(R.id.Fore_IC_2);
                    Glide.with(this).load(Get_Weather_Icon(Fo.condition)).into(Img);
                    if (Ent_Item.attributes.Forecast.size() > 2) {
                        Fo = Ent_Item.attributes.Forecast.get(2);
                        Fecha = DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(Fo.datetime)));
                        tv = cardView.findViewById(R.id.Fore_Day_3);
                        tv.setText(Fecha.toString());
                        tv = cardView.findViewById(R.id.Fore_Temp_3);
                        tv.setText(Fo.temperature + "\u00ba");
                        tv = cardView.findViewById(R.id.Fore_Min_3);
                        tv.setText(Fo.templow + "\u00ba");
                        Img = cardView.findViewById(R.id.Fore_IC_3);
                        Glide.with(this).load(Get_Weather_Icon(Fo.condition)).into(Img);
                        if (Ent_Item.attributes.Forecast.size() > 3) {
                            Fo = Ent_Item.attributes.Forecast.get(3);
                            Fecha = DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(Fo.datetime)));
                            tv = cardView.findViewById(R.id.Fore_Day_4);
                            tv.setText(Fecha.toString());
                            tv = cardView.findViewById(R.id.Fore_Temp_4);
                            tv.setText(Fo.temperature + "\u00ba");
                            tv = cardView.findViewById(R.id.Fore_Min_4);
                            tv.setText(Fo.templow + "\u00ba");

                            Img = cardView.findViewById(R.id.Fore_IC_4);
                            Glide.with(this).load(Get_Weather_Icon(Fo.condition)).into(Img);
                        } else {
                            Disable_ForeCast(cardView, 4);
                        }
                    } else {
                        Disable_ForeCast(cardView, 3);
                        Disable_ForeCast(cardView, 4);
                    }
                } else {
                    Disable_ForeCast(cardView, 2);
                    Disable_ForeCast(cardView, 3);
                    Disable_ForeCast(cardView, 4);
                }
            } else {
                // An empty forecast list hides the whole forecast block, the same as a missing
                // list.
                RelativeLayout RL = cardView.findViewById(R.id.Rel_Weather_ID);
                RL.setVisibility(View.GONE);
            }
        } else {
            RelativeLayout RL = cardView.findViewById(R.id.Rel_Weather_ID);
            RL.setVisibility(View.GONE);
        }
        Set_CardView_Common_Params(cardView, Ent_Item);

        return cardView;
    }

    /**
     * Hides the day, maximum, minimum and icon of one forecast slot with INVISIBLE, so the row
     * keeps its spacing; index values outside 1 to 4 change nothing.
     */
    private void Disable_ForeCast(CardView cardView, int index_day) {
        TextView tv;
        ImageView Img;
        switch (index_day) {
            case 1:
                tv = cardView.findViewById(R.id.Fore_Day_1);
                tv.setVisibility(View.INVISIBLE);
                tv = cardView.findViewById(R.id.Fore_Temp_1);
                tv.setVisibility(View.INVISIBLE);
                tv = cardView.findViewById(R.id.Fore_Min_1);
                tv.setVisibility(View.INVISIBLE);
                Img = cardView.findViewById(R.id.Fore_IC_1);
                Img.setVisibility(View.INVISIBLE);
                break;
            case 2:
                tv = cardView.findViewById(R.id.Fore_Day_2);
                tv.setVisibility(View.INVISIBLE);
                tv = cardView.findViewById(R.id.Fore_Temp_2);
                tv.setVisibility(View.INVISIBLE);
                tv = cardView.findViewById(R.id.Fore_Min_2);
                tv.setVisibility(View.INVISIBLE);
                Img = cardView.findViewById(R.id.Fore_IC_2);
                Img.setVisibility(View.INVISIBLE);
                break;
            case 3:
                tv = cardView.findViewById(R.id.Fore_Day_3);
                tv.setVisibility(View.INVISIBLE);
                tv = cardView.findViewById(R.id.Fore_Temp_3);
                tv.setVisibility(View.INVISIBLE);
                tv = cardView.findViewById(R.id.Fore_Min_3);
                tv.setVisibility(View.INVISIBLE);
                Img = cardView.findViewById(R.id.Fore_IC_3);
                Img.setVisibility(View.INVISIBLE);
                break;
            case 4:
                tv = cardView.findViewById(R.id.Fore_Day_4);
                tv.setVisibility(View.INVISIBLE);
                tv = cardView.findViewById(R.id.Fore_Temp_4);
                tv.setVisibility(View.INVISIBLE);
                tv = cardView.findViewById(R.id.Fore_Min_4);
                tv.setVisibility(View.INVISIBLE);
                Img = cardView.findViewById(R.id.Fore_IC_4);
                Img.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Shows the state plus unit as the gauge text and the rounded numeric state as its value; a
     * non-numeric state such as "unavailable" leaves the value at 0. Example: "23.6" with unit
     * "..C" gives the text "23.6 ºC" and the value 24.
     */
    private void Set_Gauge_Data(CustomGauge G, Entity Ent_Item) {
        if (G == null) {
            return;
        }

        int value_uh = 0;
        String value_ut = Ent_Item.state;

        if (Ent_Item.attributes.unitOfMeasurement != null)
            value_ut += " " + Proces_Units(Ent_Item.attributes.unitOfMeasurement);  /* Gause Build item  */

        G.Set_Value_Text(value_ut);
        try {
            value_uh = Math.round(Float.parseFloat(Ent_Item.state));
        } catch (Exception ignored) {
        }
        G.setValue(value_uh);
    }

    /**
     * In landscape the layout height is multiplied by Per and truncated, e.g. 200 px with 1.4
     * gives 280; in portrait it is left unchanged.
     */
    private void Set_Height_LandScape_Image(MjpegView IV, float Per) {
        FrameLayout.LayoutParams param;

        param = (FrameLayout.LayoutParams) IV.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            param.height *= Per;
        }
        IV.setLayoutParams(param);
    }

    /**
     * Half-circle gauge sized from the page width. The range defaults to 0 to 100 when min or max
     * is absent, and both strings must parse as integers or the build throws.
     */
    private CardView CreateCardView_Gauge(LinearLayout Ly, Cards C, Entity Ent_Item, int DS) {
        TextView tv;
        int WI;
        String MxVal = (C.max == null) ? "100" : C.max;
        String MiVal = (C.min == null) ? "0" : C.min;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_gauge, Ly, false);
        cardView.setTag(Ent_Item.entityId);
        CustomGauge G = cardView.findViewById(R.id.Gauge_ID);   /* <-- Card Gauge  */
        tv = cardView.findViewById(R.id.Card_Tittle);
        // Inside a horizontal stack, where DS is above 1, the title shrinks to 10 sp.
        if (DS > 1)
            tv.setTextSize(10);
        if (C.name != null)
            tv.setText(C.name);
        else
            tv.setText(Ent_Item.getFriendlyName());
        // Width is the pager width minus 30, split across the DS cards of a stack, and then used
        // as a dp size. Example: 1080 in a two-card stack gives (1080-30)/2 = 525, a stroke of
        // 525/35 = 15 dp and a height of five strokes.
        WI = Get_Widh_Page();
        WI -= 30;
        WI /= DS;
        G.setStartValue(Integer.parseInt(MiVal));
        G.setEndValue(Integer.parseInt(MxVal));
        G.setStrokeWidth(CommonUtil.pxFromDp(requireContext(), WI / 35.0f));
        // A sweep of 180 degrees from a start angle of 180 draws half a circle.
        G.setSweepAngle(180);
        G.setStartAngle(180);
        G.Set_Desired_Width(CommonUtil.pxFromDp(requireContext(), WI));
        G.Set_Desired_Height((int) G.getStrokeWidth() * 5);
        Set_Gauge_Data(G, Ent_Item);
        G.setLightEffect(true);
        Set_CardView_Common_Params(cardView, Ent_Item);

        return cardView;
    }

    /*--------------------------- Build_Fragment Lovelace_Entity -----------------------------------*/
    private CardView CreateCardView_Entity(LinearLayout Ly, Entity Ent_Item) {
        // Entity card: title, state text and icon. Passing a null switch forces the text form of
        // Show_Item_State.
        TextView tv;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_entity, Ly, false);
        cardView.setTag(Ent_Item.entityId);
        tv = cardView.findViewById(R.id.Card_Tittle);
        tv.setText(Ent_Item.getFriendlyName());
        tv = cardView.findViewById(R.id.Status_ID);
        Show_Item_State(Ent_Item, tv, null, Ent_Item.attributes);   /* Build_Fragment Entity Show_item_state */
        tv = cardView.findViewById(R.id.Icon_ID);
        Set_Icon(tv, Ent_Item);
        Set_CardView_Common_Params(cardView, Ent_Item);

        return cardView;
    }

    /*--------------------------- Build_Fragment Lovelace_Button -----------------------------------*/
    private CardView CreateCardView_Button(LinearLayout Ly, Cards C, Entity Ent_Item, int DS) {
        // Button card: tap and hold behaviour come from the card's actions, and in landscape it
        // also registers a switch-type shortcut. A lone card, where DS is 1, enlarges the icon to
        // 160 sp.
        TextView tv;
        String nameentity;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_button, Ly, false);
        cardView.setTag(Ent_Item.entityId);
        tv = cardView.findViewById(R.id.Icon_ID);
        Set_Icon(tv, Ent_Item);
        if (DS == 1)
            tv.setTextSize(160);
        Show_Icon_Color(Ent_Item, Ent_Item.state, tv);
        // show_icon and show_name are string flags; only the exact text "false" hides the element,
        // and any other value, or none, shows it.
        if (C.show_icon != null && C.show_icon.equals("false"))
            tv.setVisibility(View.GONE);
        else
            tv.setVisibility(View.VISIBLE);
        tv = cardView.findViewById(R.id.Card_Tittle);
        nameentity = Get_Card_Name(C, Ent_Item);

        if (C.show_name != null && C.show_name.equals("false"))
            tv.setText("");
        else
            tv.setText(nameentity);
        Process_Actions(cardView, Ent_Item, Get_Tap_Action(C), Get_Hold_Action(C), C.entity);
        // Null keeps the common params from installing the detail click, which would replace the
        // tap listener set just above.
        Set_CardView_Common_Params(cardView, null);
        Add_ShortCut(Ent_Item, C, TYPE_SWITCH);

        return cardView;
    }

    /*--------------------------- Build_Fragment Lovelace_Light -----------------------------------*/
    private CardView CreateCardView_Light(LinearLayout Ly, Cards C, Entity Ent_Item, int DS) {
        // Uses the same layout as the button card, but the icon is always shown, show_name is
        // ignored and the shortcut type is light.
        TextView tv;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_button, Ly, false);
        cardView.setTag(Ent_Item.entityId);
        tv = cardView.findViewById(R.id.Icon_ID);
        Set_Icon(tv, Ent_Item);
        if (DS == 1)
            tv.setTextSize(160);
        Show_Icon_Color(Ent_Item, Ent_Item.state, tv);
        tv.setVisibility(View.VISIBLE);
        tv = cardView.findViewById(R.id.Card_Tittle);
        String nameentity = Get_Card_Name(C, Ent_Item);
        if (nameentity.length() > 0)
            tv.setText(nameentity);
        Process_Actions(cardView, Ent_Item, Get_Tap_Action(C), Get_Hold_Action(C), C.entity);
        Set_CardView_Common_Params(cardView, null);
        Add_ShortCut(Ent_Item, C, TYPE_LIGHT);

        return cardView;
    }

    /**
     * Falls back to "toggle" when the card, its tap_action or its action field is missing.
     */
    private String Get_Tap_Action(Cards C) {
        if (C == null)
            return "toggle";

        if (C.tap_action == null)
            return "toggle";

        if (C.tap_action.action == null)
            return "toggle";

        return C.tap_action.action;
    }

    /**
     * Falls back to "more-info" when the card, its hold_action or its action field is missing.
     */
    private String Get_Hold_Action(Cards C) {
        if (C == null)
            return "more-info";

        if (C.hold_action == null)
            return "more-info";

        if (C.hold_action.action == null)
            return "more-info";

        return C.hold_action.action;
    }

    /**
     * A tap sends the resolved action string with the entity's domain and id to MainActivity's
     * service. A long press opens the detail screen only for "more-info"; for any other hold
     * action no long-press listener is installed.
     */
    private void Process_Actions(CardView cd, Entity Ent, String Tap_Action, String Hold_Action, String Entity_ID) {
        Show_Debug("Action", "Tap Action: " + Tap_Action + " - Hold Action: " + Hold_Action);
        cd.setOnClickListener(v -> MainActivity.mService.Trogle_Button(Ent.getFriendlyDomainName(), Tap_Action, Entity_ID));
        Show_Debug("Set Entity Detail...", "Ent: " + Ent.getFriendlyName());
        if (Hold_Action.equals("more-info"))
            cd.setOnLongClickListener(v -> {
                cd.setEnabled(false);
                Set_Common_Detail_Data(Ent);
                cd.setEnabled(true);
                return true;
            });
    }

    /*--------------------------- Build_Fragment Lovelace_Sensor -----------------------------------*/
    private CardView CreateCardView_Sensor(LinearLayout Ly, Cards C, Entity Ent_Item) {
        // Sensor card: icon, name and state, plus the card view, its progress bar, the entity id,
        // hours_to_show and detail handed to MainActivity.Get_Api_Historic for the history
        // request.
        TextView tv;
        ProgressBar pb;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_sensor, Ly, false);
        cardView.setTag(Ent_Item.entityId);
        tv = cardView.findViewById(R.id.Icon_ID);
        Set_Icon(tv, Ent_Item);
        tv = cardView.findViewById(R.id.Card_Tittle);
        tv.setText(Get_Card_Name(C, Ent_Item));
        tv = cardView.findViewById(R.id.Status_ID);
        Show_Item_State(Ent_Item, tv, null, Ent_Item.attributes);
        pb = cardView.findViewById(R.id.PG_ID);
        MainActivity.Get_Api_Historic(getContext(), pb, cardView, Ent_Item.entityId, C.hours_to_show, C.detail);
        Set_CardView_Common_Params(cardView, Ent_Item);

        return cardView;
    }

    /**
     * Markdown card: no entity, so it carries no tag and is never refreshed by events. Title and
     * content are each hidden when absent, and a layout without Rel_ID leaves the card empty.
     */
    private CardView CreateCardView_MarkDown(LinearLayout Ly, Cards C) {
        TextView tv;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_markdown, Ly, false);
        RelativeLayout RL = cardView.findViewById(R.id.Rel_ID);
        if (RL != null) {
            tv = RL.findViewById(R.id.card_Tittle);
            MarkdownView mv = RL.findViewById(R.id.card_Content);
            if (C.title != null) {
                tv.setText(C.title);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
            if (C.content != null) {
                mv.loadMarkdown(C.content);
                // Transparent, so the card's own background shows through behind the rendered
                // markdown.
                mv.setBackgroundColor(Color.TRANSPARENT);
                mv.setVisibility(View.VISIBLE);
            } else {
                mv.setVisibility(View.GONE);
            }
        }
        Set_CardView_Common_Params(cardView, null);

        return cardView;
    }

    /*--------------------------- Build_Fragment Lovelace_AlarmPanel -----------------------------------*/
    private CardView CreateCardView_AlarmPanel(LinearLayout Ly, Entity Ent_Item) {
        // Alarm panel: icon in State_ID and the friendly name. The listeners on both buttons run
        // only a 300 ms scale animation, down to 70% and back.
        TextView tv;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_alarmpanel, Ly, false);
        cardView.setTag(Ent_Item.entityId);
        tv = cardView.findViewById(R.id.State_ID);
        Set_Icon(tv, Ent_Item);
        tv = cardView.findViewById(R.id.Alarm_ID);
        tv.setText(Ent_Item.getFriendlyName());
        Button BB = cardView.findViewById(R.id.Btn1_ID);
        BB.setOnClickListener(view -> {
            Animator A = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, .7f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, .7f, 1f));
            A.setDuration(300);
            A.start();
        });
        BB = cardView.findViewById(R.id.Btn2_ID);
        BB.setOnClickListener(view -> {
            Animator A = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, .7f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, .7f, 1f));
            A.setDuration(300);
            A.start();
        });
        Set_CardView_Common_Params(cardView, null);

        return cardView;
    }

    /*--------------------------- Build_Fragment Lovelace_Glance -----------------------------------*/
    private CardView CreateCardView_Glance(int Type) {
        // Inflates the horizontal or vertical glance frame, applies the common card params and
        // appends it to Rel_Layout at once, so callers must not add it again.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout Ly = rootView.findViewById(R.id.Rel_Layout);
        CardView cardView;

        if (Type == GLANCE_HORIZONTAL)
            cardView = (CardView) inflater.inflate(R.layout.card_glance, Ly, false);
        else
            cardView = (CardView) inflater.inflate(R.layout.card_vglance, Ly, false);

        Set_CardView_Common_Params(cardView, null);
        Ly.addView(cardView);

        return cardView;
    }

    /*----------------------------Build_Fragment Lovelace_Image --------------------------------------*/
    private CardView CreateCardView_Image(LinearLayout Ly, Cards C) {
        // Camera card for C.camera_image. Returns null when that entity is unknown, letting the
        // caller add the placeholder; an entity without entityPicture gives a card whose viewer is
        // neither configured nor registered.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_camera, Ly, false);
        if (cardView == null)
            return null;
        Entity Enti = DatabaseManager.getEntityById(C.camera_image);
        if (Enti == null)
            return null;
        if (Enti.attributes.entityPicture != null) {
            // The URL is the server base plus the picture path with camera_proxy rewritten to
            // camera_proxy_stream, e.g. a path "/api/camera_proxy/camera.door" becomes
            // "/api/camera_proxy_stream/camera.door".
            String ip_addr = MainActivity.HA_Get_Server() + Get_Stream_Value(Enti.attributes.entityPicture);
            Uri uri = Uri.parse(ip_addr);
            Show_Debug("Json result parser", "Loading image..." + uri.toString());
            MjpegView IV = cardView.findViewById(R.id.Video_ID);
            Set_Height_LandScape_Image(IV, 1.4f);
            ProgressBar pb = cardView.findViewById(R.id.PG_ID);

            IV.setEntity(Enti.entityId);
            IV.setMode(MjpegView.MODE_BEST_FIT);
            IV.setAdjustHeight(true);
            IV.setUrl(uri.toString());
            IV.setProgressBar(pb);
            // Registered so that onResume starts this stream and onPause stops it.
            Camera_viewer.add(IV);
        }

        TextView tv = cardView.findViewById(R.id.Card_Tittle);
        if (C.title != null) {
            tv.setText(C.title);
            tv.setVisibility(View.VISIBLE);
        } else {
            // A missing title uses INVISIBLE rather than GONE, so the title row keeps its height.
            tv.setVisibility(View.INVISIBLE);
        }
        Set_CardView_Common_Params(cardView, null);

        return cardView;
    }

    private String Get_Stream_Value(String Old) {
        // String.replace changes every occurrence in the path, not only the first.
        Old = Old.replace("camera_proxy", "camera_proxy_stream");
        return Old;
    }

    private void Set_CardView_Common_Params(CardView cardView, Entity Ent) {
        Set_CardView_Common_Params(cardView, Ent, true);
    }

    /**
     * Gives every card the same margins (6 at the sides, 5 above and below), padding 25, radius 10
     * and the clear background. Only when an entity is passed and m_entity is true does it also
     * apply the staleness background and the click that opens the detail screen.
     */
    private void Set_CardView_Common_Params(CardView cardView, Entity Ent, boolean m_entity) {
        FrameLayout.LayoutParams cdpm = new FrameLayout.LayoutParams(CardView.LayoutParams.MATCH_PARENT, CardView.LayoutParams.WRAP_CONTENT);
        cdpm.leftMargin = 6;
        cdpm.rightMargin = 6;
        cdpm.topMargin = 5;
        cdpm.bottomMargin = 5;
        cardView.setLayoutParams(cdpm);
        cardView.setPadding(25, 25, 25, 25);      // left, top, right, bottom
        cardView.setRadius(10);
        cardView.setMaxCardElevation(6);
        // Set before the staleness check, so a stale card's disabled background replaces it.
        cardView.setBackgroundResource(R.drawable.card_clear_background);
        if (Ent != null && m_entity) {
            Show_CardView_Last_Changed(cardView, Ent.lastUpdated);
            Set_Detail_Info_Entity(cardView, Ent);
        }
    }

    /**
     * Both overloads install the same click: open the detail screen for this entity, with the view
     * disabled while the activity is started and enabled again afterwards.
     */
    private void Set_Detail_Info_Entity(CardView cardView, Entity Ent_Item) {
        Show_Debug("Set Entity Detail...", "Ent: " + Ent_Item.getFriendlyName());
        cardView.setOnClickListener(view -> {
            cardView.setEnabled(false);
            Set_Common_Detail_Data(Ent_Item);
            cardView.setEnabled(true);
        });
    }

    private void Set_Detail_Info_Entity(RelativeLayout cardView, Entity Ent_Item) {
        Show_Debug("Set Entity Detail...", "Ent: " + Ent_Item.getFriendlyName());
        cardView.setOnClickListener(view -> {
            cardView.setEnabled(false);
            Set_Common_Detail_Data(Ent_Item);
            cardView.setEnabled(true);
        });
    }

    /**
     * Opens ShowDetailActivity with the entity id under the "Entity" extra and a slide-in-left,
     * slide-out-right transition.
     */
    private void Set_Common_Detail_Data(Entity Ent_Item) {
        Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
        intent.putExtra("Entity", Ent_Item.entityId);
        startActivity(intent);
        // requireActivity throws when the fragment is already detached at the moment the click is
        // handled.
        requireActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /*------------ End build_Fragment Lovelace cards  ---------------------*/

    private int Get_Widh_Page() {
        // Width in pixels of the activity's view pager, used as the page width; a view reports 0
        // until it has been laid out.
        View VP = requireActivity().findViewById(R.id.view_pager);
        return VP.getWidth();
    }

    private CardView Build_Card_Entities_HGlance(String tittle, ArrayList<Entities> Entities) {
        return Build_Card_Entities_Glance(tittle, GLANCE_HORIZONTAL, Entities);
    }

    private CardView Build_Card_Entities_VGlance(String tittle, ArrayList<Entities> Entities) {
        return Build_Card_Entities_Glance(tittle, GLANCE_VERTICAL, Entities);
    }

    /**
     * Builds an entities or glance card. An empty list returns null, so the caller adds the
     * placeholder; otherwise the frame is appended and one item is added per entity id, each known
     * item tagged with its id for later updates.
     */
    private CardView Build_Card_Entities_Glance(String tittle, int Type, ArrayList<Entities> Entities) {
        if (Entities.size() == 0)
            return null;

        CardView cv = CreateCardView_Glance(Type);
        // A tag that matches no entity still lets recursiveLoopChildren descend into this card to
        // reach the tagged items.
        cv.setTag("GLANCE");
        RelativeLayout RL = cv.findViewById(R.id.Rel_ID);
        TextView tv;
        tv = RL.findViewById(R.id.card_Tittle);
        if (tittle != null) {
            tv.setText(tittle);
            tv.setVisibility(View.VISIBLE);
        } else
            tv.setVisibility(View.GONE);

        for (int i = 0; i < Entities.size(); i++) {
            final String Entity_ID = Entities.get(i).entity;
            int WI;

            // Item width for horizontal glances: page width minus 12, divided by the item count,
            // minus 30 for margins. Example: 1080 with 4 items gives (1080-12)/4 - 30 = 237.
            WI = Get_Widh_Page();
            WI -= 12;
            WI /= Entities.size();
            WI -= 30; /* margens  */
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout Ly = cv.findViewById(R.id.Lay_ID);
            if (Type == GLANCE_HORIZONTAL)
                RL = (RelativeLayout) inflater.inflate(R.layout.glance_item, Ly, false);
            else
                RL = (RelativeLayout) inflater.inflate(R.layout.glance_vitem, Ly, false);
            Entity Ent_Item = DatabaseManager.getEntityById(Entity_ID);
            if (Ent_Item != null) {
                RL.setTag(Entities.get(i).entity);
                tv = RL.findViewById(R.id.Card_Tittle);
                tv.setText(Ent_Item.getFriendlyName());
                final SwitchCompat sw = RL.findViewById(R.id.Switch_ID);
                tv = RL.findViewById(R.id.Status_ID);
                // Only layouts with a Switch_ID get a toggle and shortcut registration. The click
                // first flips the switch back, undoing the switch's own automatic toggle, so the
                // checked state changes only when a state event reaches Show_Item_State; then it
                // asks the service to toggle.
                if (sw != null) {
                    sw.setOnClickListener(v -> {
                        if (sw.isChecked())
                            sw.setChecked(false);
                        else
                            sw.setChecked(true);
                        MainActivity.mService.Trogle_Button(Ent_Item.getFriendlyDomainName(), "toggle", Entity_ID);
                    });
                    if (Ent_Item.isSwitch())
                        Add_ShortCut(Ent_Item, null, TYPE_SWITCH);
                    if (Ent_Item.isLight())
                        Add_ShortCut(Ent_Item, null, TYPE_LIGHT);
                }
                Show_Item_State(Ent_Item, tv, sw, Ent_Item.attributes);   /* Build_Fragment Glance Show_item_state */
                tv = RL.findViewById(R.id.Icon_ID);
                Set_Icon(tv, Ent_Item);
                // The staleness background applies only when the item shows text, meaning it has
                // no switch or its switch is hidden; a row with a visible switch keeps its layout
                // background.
                if (sw == null)
                    Show_Badget_Last_Changed(RL, Ent_Item.lastUpdated);
                else if (sw.getVisibility() != View.VISIBLE)
                    Show_Badget_Last_Changed(RL, Ent_Item.lastUpdated);
                // Tapping the row opens the detail screen, while the switch keeps its own click
                // listener.
                Set_Detail_Info_Entity(RL, Ent_Item);
            } else {
                // An unknown id gets an inline message with the id on a red background and no icon
                // or state, instead of failing the whole card; the row gets no tag, so events
                // never target it.
                tv = RL.findViewById(R.id.Card_Tittle);
                tv.setMaxLines(3);
                tv.setSingleLine(false);
                tv.setText("Entity not available: ");
                tv.append(Entity_ID);
                tv.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.LKRD));
                tv = RL.findViewById(R.id.Icon_ID);
                tv.setVisibility(View.GONE);
                tv = RL.findViewById(R.id.Status_ID);
                tv.setVisibility(View.GONE);
            }
            // Vertical items keep their inflated width.
            if (Type == GLANCE_HORIZONTAL) {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) RL.getLayoutParams();
                param.width = WI;
                RL.setLayoutParams(param);
            }
            Ly.addView(RL);
        }
        return cv;
    }

    /**
     * Picture glance: a camera card, if its entity exists, followed by a horizontal glance of the
     * listed entities, both appended to Rel_Layout. Only the camera card is returned, so a null
     * here adds the placeholder even though the glance was built.
     */
    private CardView Build_Card_Entities_PGlance(String tittle, Cards C, ArrayList<Entities> Entities) {
        LinearLayout Ly = rootView.findViewById(R.id.Rel_Layout);
        CardView cv;
        cv = CreateCardView_Image(Ly, C);
        if (cv != null) {
            Ly.addView(cv);
        }
        Build_Card_Entities_Glance(tittle, GLANCE_HORIZONTAL, Entities);
        return cv;
    }

    /**
     * Dispatches on the card type. A builder that succeeds has already added its card to a layout
     * and returns it; null means nothing was added, whether for an unknown type or a missing
     * entity. Most builders add to Ly, while glance, picture-glance and stack builders add to
     * Rel_Layout whatever Ly is.
     */
    private CardView Build_Card_Cards(LinearLayout Ly, Cards C, int DS) {
        Entity Ent_Item;

        // C.type must be non-null here, since a switch on a null String throws.
        switch (C.type) {
            case "entities":
                return Build_Card_Entities_VGlance(C.title, C.entities);
            case "glance":
                return Build_Card_Entities_HGlance(C.title, C.entities);
            case "entity":
                Ent_Item = Get_BData_Single_Entity(C);
                if (Ent_Item != null) {
                    CardView cv2 = CreateCardView_Entity(Ly, Ent_Item);
                    Ly.addView(cv2);
                    return cv2;
                }
                break;
            case "horizontal-stack":
                return Build_Cards_Horizontal_Stack(C.card);
            case "picture-entity":
                Ent_Item = Get_BData_Picture(C);
                if (Ent_Item != null) {
                    // The entity checked is C.entity, while the image card itself is built from
                    // C.camera_image.
                    CardView cv = CreateCardView_Image(Ly, C);
                    if (cv != null)
                        Ly.addView(cv);
                    return cv;
                }
                break;
            case "picture-glance":
                return Build_Card_Entities_PGlance(C.title, C, C.entities);
            case "weather-forecast":
                Ent_Item = Get_BData_Weather_Forecast(C);
                if (Ent_Item != null) {
                    CardView cv0 = CreateCardView_Weather(Ly, Ent_Item);
                    Ly.addView(cv0);
                    return cv0;
                }
                break;
            case "gauge":
                Ent_Item = Get_BData_Gauge(C);
                if (Ent_Item != null) {
                    CardView cv1 = CreateCardView_Gauge(Ly, C, Ent_Item, DS);
                    Ly.addView(cv1);
                    return cv1;
                }
                break;
            case "alarm-panel":
                Ent_Item = Get_BData_AlarmPanel(C);
                if (Ent_Item != null) {
                    CardView cv4 = CreateCardView_AlarmPanel(Ly, Ent_Item);
                    Ly.addView(cv4);
                    return cv4;
                }
                break;
            case "sensor":
                Ent_Item = Get_BData_Sensor(C);
                if (Ent_Item != null) {
                    CardView cv5 = CreateCardView_Sensor(Ly, C, Ent_Item);
                    Ly.addView(cv5);
                    return cv5;
                }
                break;
            case "markdown":
                // Markdown needs no entity and always yields a card.
                CardView cv6 = CreateCardView_MarkDown(Ly, C);
                Ly.addView(cv6);
                return cv6;
            case "button":
                Ent_Item = Get_BData_Button(C);
                if (Ent_Item != null) {
                    CardView cv7 = CreateCardView_Button(Ly, C, Ent_Item, DS);
                    Ly.addView(cv7);
                    return cv7;
                }
                break;
            case "light":
                Ent_Item = Get_BData_Light(C);
                if (Ent_Item != null) {
                    CardView cv3 = CreateCardView_Light(Ly, C, Ent_Item, DS);
                    Ly.addView(cv3);
                    return cv3;
                }
                break;
        }

        return null;
    }

    /**
     * Builds each child card into a horizontal row, passing the child count as DS so builders
     * shrink fonts and icons, then gives each child an equal share of the page width minus 12 at
     * full row height. Example: 3 cards on a 1080 page get 1080/3 - 12 = 348 each.
     */
    private CardView Build_Cards_Horizontal_Stack(ArrayList<Cards> Cards) {
        CardView cd = null;
        LinearLayout Ly = rootView.findViewById(R.id.Rel_Layout);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout Ly1 = (LinearLayout) inflater.inflate(R.layout.horizontal_stack, Ly, false);
        Show_Debug("Json result parser", "Processing Horizontal-stack... size ] " + Cards.size() + "]");
        for (int i = 0; i < Cards.size(); i++) {
            // Glance, picture-glance and nested stack children attach to Rel_Layout, not to this
            // row.
            cd = Build_Card_Cards(Ly1, Cards.get(i), Cards.size());
            if (cd != null) {
                ViewGroup.LayoutParams PM = cd.getLayoutParams();
                PM.width = Get_Widh_Page();
                PM.width /= Cards.size();
                PM.width -= 12;
                PM.height = ViewGroup.LayoutParams.MATCH_PARENT;
                cd.setLayoutParams(PM);
            }

        }
        // The row is appended after its children are built, so any child that went to Rel_Layout
        // lands above it; the last child's result is returned, so the stack counts as failed only
        // when its last card fails.
        Ly.addView(Ly1);
        return cd;
    }

    /* ------------- Part of Fragment In-Memory Upload service   --------*/
    private void Update_Child_ID(View Child, Event event) {
        // Refreshes one tagged view from a state event. The view is treated as a CardView or a
        // RelativeLayout, and each optional sub-view (Status_ID, Switch_ID, Icon_IMG_ID, Icon_ID,
        // Tempe_ID) is updated only if that layout contains it, so one routine serves cards,
        // glance rows and shortcuts.
        TextView tv;
        SwitchCompat sw;

        Entity Ent_Item;
        ImageView iv;
        RelativeLayout RL_Card;
        CardView cardView = null;
        RL_Card = null;
        Show_Debug("Search Entity", "Found Entity.");
        try {
            // A failed cast throws ClassCastException, which is caught so the RelativeLayout form
            // is tried next; any other group type is skipped.
            cardView = (CardView) Child;
        } catch (Exception e) {
            try {
                RL_Card = (RelativeLayout) Child;
            } catch (Exception e2) {
                Show_Debug("Search Entity", "Invalid group type.");
                return;
            }
        }
        Show_Debug("Search Entity", "Updating status of entity: " + event.data.entityId);
        if (cardView != null)
            tv = cardView.findViewById(R.id.Status_ID);
        else
            tv = RL_Card.findViewById(R.id.Status_ID);
        if (cardView != null) {
            // A gauge card returns early after its gauge is refreshed, using the entity data
            // stored in DatabaseManager rather than the event's new state.
            CustomGauge Ga = cardView.findViewById(R.id.Gauge_ID);
            if (Ga != null) {
                Ent_Item = Get_BData_Gauge(event);
                if (Ent_Item != null) {
                    Set_Gauge_Data(Ga, Ent_Item);
                    return;
                }
            }
        }
        if (tv != null) {
            if (cardView != null)
                sw = cardView.findViewById(R.id.Switch_ID);
            else
                sw = RL_Card.findViewById(R.id.Switch_ID);
            // Uses the event's new state and its attributes, so device-class wording follows the
            // latest data.
            Show_Item_State(event.data.newState, tv, sw, event.data.newState.attributes);   /* Build_Fragment Update item  */
        }
        if (cardView != null)
            iv = cardView.findViewById(R.id.Icon_IMG_ID);
        else
            iv = RL_Card.findViewById(R.id.Icon_IMG_ID);
        if (iv != null) {
            // Shortcut images switch between the on and off switch or bulb drawables according to
            // the new state.
            Paint_Graphich_Button(iv, event.data.newState);
        }
        if (cardView != null)
            tv = cardView.findViewById(R.id.Icon_ID);
        else
            tv = RL_Card.findViewById(R.id.Icon_ID);
        if (tv != null) {
            Set_Icon(tv, event.data.newState);  /* Build_Fragment Update item  */
        }
        if (cardView != null)
            tv = cardView.findViewById(R.id.Tempe_ID);
        else
            tv = RL_Card.findViewById(R.id.Tempe_ID);
        // Weather cards: the temperature text is rebuilt with the unit appended directly, without
        // a space, e.g. "18" and "ºC" give "18ºC"; with no unit, "ºC" is appended.
        if (tv != null && event.data.newState.attributes != null) {
            tv.setText(event.data.newState.attributes.temperature);
            if (event.data.newState.attributes.unitOfMeasurement != null)
                tv.append(event.data.newState.attributes.unitOfMeasurement);
            else
                tv.append("\u00baC");
        }
    }

    /**
     * Updates shortcut cards in the activity's ShortCuts_ID strip whose tag equals the event's
     * entity id. Only direct children are checked, and label cards have no tag, so they are
     * skipped.
     */
    private void recursiveShortCuts(Event E) {
        if (getActivity() == null) {
            return;
        }

        String ID_ENTITY = E.data.entityId;
        LinearLayout Ly = getActivity().findViewById(R.id.ShortCuts_ID);
        if (Ly == null) {
            return;
        }
        for (int i = 0; i < Ly.getChildCount(); i++) {
            View Cl = Ly.getChildAt(i);
            if (Cl instanceof ViewGroup) {
                if (Cl.getTag() != null) {
                    if (ID_ENTITY.equals(Cl.getTag())) {
                        Update_Child_ID(Cl, E);
                    }
                }
            }
        }
    }

    /**
     * Checks only the items inside the Badget_ID row. A matching badge gets the raw new state text
     * with a flash; units, icon colour and staleness background are not refreshed here.
     */
    private void recursiveBadgets(ViewGroup viewGroup,
                                  Event E) {
        TextView tv;
        String ID_ENTITY = E.data.entityId;
        LinearLayout L1 = viewGroup.findViewById(R.id.Badget_ID);
        if (L1 == null) {
            return;
        }
        for (int i = 0; i < L1.getChildCount(); i++) {
            View item = L1.getChildAt(i);
            if (item instanceof ViewGroup) {
                tv = item.findViewById(R.id.State_ID);
                if (tv != null) {
                    // Only tagged badges can match; camera and automation badges carry no tag.
                    if (ID_ENTITY.equals(item.getTag())) {
                        Set_Text_With_Flash(tv, E.data.newState.state);
                    }
                }
            }
        }
    }

    /**
     * Depth-first search over the card tree: a ViewGroup tagged with the event's entity id is
     * updated and not searched further, and any other ViewGroup is searched. Plain views are
     * ignored, so a tag must sit on a group to be found.
     */
    private void recursiveLoopChildren(ViewGroup viewGroup,
                                       Event E) {
        String ID_ENTITY = E.data.entityId;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View item = viewGroup.getChildAt(i);
            if (item instanceof ViewGroup) {
                if (item.getTag() != null) {
                    if (ID_ENTITY.equals(item.getTag())) {
                        Update_Child_ID(item, E);
                    } else {
                        recursiveLoopChildren((ViewGroup) item, E);
                    }
                } else {
                    recursiveLoopChildren((ViewGroup) item, E);
                }
            }
        }
    }

    /**
     * Package-visible entry point for a state-change event. It returns quietly while the fragment
     * is detached; otherwise it updates badges, cards and glance rows under Rel_Layout, then this
     * activity's shortcuts.
     */
    void UpdateFragmentItems(Event E) {
        if (getActivity() == null)
            return;
        if (getContext() == null)
            return;
        if (rootView == null && getView() == null) {
            Show_Debug("Search Entity", "View manager not found.");
            return;
        }
        LinearLayout L = rootView.findViewById(R.id.Rel_Layout);
        Show_Debug("Search Entity", "Entity name: " + E.data.entityId);
        // Tagged badge items are reached again by recursiveLoopChildren, since they are
        // RelativeLayouts nested under Rel_Layout.
        recursiveBadgets(L, E);
        recursiveLoopChildren(L, E);
        recursiveShortCuts(E);
    }

    /**
     * Builds each card in list order at full width, with DS 1, into Rel_Layout; a card without a
     * type gets the placeholder label card instead.
     */
    private void Build_Lovelace_Cards() {
        LinearLayout Ly = rootView.findViewById(R.id.Rel_Layout);
        Show_Debug("Json result parser", "Parsing Lovelace Cards. [" + Fragment_View_Data.card.size() + "]");
        for (int i = 0; i < Fragment_View_Data.card.size(); i++) {
            Cards C = Fragment_View_Data.card.get(i);
            Show_Debug("Json result parser", "Cards [" + C.entity + " - Type: " + C.type + "]");
            if (C.type != null) {
                CardView cd = Build_Card_Cards(Ly, C, 1);
                // A null result covers unknown types, entities missing from DatabaseManager, empty
                // glance lists and picture cards whose camera is missing. In all of these a
                // "Lovelace type not found" placeholder is added.
                if (cd == null) {
                    CreateCardViewProgrammatically();
                }
            } else
                CreateCardViewProgrammatically(); // Build item null
        }
    }

    /**
     * Adds the badge strip only when the view has at least one badge; badges without an entity id
     * are skipped.
     */
    private void Build_Badgets() {
        LinearLayout Ly = rootView.findViewById(R.id.Rel_Layout);
        Show_Debug("Json result parser", "Parsing Badgets. [" + Fragment_View_Data.badge.size() + "]");
        if (Fragment_View_Data.badge.size() > 0) {
            HorizontalScrollView HSW = Build_Badget_Header(Ly);
            if (HSW != null) {
                for (int i = 0; i < Fragment_View_Data.badge.size(); i++) {
                    Badges B = Fragment_View_Data.badge.get(i);
                    Show_Debug("Json result parser", "Badget [" + B.entity + "]");
                    if (B.entity != null) {
                        Build_Badget(HSW, B);
                    }
                }
            }
        }
    }

    /**
     * Placeholder: a padded label card appended to Rel_Layout; nothing is added when the layout
     * lacks Rel_Layout.
     */
    private void CreateCardViewProgrammatically() {
        LinearLayout Ly = rootView.findViewById(R.id.Rel_Layout);
        if (Ly != null) {
            Create_Label_Card(Ly, "Lovelace type not found", 25, 35);
        }
    }

    /**
     * A zero horizontal or vertical padding marks a flat label: no radius, no elevation, black
     * text and a transparent background; otherwise the label gets the standard card params.
     * Add_ShortCut uses (0, 5) for tab headings and the placeholder uses (25, 35).
     */
    private void Create_Label_Card(LinearLayout Ly, String Msg1, int cPad, int bPad) {
        CardView cardView = new CardView(requireContext());
        TextView textView = new TextView(getContext());
        textView.setText(Msg1);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setPadding(cPad, bPad, cPad, bPad);      // left, top, right, bottom
        if (cPad == 0 || bPad == 0) {
            cardView.setRadius(0);
            cardView.setMaxCardElevation(0);
            textView.setTextColor(Color.BLACK);
            cardView.setBackgroundColor(Color.parseColor("#00000000"));
        } else
            Set_CardView_Common_Params(cardView, null);
        cardView.addView(textView);
        Ly.addView(cardView);
    }

    /**
     * Shortcuts exist only in landscape. Each is a card tagged with the entity id, so
     * recursiveShortCuts can repaint its image, and the first one from this instance is preceded
     * by a flat label holding the tab name.
     */
    private void Add_ShortCut(Entity Ent, Cards C, int Option) {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
            return;
        if (getActivity() == null)
            return;
        // The landscape layout must contain ShortCuts_ID, because Ly is used below without a null
        // check.
        LinearLayout Ly = getActivity().findViewById(R.id.ShortCuts_ID);
        if (!Current_Tab.equals(Fragment_Name)) {
            Create_Label_Card(Ly, Fragment_Name, 0, 5);
            Current_Tab = Fragment_Name;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView cardView = (CardView) inflater.inflate(R.layout.card_button_sc, Ly, false);
        cardView.setTag(Ent.entityId);
        ImageView Imag = cardView.findViewById(R.id.Icon_IMG_ID);
        Animation RotA = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
        Paint_Graphich_Button(Imag, Ent.state, Option);
        TextView tv = cardView.findViewById(R.id.Card_Tittle);
        String nameentity = Get_Card_Name(C, Ent);
        tv.setText(nameentity);
        tv.setTextSize(14);
        // m_entity false keeps the common params from adding the staleness background and the
        // detail click.
        Set_CardView_Common_Params(cardView, Ent, false);
        Ly.addView(cardView);
        // Clears any tap listener, so only a long press acts: it plays the zoom-in animation on
        // the image and sends a toggle for the entity.
        cardView.setOnClickListener(null);
        cardView.setOnLongClickListener(view -> {
            Imag.setAnimation(RotA);
            Imag.startAnimation(RotA);
            MainActivity.mService.Trogle_Button(Ent.getFriendlyDomainName(), "toggle", Ent.entityId);
            return true;
        });
    }

    /**
     * A state of ON, in any case, shows the on drawable and every other state shows the off one;
     * other type codes leave the image unchanged.
     */
    private void Paint_Graphich_Button(ImageView Img, String state, int TyE) {
        if (TyE == TYPE_SWITCH) {
            if (state.toUpperCase().equals("ON"))
                Img.setImageResource(R.drawable.switch_on);
            else
                Img.setImageResource(R.drawable.switch_off);
        } else if (TyE == TYPE_LIGHT) {
            if (state.toUpperCase().equals("ON"))
                Img.setImageResource(R.drawable.bulb_on);
            else
                Img.setImageResource(R.drawable.bulb_off);
        }
    }

    /**
     * Picks the image set from the entity's domain; an entity that is neither a switch nor a light
     * leaves the image as it is.
     */
    private void Paint_Graphich_Button(ImageView Img, Entity entity) {
        if (entity.isSwitch())
            Paint_Graphich_Button(Img, entity.state, TYPE_SWITCH);
        else if (entity.isLight())
            Paint_Graphich_Button(Img, entity.state, TYPE_LIGHT);
    }

    /* ------------------------- Debugging utility  --------------*/

    private static void Show_Debug(String Modul, String Mensage) {
        // All logging in this class goes through MainActivity.Show_Debug with a module tag and a
        // message.
        MainActivity.Show_Debug(Modul, Mensage);
    }

}
