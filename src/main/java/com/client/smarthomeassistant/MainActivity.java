/*
 * Runs the main screen: it loads saved settings, checks the configured server with a REST states
 * request on a timer-started AsyncTask, binds DataSyncService and starts its websocket, then
 * builds one pager tab per view from the first websocket result and sends later state-change
 * events to every tab and to the EventBus. Settings, the pager, the service and the connection and
 * subscription flags live in static fields, so other screens and callbacks reach them through
 * static getters and setters. A login always runs Set_Loop_Timer, then UserLoginTask, then the
 * service bind, and a dropped socket goes back through Reconnect_Websocket. Static helpers fetch
 * entity history and draw it as line, daily bar or event timeline charts, and the Play Billing
 * client decides whether more than three tabs may be shown.
 */
package com.client.smarthomeassistant;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.client.smarthomeassistant.mikephil.charting.charts.BarChart;
import com.client.smarthomeassistant.mikephil.charting.charts.LineChart;
import com.client.smarthomeassistant.mikephil.charting.components.XAxis;
import com.client.smarthomeassistant.mikephil.charting.components.YAxis;
import com.client.smarthomeassistant.mikephil.charting.data.BarData;
import com.client.smarthomeassistant.mikephil.charting.data.BarDataSet;
import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;
import com.client.smarthomeassistant.mikephil.charting.data.Entry;
import com.client.smarthomeassistant.mikephil.charting.data.LineData;
import com.client.smarthomeassistant.mikephil.charting.data.LineDataSet;
import com.client.smarthomeassistant.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.client.smarthomeassistant.mikephil.charting.formatter.ValueFormatter;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.client.smarthomeassistant.mikephil.charting.utils.Utils;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DataSyncService;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;
import com.client.smarthomeassistant.services.EventResponse;
import com.client.smarthomeassistant.services.ResultResponse;
import com.client.smarthomeassistant.services.ServiceProvider;
import com.client.smarthomeassistant.services.rest.RxPayload;
import com.client.smarthomeassistant.ui.main.About;
import com.client.smarthomeassistant.ui.main.Automations;
import com.client.smarthomeassistant.ui.main.HA_Pager_Adapter;
import com.client.smarthomeassistant.ui.main.HA_Lovelace_Fragment;
import com.client.smarthomeassistant.ui.main.Menu_Preferences;
import com.client.smarthomeassistant.ui.main.PrivacyPolicyActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements PurchasesUpdatedListener so the billing client built in Connect_Billing reports
 * finished purchase flows to onPurchasesUpdated.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Styles passed to My_Toast_Error: SNACK_RETRY adds a RETRY action that restarts the login
     * timer, SNACK_ERROR only shows red text, and any other value gets a dark gray snackbar.
     */
    public static final int SNACK_ERROR = 0;
    public static final int SNACK_RETRY = 1;
    /**
     * Filled by UserLoginTask after each successful login: the database is cleared and refilled
     * with the state list, so it holds only the latest snapshot. Null until the first login
     * succeeds.
     */
    public static DatabaseManager Entities_DbMan;
    /**
     * Set true only at the end of a successful UserLoginTask and cleared by every close, error and
     * disconnect path; onPostExecute binds the service only while it is true.
     */
    public static boolean Connection_Status;
    /**
     * True while an owned purchase of TABS_SKU is in the PURCHASED state; the tab-building loop
     * reads it through Get_Subscription_Buys to decide whether more than MAX_TABS_NO_SUBSCRIPTION
     * tabs are allowed.
     */
    public static boolean TABS_SUBSCRIPTION;
    /**
     * Uptime in whole seconds of the last My_Toast call, whether it was shown or dropped; -1 lets
     * the first toast through.
     */
    public static long Toast_interval;
    /**
     * Values of ResultResponse.Back_Result sent by the service; only SOCKET_DISCONNECTED and
     * SOCKET_RESULT are acted on in onNext, and state events arrive with no ResultResponse at all.
     */
    public static final int SOCKET_DISCONNECTED = 1;
    public static final int SOCKET_EVENT = 2;
    public static final int SOCKET_RESULT = 3;
    /**
     * Static handle to the live activity so the static Buy_Subscription can launch the billing
     * flow; reassigned in every onCreate.
     */
    private static AppCompatActivity MainActivity_Activity;
    /**
     * Static so the service callbacks, Reconnect_Websocket and the tab helpers reach the pager;
     * replaced whenever Paint_Main_Screen runs, which also gives it a new, empty adapter.
     */
    public static ViewPager Main_viewPager;
    Toolbar Main_Toolbar;
    /**
     * Settings shared by all screens through the static getters and setters; every setter ignores
     * calls while it is null, so Init_Varibs must create it before Load_Config_Data runs.
     */
    public static Config_Data Cfg_Data;
    private ProgressBar PBar_Loading;
    /**
     * True only between onServiceConnected and the next unbind or disconnect; My_bindService and
     * My_unbindService rely on it to avoid binding twice or unbinding a connection that is not
     * registered.
     */
    private boolean mBound;
    /**
     * One-shot timer that starts a login; Set_Loop_Timer cancels and replaces it, so at most one
     * login is pending.
     */
    private Timer Main_Loop_Timer;
    /**
     * Last snackbar shown by My_Toast_Error, kept so the server and reconnect menu items can
     * dismiss a long-lived error before acting.
     */
    Snackbar snackbar_error;
    /**
     * Set when the service binds; Reconnect_Websocket treats null as not connected yet and falls
     * back to a full login.
     */
    public static DataSyncService mService;
    /**
     * Created in Paint_Main_Screen; onConfigurationChanged takes a non-null value as the sign that
     * the screen was already built.
     */
    ActionBarDrawerToggle mDrawerToggle = null;
    private EventBus bus = EventBus.getDefault();

    /**
     * Built anew in every Connect_Billing; Buy_Subscription calls it directly and expects it to
     * exist.
     */
    public static BillingClient billingClient;
    /**
     * Product details for TABS_SKU, filled asynchronously by Get_Subscription_Availables;
     * Buy_Subscription does nothing while it is null.
     */
    public static SkuDetails SKUDetails_TABS;
    /**
     * Subscription product id queried from billing and matched against purchases in
     * handlePurchase.
     */
    private String TABS_SKU = "unlimited_tabs";
    /**
     * SharedPreferences file read by Load_Config_Data and written by Save_Config_Data.
     */
    public static final String PREFS_NAME = "Smart_HA_UData";
    /**
     * Request codes for onActivityResult: KEYS_CODE comes back from the server screen and also
     * refreshes the title, PREFS_CODE from the settings and About screens and only saves.
     */
    public static final int KEYS_CODE = 57618;
    public static final int PREFS_CODE = 57619;
    /**
     * Free tab count: with a result of five views and no subscription, tabs 0 to 2 are built and
     * the loop stops with a message at index 3.
     */
    public final static int MAX_TABS_NO_SUBSCRIPTION = 3;
    /**
     * Binding callbacks for DataSyncService: on connect it subscribes to the service's event
     * subject and starts the websocket, on disconnect it only clears the flags.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Show_Debug("Service", "Starting Service Connection.");
            DataSyncService.LocalBinder mLocalBinder = (DataSyncService.LocalBinder) binder;

            mService = mLocalBinder.getService();

            //Flag service as connected
            mBound = true;

            String Host_IP = Uri.parse(HA_Get_Server()).getHost();
            int Host_Port = Uri.parse(HA_Get_Server()).getPort();

            // Subscribed before the socket starts: the subject drops what is sent before.
            mLocalBinder.getEventSubject()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<RxPayload>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            Show_Debug("Service", "DataService OnSubscribe Event.");
                        }

                        @Override
                        public void onNext(RxPayload o) {
                            Show_Debug("Service", "DataService OnNext Event.");

                            // Each payload carries a ResultResponse or an EventResponse; a result
                            // takes priority and the event is looked at only when no result is
                            // present.
                            EventResponse evt_response = o.evt_response;
                            ResultResponse rst_response = o.rst_response;

                            if (rst_response != null) {
                                // Any Back_Result other than the two handled cases, SOCKET_EVENT
                                // included, passes through without effect.
                                switch (rst_response.Back_Result) {
                                    case SOCKET_DISCONNECTED:
                                        // A dropped socket goes through Reconnect_Websocket, which
                                        // waits Get_Timer_Delay_Period before restarting it, or
                                        // starts a full login if no tabs exist yet.
                                        Reconnect_Websocket();
                                        break;
                                    case SOCKET_RESULT:
                                        Show_Debug("INFO", "Start Painting.... ");

                                        // Tabs are built only while the adapter is empty, so a
                                        // later result on the same pager adds no duplicate tabs;
                                        // after Remove_Tabs or a new pager the next result
                                        // rebuilds them. An offscreen limit above the view count
                                        // keeps every tab's fragment retained, so events can
                                        // update tabs that are not on screen.
                                        if (rst_response.result.view != null && Objects.requireNonNull(Main_viewPager.getAdapter()).getCount() == 0) {
                                            Main_viewPager.setOffscreenPageLimit(rst_response.result.view.size() + 1);


                                            for (int tab_idx = 0; tab_idx < rst_response.result.view.size(); tab_idx++) {
                                                // Checked before each tab: index 3 onward needs the
                                                // subscription; without it the loop shows one
                                                // three-second message and stops, leaving the first
                                                // three tabs.
                                                if (tab_idx >= MAX_TABS_NO_SUBSCRIPTION && !Get_Subscription_Buys()) {
                                                    My_Toast_Error("Sorry... Only three tabs in free version. Please subscribe to the app using the \"Subscribe\" menu",
                                                            SNACK_ERROR, 3000);
                                                    break;
                                                }
                                                // Called on the main thread here, so the
                                                // runOnUiThread inside Create_New_Tab runs at once
                                                // and the tabs are appended in the server's order
                                                // before setCurrentItem below.
                                                Create_New_Tab(rst_response.result.view.get(tab_idx));
                                            }
                                            // Force now view on first item
                                            Main_viewPager.setCurrentItem(0);
                                        }
                                        // The progress bar shown by UserLoginTask stays up until a
                                        // result arrives; this is where it is hidden after a
                                        // successful login.
                                        Show_Connecting(false);

                                        Show_Debug("INFO", "Stop Painting.... ");

                                        break;
                                }
                            } else {
                                if (evt_response != null) {
                                    if (evt_response.event != null) {
                                        // State changes go to every tab and to the EventBus
                                        // through Update_Entity_Status; an EventResponse with no
                                        // event body is dropped.
                                        Update_Entity_Status(evt_response.event);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Runs on the main thread because of observeOn. Under the Rx contract
                            // this observer gets nothing more after onError; the socket is
                            // restarted only when the service reports it stopped, after
                            // CommonUtil.MyDelay(1000), with the host and port captured at connect
                            // time.
                            Set_Connection_Status(false);
                            Show_Debug("Service", "DataService onError.");

                            if (!mService.isWebSocketRunning()) {
                                CommonUtil.MyDelay(1000);
                                if (HA_Get_Server().contains("https")) {
                                    mService.startWebSocket("wss://" + Host_IP + ":" + Host_Port + "/api/websocket", HA_Get_Token());
                                } else {
                                    mService.startWebSocket("ws://" + Host_IP + ":" + Host_Port + "/api/websocket", HA_Get_Token());
                                }
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Completion only clears the connection flag; no restart is started
                            // from here.
                            Set_Connection_Status(false);
                            Show_Debug("Service", "DataService OnComplete.");
                        }
                    });

            // The scheme is picked by whether the server string contains https anywhere; the
            // websocket is started only after the subscription above is in place.
            if (HA_Get_Server().contains("https")) {
                mService.startWebSocket("wss://" + Host_IP + ":" + Host_Port + "/api/websocket", HA_Get_Token());
            } else {
                mService.startWebSocket("ws://" + Host_IP + ":" + Host_Port + "/api/websocket", HA_Get_Token());
            }
        }

        // Called by the system when the service connection is lost, not on unbindService; clearing
        // mBound here means the next bind is not preceded by an unbind.
        public void onServiceDisconnected(ComponentName arg0) {
            Set_Connection_Status(false);
            Show_Debug("Service", "Server Disconected...");
            mBound = false;
        }
    };

    ///#############################################################################################################################
    ///#########
    ///#########     ACTIVITY MAIN HANDLERS...
    ///#########
    ///#############################################################################################################################

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Save_Config_Data persists whatever Cfg_Data holds when the screen returns and re-applies
        // the orientation; About also returns with PREFS_CODE, so closing it saves too. Only
        // KEYS_CODE also refreshes the title from HA_Place, and other codes are ignored.
        super.onActivityResult(requestCode, resultCode, data); // Always call the superclass method first

        if (requestCode == KEYS_CODE) {
            Save_Config_Data();
            setTitle(HA_Get_Place());
        } else if (requestCode == PREFS_CODE) {
            Save_Config_Data();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Show_Debug("Events", "OnStart ");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Everything super stored, fragment state included, is dropped, so a recreated activity
        // starts with an empty pager and rebuilds its tabs from the next websocket result instead
        // of restoring old fragments.
        savedInstanceState.clear();
    }

    /**
     * Unbinds the service, then saves settings and cancels the timer so a scheduled login does not
     * start after the activity is gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        Show_Debug("Events", "OnDestroy ");

        Show_Debug("Service", "Disconecting service...");
        My_unbindService(mConnection);

        Save_Config_Data();
        Clear_Data();
    }

    protected void onPause() {
        super.onPause();
        Show_Debug("Events", "OnPause");
    }

    protected void onResume() {
        super.onResume();
        Show_Debug("Events", "OnResume");

    }

    /**
     * Order matters: Init_Varibs creates Cfg_Data, which Load_Config_Data's setters need; the
     * config must be loaded before Paint_Main_Screen sets the title and before Set_Loop_Timer(0)
     * starts the first login on the timer thread with the saved server and token.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Show_Debug("Events", "Creating new instance: [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Show_Debug("Events", "AfreonCreate.");

        MainActivity_Activity = this;

        Init_Varibs();

        Show_Debug("Application", "Reading Config Params.");
        Load_Config_Data();

        Show_Debug("Application ", "Loaded Config File...");
        Show_Debug("Application ", "HA_Place     : " + HA_Get_Place());
        Show_Debug("Application ", "Server_Name  : " + HA_Get_Server_Name());
        Show_Debug("Application ", "Server_URL   : " + HA_Get_Server());
        // Only whether a token is set is logged, never its value.
        Show_Debug("Application ", "Server_Token : " + (HA_Get_Token().length() > 0 ? "set" : "empty"));

        Paint_Main_Screen();
        Connect_Billing();

        Set_Loop_Timer(0);
    }

    /**
     * Builds the views on the layout last set with setContentView: a new pager with an empty
     * HA_Pager_Adapter, tabs bound to it, the toolbar and the drawer. onCreate and
     * onConfigurationChanged both call it right after setContentView, so every call replaces the
     * static pager and its tabs start empty.
     */
    private void Paint_Main_Screen() {

        // PROGRESSBAR INITIALIZATION
        PBar_Loading = findViewById(R.id.Login_PBAR);
        PBar_Loading.setVisibility(View.GONE);

        HA_Pager_Adapter HA_adapter = new HA_Pager_Adapter(getSupportFragmentManager());

        Main_viewPager = findViewById(R.id.view_pager);
        Main_viewPager.setAdapter(HA_adapter);
        // Disable swiping between tabs
        Main_viewPager.setEnabled(false);
        // The tabs do not exist yet at this point; the first websocket result sets item 0 once
        // they are created.
        Main_viewPager.setCurrentItem(1);

        TabLayout tabLayout = findViewById(R.id.Main_Tabs);
        tabLayout.setupWithViewPager(Main_viewPager);

        // Scales pages by distance from the center: position 0 gives |0-1| = 1 and full size,
        // position 1 or -1 gives 0 and half size, and position 0.5 gives 0.5 and scale 0.75.
        Main_viewPager.setPageTransformer(false, (page, position) -> {
            float normalizedposition = Math.abs(Math.abs(position) - 1);
            page.setScaleX(normalizedposition / 2 + 0.5f);
            page.setScaleY(normalizedposition / 2 + 0.5f);
        });

        Main_Toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(Main_Toolbar);

        // Create Main Drawer Menu
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer; syncState draws the indicator
        // for the drawer's current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, Main_Toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        //Setup the drawer navigation view
        NavigationView nvDrawer = findViewById(R.id.nav_view);

        //Handle selected menu item
        nvDrawer.setNavigationItemSelectedListener(
                menuItem -> {
                    // Every item closes the drawer afterwards and reports the selection as
                    // handled. Subscribe starts a purchase only when not yet subscribed; the
                    // server and reconnect items first dismiss a pending error snackbar, whose
                    // default duration is 90 seconds, so it does not stay over the new action.
                    switch (menuItem.getItemId()) {
                        case R.id.mn_automat_id:
                            startActivity(new Intent(this, Automations.class));
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            break;
                        case R.id.Subscribe:
                            if (!Get_Subscription_Buys())
                                Buy_Subscription();
                            break;
                        case R.id.settings_mn:
                            startActivityForResult(new Intent(this, Menu_Preferences.class), PREFS_CODE);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            break;
                        case R.id.mn_about:
                            startActivityForResult(new Intent(this, About.class), PREFS_CODE);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            break;
                        case R.id.mn_server_id:
                            if (snackbar_error != null)
                                snackbar_error.dismiss();
                            startActivityForResult(new Intent(this, Menu_Config_Server.class), KEYS_CODE);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            break;
                        case R.id.mn_reconnect_id:
                            if (snackbar_error != null)
                                snackbar_error.dismiss();
                            Reconnect_Websocket();
                            break;
                        case R.id.privacyPolicyButton:
                            startActivity(new Intent(this, PrivacyPolicyActivity.class));
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            break;
                    }

                    // Close the navigation drawer
                    mDrawerLayout.closeDrawers();

                    return true;
                });
        setTitle(HA_Get_Place());
    }

    /**
     * Like every setter below, does nothing before Init_Varibs has created Cfg_Data.
     */
    public static void Set_Time_Periods(String Time_Periods) {
        if (Cfg_Data == null)
            return;
        Cfg_Data.Time_Periods = Time_Periods;
    }

    public static void Set_Screen_Mode(String Screen_Mode) {
        if (Cfg_Data == null)
            return;
        Cfg_Data.Screen_Mode = Screen_Mode;
    }

    public static void Set_Shadow_Background(Boolean bool_val) {
        if (Cfg_Data == null)
            return;
        Cfg_Data.Shadow_Background = bool_val;
    }

    /**
     * Before Cfg_Data exists the getters return the same defaults Load_Config_Data uses for a
     * missing key, so early callers see what a fresh install would.
     */
    public static String Get_Time_Periods() {
        if (Cfg_Data == null)
            return "96h";
        else
            return Cfg_Data.Time_Periods;
    }

    public static String Get_Events_Time_Periods() {
        if (Cfg_Data == null)
            return "256h";
        else
            return "256";
    }

    public static String Get_Screen_Mode() {
        if (Cfg_Data == null)
            return "Force Portrait";
        else
            return Cfg_Data.Screen_Mode;
    }

    public static Boolean Get_Shadow_Background() {
        if (Cfg_Data == null)
            return true;
        else
            return Cfg_Data.Shadow_Background;
    }


    ///#############################################################################################################################
    ///#########
    ///#########     PRIVATE FUNCTIONS
    ///#########
    ///#############################################################################################################################

    private void Close_Connections() {
        // Clears the flag and unbinds the service if bound; each login attempt calls it first,
        // from the timer thread and again from UserLoginTask, so a new bind never overlaps an old
        // one.
        Set_Connection_Status(false);

        // If service Allready connected..disconect service.
        if (mBound) {
            Show_Debug("Service", "Desconecting service...");
            My_unbindService(mConnection);
        }

    }

    /**
     * Missing keys take defaults: place "Smart HA", empty URLs and token, "96h", "Force Portrait"
     * and shadow on. An empty URL or token later fails Process_Login_Data and shows the configure
     * message. Orientation is applied at once so the first layout uses it.
     */
    private void Load_Config_Data() {
        // Load User Data
        SharedPreferences load_settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        HA_Set_Place(load_settings.getString("HA_Place", "Smart HA"));
        HA_Set_Server_Name(load_settings.getString("Server_Name", ""));
        HA_Set_Internet_Server(load_settings.getString("Server_URL", ""));
        HA_Set_Local_Server(load_settings.getString("Local_Server_URL", ""));
        HA_Set_Token(load_settings.getString("Server_Token", ""));

        Set_Time_Periods(load_settings.getString("Time_Periods", "96h"));
        Set_Screen_Mode(load_settings.getString("Screen_Mode", "Force Portrait"));
        Set_Shadow_Background(load_settings.getBoolean("Shadow_Background", true));

        Set_Orientation();
    }

    private void Set_Orientation() {
        // The stored mode is upper-cased before matching, so "Force Landscape" and "force
        // landscape" both force landscape; any other text, "Automatic" included, leaves
        // orientation to the system.
        switch (Get_Screen_Mode().toUpperCase()) {
            case "FORCE LANDSCAPE":
                // force landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "FORCE PORTRAIT":
                // force portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "AUTOMATIC":
            default:
                // automatic - let the system choose
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Writes every Cfg_Data field under the keys Load_Config_Data reads, so the two lists must
     * stay in step; apply writes the file in the background. Needs Cfg_Data to be non-null.
     * Orientation is re-applied so a changed Screen_Mode takes effect on return from settings.
     */
    public void Save_Config_Data() {
        // We need an Editor object to make preference changes.
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("HA_Place", Cfg_Data.HA_Place);
        editor.putString("Server_Name", Cfg_Data.Server_Name);
        editor.putString("Local_Server_URL", Cfg_Data.Local_Server_URL);
        editor.putString("Server_URL", Cfg_Data.Server_URL);
        editor.putString("Server_Token", Cfg_Data.Server_Token);
        editor.putString("Time_Periods", Cfg_Data.Time_Periods);
        editor.putString("Screen_Mode", Cfg_Data.Screen_Mode);

        editor.putBoolean("Shadow_Background", Cfg_Data.Shadow_Background);

        // Commit the edits!
        editor.apply();

        Set_Orientation();

    }

    /**
     * Resets the state each new instance starts from; the static fields outlive an activity, so
     * without this a new activity would start with the previous instance's settings, database and
     * flags.
     */
    protected void Init_Varibs() {

        Cfg_Data = new Config_Data();

        // With -1, the first My_Toast is dropped only when uptime in whole seconds is still 0.
        Toast_interval = -1;
        mBound = false;
        Entities_DbMan = null;
        Main_Loop_Timer = null;
        snackbar_error = null;

        Set_Connection_Status(false);
    }

    protected boolean Process_Login_Data(String url, String token) {
        if (token.length() == 0) {
            Show_Debug("Config", "Empty token value");
            return false;
        }

        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            Show_Debug("Config", "Invalid URL format: [" + url + "]");
            return false;
        }

        return true;
    }

    /**
     * Get IP address from first non-localhost interface
     *
     * @param useIPv4 true=return ipv4, false=return ipv6
     * @return address or empty string */
    public static String getIPAddress(boolean useIPv4) {
        // Walks interfaces and addresses in the order the system lists them and returns the first
        // non-loopback match. Address text containing ':' counts as IPv6; for IPv6 the zone after
        // '%' is cut and the rest upper-cased, so fe80::1%wlan0 gives FE80::1. Any exception
        // yields the empty string.
        try {
            List<NetworkInterface> interfaces;
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs;
                addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                // drop ip6 serial suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "";
    }

    public static String HA_Get_Server() {
        String LocalIP = getIPAddress(true);
        String Server = HA_Get_Local_Server();

        int Pos = Server.lastIndexOf('.');
        if (Pos > 0) {
            String LocalServ = Server.substring(0, Pos);
            Pos = LocalIP.lastIndexOf('.');
            if (Pos > 0) {
                LocalIP = LocalIP.substring(0, Pos);
                if (LocalServ.contains(LocalIP)) {
                    return HA_Get_Local_Server();
                }
            }
        }
        return HA_Get_Internet_Server();
    }

    public static String HA_Get_Place() {
        if (Cfg_Data == null)
            return "";
        else if (Cfg_Data.HA_Place.length() == 0)
            return "";
        else
            return Cfg_Data.HA_Place;
    }

    /**
     * An empty stored URL comes back empty, which HA_Get_Server treats as no local server.
     */
    public static String HA_Get_Local_Server() {
        if (Cfg_Data == null)
            return "";
        else if (Cfg_Data.Local_Server_URL.length() == 0)
            return "";
        else {
            if (Uri.parse(Cfg_Data.Local_Server_URL).getPort() == -1) {
                return With_Default_Port(Cfg_Data.Local_Server_URL);
            }
            return Cfg_Data.Local_Server_URL;
        }
    }

    /**
     * An empty internet URL stays empty; when the local one is not chosen either,
     * Process_Login_Data rejects the empty address and the user is asked to configure a server.
     */
    public static String HA_Get_Internet_Server() {
        if (Cfg_Data == null)
            return "";
        else if (Cfg_Data.Server_URL.length() == 0)
            return "";
        else {
            if (Uri.parse(Cfg_Data.Server_URL).getPort() == -1) {
                return With_Default_Port(Cfg_Data.Server_URL);
            }
            return Cfg_Data.Server_URL;
        }
    }

    // A URL without a port gets its scheme's default one after the host, in the returned copy
    // only: the saved address stays as it was typed.
    private static String With_Default_Port(String url) {
        Uri uri = Uri.parse(url);
        String port = "http".equals(uri.getScheme()) ? ":80" : ":443";
        return uri.buildUpon().encodedAuthority(uri.getEncodedAuthority() + port).build().toString();
    }

    public static String HA_Get_Server_Name() {
        if (Cfg_Data == null)
            return "";
        else
            return Cfg_Data.Server_Name;
    }

    public static String HA_Get_Token() {
        if (Cfg_Data == null)
            return "";
        else
            return Cfg_Data.Server_Token;
    }

    public static void HA_Set_Server_Name(String Server_Name) {
        if (Cfg_Data == null)
            return;
        else
            Cfg_Data.Server_Name = Server_Name;
    }

    public static void HA_Set_Place(String HA_Place) {
        if (Cfg_Data == null)
            return;
        else
            Cfg_Data.HA_Place = HA_Place;
    }

    public static void HA_Set_Internet_Server(String Server_URL) {
        if (Cfg_Data == null)
            return;
        else
            Cfg_Data.Server_URL = Server_URL;
    }

    public static void HA_Set_Local_Server(String Server_URL) {
        if (Cfg_Data == null)
            return;
        else
            Cfg_Data.Local_Server_URL = Server_URL;
    }

    public static void HA_Set_Token(String Server_Token) {
        if (Cfg_Data == null)
            return;
        else
            Cfg_Data.Server_Token = Server_Token;
    }

    /**
     * With no bound service or no tabs yet, a full login is scheduled at once instead, and its
     * first result builds the tabs. Otherwise a stopped socket is restarted after
     * Get_Timer_Delay_Period (5 s) on a Handler for the calling thread's looper, so the caller
     * must be a looper thread such as the main thread. A running socket is left alone.
     */
    public void Reconnect_Websocket() {
        if (mService == null || (Objects.requireNonNull(Main_viewPager.getAdapter()).getCount() == 0)) {
            Set_Loop_Timer(0);
            return;
        }

        Show_Debug("Service", "Reconnect WebSocket.");
        // Host and port are read when the call is made, so a server changed during the 5 s wait is
        // not picked up.
        String Host_IP = Uri.parse(HA_Get_Server()).getHost();
        int Host_Port = Uri.parse(HA_Get_Server()).getPort();

        if (!mService.isWebSocketRunning()) {
            Handler H_Socket = new Handler();

            if (HA_Get_Server().contains("https")) {
                H_Socket.postDelayed(() -> {
                    mService.startWebSocket("wss://" + Host_IP + ":" + Host_Port + "/api/websocket", HA_Get_Token());
                }, Get_Timer_Delay_Period());
            } else {
                H_Socket.postDelayed(() -> {
                    mService.startWebSocket("ws://" + Host_IP + ":" + Host_Port + "/api/websocket", HA_Get_Token());
                }, Get_Timer_Delay_Period());
            }

        }
    }

    /**
     * Touches a view, so it must run on the main thread; UserLoginTask reaches it through
     * runOnUiThread from its background thread.
     */
    public void Show_Connecting(boolean show) {
        if (show)
            PBar_Loading.setVisibility(View.VISIBLE);
        else
            PBar_Loading.setVisibility(View.GONE);
    }

    /**
     * Written from the timer thread, the login task's background thread and the main thread.
     */
    public void Set_Connection_Status(boolean status) {
        Connection_Status = status;
    }

    public static boolean Get_Connection_Status() {
        return Connection_Status;
    }

    /**
     * The log tag is built from the time, using Calendar.HOUR so 14:05 shows as 2:5, and the
     * current thread, so the timer, login and main threads can be told apart in one sequence.
     */
    public static void Show_Debug(String Tag, String text) {
        Log.i(Calendar.getInstance().get(Calendar.HOUR) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND) + " - " + Thread.currentThread() + "- - " + Tag, " ---- " + text);
    }

    /**
     * Sets up the read-only daily bar chart used by Get_Api_Historic: one x label per bar, taken
     * by index from Ax_Labels through IndexAxisValueFormatter with granularity 1, so bar 0 is
     * labelled Ax_Labels[0]. The left axis is off; Build_Bar_Paint binds bars to the right axis,
     * which here draws only its line.
     */
    private static void Build_Bar_Defaults(BarChart chart, ArrayList<String> Ax_Labels) {

        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setAutoScaleMinMaxEnabled(true);

        chart.setTouchEnabled(false);

        chart.setNoDataText("");
        chart.setBackgroundColor(Color.TRANSPARENT);

        int offset = 5;
        chart.setExtraBottomOffset(offset);
        chart.setExtraTopOffset(offset);
        chart.setExtraRightOffset(offset);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setLabelCount(Ax_Labels.size(), false);
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(false);
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(Ax_Labels));
        xAxis.setGridColor(Color.DKGRAY);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.BLACK);

        xAxis.setMultiLineLabel(true);
        xAxis.setEnabled(true);


        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(true);
        rightAxis.setDrawLabels(false);
    }

    /**
     * Sets up the events timeline from Get_Detail_Events_Api_Historic: every axis hidden and no
     * extra offsets, but touch and horizontal zoom on so the stacked segments can be stretched
     * out.
     */
    private static void Build_Stacked_Bar_Defaults(BarChart chart) {

        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setAutoScaleMinMaxEnabled(true);

        chart.setTouchEnabled(true);
        chart.setScaleXEnabled(true);

        chart.setNoDataText("");
        chart.setBackgroundColor(Color.TRANSPARENT);

        float offset = 0;
        chart.setExtraBottomOffset(offset);
        chart.setExtraTopOffset(offset);
        chart.setExtraRightOffset(offset);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setCenterAxisLabels(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        xAxis.setGridColor(Color.DKGRAY);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisLineColor(Color.BLACK);

        xAxis.setMultiLineLabel(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Legend switches between two uses: false for the small card chart in Get_Api_Historic, which
     * ignores touch and shows no labels or grid; true for the detail chart, which allows
     * horizontal zoom and tap highlights and draws time labels and grid lines. Y zoom and
     * double-tap zoom stay off in both.
     */
    private static void Build_Chart_Defaults(LineChart chart, boolean Legend) {// ### CHART HEADER
        chart.setNoDataText("");

        chart.setDescription(null);
        chart.getLegend().setEnabled(false);

        chart.setAutoScaleMinMaxEnabled(true);

        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(false);
        chart.setScaleYEnabled(false);
        if (Legend) {
            chart.setScaleXEnabled(true);
            chart.setTouchEnabled(true);
        } else {
            chart.setScaleXEnabled(false);
            chart.setTouchEnabled(false);
        }

        float offset = 15;
        chart.setExtraBottomOffset(offset);
        offset = 5;
        chart.setExtraTopOffset(offset);
        chart.setExtraRightOffset(offset);
        chart.setExtraLeftOffset(offset);

        chart.setHighlightPerDragEnabled(false);
        if (Legend)
            chart.setHighlightPerTapEnabled(true);
        else
            chart.setHighlightPerTapEnabled(false);

        chart.setBackgroundColor(Color.TRANSPARENT);

        // ### X AXIS
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.BLACK);

        xAxis.setMultiLineLabel(true);
        xAxis.setEnabled(true);
        if (Legend) {
            // X values are read as epoch milliseconds and shown as local day/month and time on two
            // lines, such as 05/03 and 14:07 for 5 March at 14:07.
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    Date Stamp = new Date((long) value);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM\nHH:mm", Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    return dateFormat.format(Stamp);
                }
            });
            xAxis.setDrawGridLines(true);
            xAxis.setDrawLabels(true);
        } else {
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(false);
        }
        // ### Y AXIS LEFT
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);
        // ### Y AXIS RIGHT
        YAxis rightAxis = chart.getAxisRight();

        if (Legend) {
            rightAxis.setDrawGridLines(true);
            rightAxis.setDrawLabels(true);
        } else {
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
        }
        rightAxis.setDrawAxisLine(true);
        rightAxis.setAxisLineColor(Color.BLACK);

    }

    /**
     * A chart that already has data keeps its first dataset and styling and only gets the new
     * values plus both change notices; only a chart without data gets a new styled dataset. A
     * chart reused for another entity therefore keeps the look set on its first paint.
     */
    private static void Build_Chart_Paint(Context AContext, LineChart chart, ArrayList<Entry> values) {
        LineDataSet dataSet;

        if ((chart.getData() != null) && (chart.getData().getDataSetCount() > 0)) {
            dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            dataSet.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            dataSet = new LineDataSet(values, "");
            dataSet.setDrawIcons(false);
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSet.setHighlightEnabled(false);
            dataSet.disableDashedLine();

            dataSet.setColor(Color.DKGRAY);

            dataSet.setLineWidth(1f);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawValues(false);
            dataSet.setValueTextSize(12f);
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);

            // Fills under the line with card_blue_background on API 18 and up, plain dark gray
            // below that.
            if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(Objects.requireNonNull(AContext), R.drawable.card_blue_background);
                dataSet.setFillDrawable(drawable);
            } else {
                dataSet.setFillColor(Color.DKGRAY);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);
        }
    }

    /**
     * Same reuse rule as Build_Chart_Paint; the 500 ms rise-in animation plays only when the
     * dataset is first created. Values are drawn above the bars in black at size 12.
     */
    private static void Build_Bar_Paint(Context AContext, BarChart chart, ArrayList<BarEntry> values) {
        BarDataSet dataSet;

        if ((chart.getData() != null) && (chart.getData().getDataSetCount() > 0)) {
            dataSet = (BarDataSet) chart.getData().getDataSetByIndex(0);
            dataSet.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            dataSet = new BarDataSet(values, "");
            dataSet.setDrawIcons(false);
            dataSet.setHighlightEnabled(false);
            dataSet.setColor(ContextCompat.getColor(AContext, R.color.LBLUE));
            dataSet.setDrawValues(true);
            dataSet.setValueTextSize(12f);
            dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            dataSet.setValueTextColor(Color.BLACK);

            BarData barData = new BarData(dataSet);
            chart.setData(barData);

            chart.animateY(500);
        }
    }

    /**
     * Bar values and per-segment colors come from the Event_List, on which the caller runs
     * Set_Colors first. On a chart that already has data only the values are replaced, and the
     * colors from its first paint stay.
     */
    private static void Build_Stacked_Bar_Paint(BarChart chart, CommonUtil.Event_List events) {
        BarDataSet dataSet;

        ArrayList<BarEntry> values = events.Build_Values();
        if ((chart.getData() != null) && (chart.getData().getDataSetCount() > 0)) {
            dataSet = (BarDataSet) chart.getData().getDataSetByIndex(0);
            dataSet.setValues(values);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            dataSet = new BarDataSet(values, "");
            dataSet.setDrawIcons(false);
            dataSet.setHighlightEnabled(false);
            dataSet.setDrawValues(true);
            dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            dataSet.setColors(events.Get_Colors());
            List<IBarDataSet> lsDataSet = new ArrayList<>();
            lsDataSet.add(dataSet);

            BarData barData = new BarData(lsDataSet);
            barData.setDrawValues(false);

            chart.setData(barData);
            chart.setFitBars(true);
            chart.invalidate();
        }

    }

    /**
     * Fetches the entity's history from the start CommonUtil.Get_Start_From_Now gives for
     * DayPeriod ("24" when null) up to the time it gives for "0", and draws it in the card: as
     * daily bars when Detail is "24", otherwise as a line. The progress bar shows until the reply;
     * both charts are hidden on failure, an empty reply or fewer than two points.
     */
    public static void Get_Api_Historic(Context AContext, ProgressBar mProgressBar, CardView mCardHisto, String Entity_ID, String DayPeriod, String Detail) {
        mProgressBar.setVisibility(View.VISIBLE);

        if (DayPeriod == null)
            DayPeriod = "24";

        BarChart Bar_CS = mCardHisto.findViewById(R.id.BarChart_ID);
        LineChart Chart_CS = mCardHisto.findViewById(R.id.Chart_ID);

        String FilterDate = CommonUtil.Get_Start_From_Now(DayPeriod);
        String ToDate = CommonUtil.Get_Start_From_Now("0");

        // The reply is a list of lists; only the first inner list is used.
        Call<ArrayList<ArrayList<Entity>>> HQuery = ServiceProvider.getApiService(HA_Get_Server())
                .getHistory("Bearer " + HA_Get_Token(), FilterDate, Entity_ID, ToDate, "");

        HQuery.enqueue(new Callback<ArrayList<ArrayList<Entity>>>() {
            @Override
            public void onResponse(@NonNull Call<ArrayList<ArrayList<Entity>>> call, @NonNull Response<ArrayList<ArrayList<Entity>>> response) {

                mProgressBar.setVisibility(View.GONE);

                ArrayList<ArrayList<Entity>> HHistory = response.body();

                if (HHistory != null) {
                    if (HHistory.size() > 0) {
                        ArrayList<Entity> Entities = HHistory.get(0);
                        ArrayList<Entry> values = new ArrayList<>();
                        ArrayList<BarEntry> bar_values = new ArrayList<>();
                        ArrayList<String> Ax_Labels = new ArrayList<>();

                        // At least two points are needed; a single point hides both charts.
                        if (Entities.size() > 1) {

                            // idx counts only kept points, so bar positions stay 0, 1, 2 and match
                            // the label list even when points are skipped.
                            int idx = 0;
                            for (int value_idx = 0; value_idx < Entities.size(); value_idx++) {
                                Date dt;
                                if (Valid_State(Entities.get(value_idx).state)) {

                                    float val = CommonUtil.Get_Float(Entities.get(value_idx).state);

                                    // Daily mode keeps only the last valid reading of each day: a
                                    // point is skipped when the next point, valid or not, has the
                                    // same day of month. Example: 1 Mar 08:00 = 10, 1 Mar 20:00 =
                                    // 12, 2 Mar 09:00 = 15 gives bars 12 labelled 1/3 and 15
                                    // labelled 2/3.
                                    if (Detail != null && Detail.equals("24")) {
                                        dt = new Date(CommonUtil.Get_TimeStampt(Entities.get(value_idx).lastChanged));
                                        if ((value_idx + 1) < Entities.size()) {
                                            Date dt_nxt = new Date(CommonUtil.Get_TimeStampt(Entities.get(value_idx + 1).lastChanged));
                                            if (dt_nxt.getDate() == dt.getDate()) {
                                                // Skip this ones, they belong to same day.
                                                continue;
                                            }
                                        }
                                    }

                                    dt = new Date(CommonUtil.Get_TimeStampt(Entities.get(value_idx).lastChanged));
                                    // Label is day/month; getMonth is zero-based, hence the +1.
                                    Ax_Labels.add(String.valueOf(dt.getDate()) + "/" + String.valueOf(dt.getMonth() + 1));

                                    bar_values.add(new BarEntry(idx, val));
                                    values.add(new Entry(CommonUtil.Get_TimeStampt(Entities.get(value_idx).lastChanged), val));
                                    idx++;
                                }
                            }
                            // Both value lists were built, but only the one for the chosen chart
                            // is drawn and the other chart is hidden.
                            if (Detail != null && Detail.equals("24")) {
                                Build_Bar_Defaults(Bar_CS, Ax_Labels);
                                Build_Bar_Paint(AContext, Bar_CS, bar_values);
                                Chart_CS.setVisibility(View.GONE);
                                Bar_CS.setVisibility(View.VISIBLE);

                            } else {
                                Build_Chart_Defaults(Chart_CS, false);
                                Build_Chart_Paint(AContext, Chart_CS, values);

                                Chart_CS.setVisibility(View.VISIBLE);
                                Bar_CS.setVisibility(View.GONE);
                            }
                        } else {
                            Bar_CS.setVisibility(View.GONE);
                            Chart_CS.setVisibility(View.GONE);

                        }
                    } else {
                        Bar_CS.setVisibility(View.GONE);
                        Chart_CS.setVisibility(View.GONE);
                    }
                } else {
                    Bar_CS.setVisibility(View.GONE);
                    Chart_CS.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ArrayList<ArrayList<Entity>>> call, @NonNull Throwable t) {

                Bar_CS.setVisibility(View.GONE);
                Chart_CS.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);

                Show_Debug("Get_Api_Services", "Error [" + t.getLocalizedMessage() + "] ");

            }
        });
    }

    /**
     * Full-size version for the detail view: mProgressBar may be null, the line chart is made
     * visible before the request, every valid point is drawn with no daily grouping, and the chart
     * is interactive. On failure or fewer than two points the chart keeps what it showed before.
     */
    public static void Get_Detail_Api_Historic(Context AContext, ProgressBar mProgressBar, CardView mCardHisto, String Entity_ID, String DayPeriod) {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);

        LineChart Chart_CS = mCardHisto.findViewById(R.id.Chart_ID);
        BarChart Bar_CS = mCardHisto.findViewById(R.id.BarChart_ID);

        Bar_CS.setVisibility(View.GONE);
        Chart_CS.setVisibility(View.VISIBLE);

        String FilterDate = CommonUtil.Get_Start_From_Now(DayPeriod);
        String ToDate = CommonUtil.Get_Start_From_Now("0");

        Call<ArrayList<ArrayList<Entity>>> HQuery = ServiceProvider.getApiService(HA_Get_Server())
                .getHistory("Bearer " + HA_Get_Token(), FilterDate, Entity_ID, ToDate, "");

        HQuery.enqueue(new Callback<ArrayList<ArrayList<Entity>>>() {
            @Override
            public void onResponse(@NonNull Call<ArrayList<ArrayList<Entity>>> call, @NonNull Response<ArrayList<ArrayList<Entity>>> response) {
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);

                ArrayList<ArrayList<Entity>> HHistory = response.body();

                if (HHistory != null) {
                    if (HHistory.size() > 0) {
                        ArrayList<Entity> Entities = HHistory.get(0);
                        ArrayList<Entry> values = new ArrayList<>();

                        if (Entities.size() > 1) {
                            for (int value_idx = 0; value_idx < Entities.size(); value_idx++) {
                                if (Valid_State(Entities.get(value_idx).state)) {
                                    float val = CommonUtil.Get_Float(Entities.get(value_idx).state);

                                    values.add(new Entry(CommonUtil.Get_TimeStampt(Entities.get(value_idx).lastChanged), val));
                                }
                            }
                            Build_Chart_Defaults(Chart_CS, true);
                            Build_Chart_Paint(AContext, Chart_CS, values);

                            Chart_CS.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ArrayList<ArrayList<Entity>>> call, @NonNull Throwable t) {
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);

                Show_Debug("Get_Api_Services", "Error [" + t.getLocalizedMessage() + "] ");

            }
        });
    }


    /**
     * Case-insensitive: "unknown", "Unavailable" and null are rejected, so those points are
     * neither drawn nor listed as events; any other text, empty included, passes.
     */
    private static Boolean Valid_State(String state) {
        if (state == null)
            return false;

        return !state.toUpperCase().equals("UNKNOWN") && !state.toUpperCase().equals("UNAVAILABLE");

    }

    /**
     * Builds a timeline of state periods: each entry lasts from its lastChanged to the next
     * entry's, and the last one until CommonUtil.NowTS(). Example: on at 10:00, off at 10:30, on
     * at 11:00, with now 11:20, gives on 10:00 to 10:30, off 10:30 to 11:00 and on 11:00 to 11:20.
     * Invalid states are left out but still end the period before them.
     */
    public static void Get_Detail_Events_Api_Historic(Context AContext, ProgressBar mProgressBar, CardView mCardHisto, CardView mEventsHisto, String Entity_ID, String DayPeriod, Activity mAct) {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);

        BarChart Bar_CS = mCardHisto.findViewById(R.id.BarChart_ID);
        LineChart Chart_CS = mCardHisto.findViewById(R.id.Chart_ID);

        Bar_CS.setVisibility(View.VISIBLE);
        Chart_CS.setVisibility(View.GONE);

        String FilterDate = CommonUtil.Get_Start_From_Now(DayPeriod);
        String ToDate = CommonUtil.Get_Start_From_Now("0");

        Call<ArrayList<ArrayList<Entity>>> HQuery = ServiceProvider.getApiService(HA_Get_Server())
                .getHistory("Bearer " + HA_Get_Token(), FilterDate, Entity_ID, ToDate, "");

        HQuery.enqueue(new Callback<ArrayList<ArrayList<Entity>>>() {
            @Override
            public void onResponse(@NonNull Call<ArrayList<ArrayList<Entity>>> call, @NonNull Response<ArrayList<ArrayList<Entity>>> response) {
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);

                ArrayList<ArrayList<Entity>> HHistory = response.body();

                if (HHistory != null) {
                    if (HHistory.size() > 0) {
                        ArrayList<Entity> Entities = HHistory.get(0);
                        CommonUtil.Event_List Events = new CommonUtil.Event_List();

                        if (Entities.size() > 1) {
                            for (int value_idx = 0; value_idx < Entities.size(); value_idx++) {
                                String Tittle = Entities.get(value_idx).state;
                                long TS_Ini = CommonUtil.Get_TimeStampt(Entities.get(value_idx).lastChanged);
                                long TS_End;

                                if ((value_idx + 1) < Entities.size())
                                    TS_End = CommonUtil.Get_TimeStampt(Entities.get(value_idx + 1).lastChanged);
                                else
                                    TS_End = CommonUtil.NowTS();

                                // An empty state is shown with a single-space tag.
                                String State_TAG = " ";
                                if (Entities.get(value_idx).state != null) {
                                    if (Entities.get(value_idx).state.length() > 0)
                                        State_TAG = Entities.get(value_idx).state;
                                }

                                if (Valid_State(Tittle)) {
                                    Events.Add_Event(TS_Ini, TS_End, Tittle, State_TAG, -1);
                                }
                            }
                            // Colors are assigned before painting, since Build_Stacked_Bar_Paint
                            // reads them when it first creates the dataset.
                            Events.Set_Colors();
                            Build_Stacked_Bar_Defaults(Bar_CS);
                            Build_Stacked_Bar_Paint(Bar_CS, Events);

                            Bar_CS.setVisibility(View.VISIBLE);

                            // The list card gets the same events as the timeline, through their
                            // dates and values.
                            Show_Events(mEventsHisto, Events.Get_Dates(), Events.Get_Values(), mAct);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ArrayList<ArrayList<Entity>>> call, @NonNull Throwable t) {
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);

                Show_Debug("Get_Api_Services", "Error [" + t.getLocalizedMessage() + "] ");

            }
        });
    }

    /**
     * A new adapter over the given lists replaces any previous one on each call; the lists are
     * handed over, not copied, and must hold one date per value.
     */
    private static void Show_Events(CardView CVEvents, ArrayList<Long> Dates_Values, ArrayList<String> Values, Activity mAct) {
        CVEvents.setVisibility(View.VISIBLE);

        RelativeLayout RL = CVEvents.findViewById(R.id.ECV_Rel_ID);

        TextView ETittle = RL.findViewById(R.id.ETitle_ID);
        // Underlines the title by adding the flag to the paint's existing flags.
        ETittle.setPaintFlags(ETittle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Events_Adapter adapter = new Events_Adapter(Dates_Values, Values);
        RecyclerView MyRViewSER = RL.findViewById(R.id.Events_ID);

        MyRViewSER.setLayoutManager(new LinearLayoutManager(mAct));
        MyRViewSER.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        MyRViewSER.requestLayout();

        Set_CardView_Commom_Params(CVEvents);

    }

    /**
     * The card must sit in a RelativeLayout, since its layout params are cast to
     * RelativeLayout.LayoutParams. Margins, padding and radius are raw pixel values, so they look
     * smaller on denser screens.
     */
    public static void Set_CardView_Commom_Params(CardView CVHisto) {
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) CVHisto.getLayoutParams();

        relativeParams.leftMargin = 6;
        relativeParams.rightMargin = 6;

        relativeParams.topMargin = 15;

        CVHisto.setLayoutParams(relativeParams);
        CVHisto.setPadding(25, 25, 25, 25);
        CVHisto.setRadius(10);
        CVHisto.setMaxCardElevation(6);

        CVHisto.setBackgroundResource(R.drawable.card_clear_background);
    }

    /**
     * Lists events newest first: position p shows index size - p - 1 of both lists, which are
     * shared with the caller and must be the same length. A date box with day, month and weekday
     * appears on the first row and on each row whose day differs from the row above.
     */
    public static class Events_Adapter extends RecyclerView.Adapter<Events_Adapter.MyViewHolder> {
        ArrayList<Long> Dates_Values;
        ArrayList<String> Values;

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * A null list is skipped; after adding, the adapter must be notified before the list shows
         * the new row.
         */
        public void Add_Event(Long Date, String Value) {
            if (Dates_Values != null)
                Dates_Values.add(Date);

            if (Values != null)
                Values.add(Value);
        }

        private Events_Adapter(ArrayList<Long> Dates_Values, ArrayList<String> Values) {

            this.Dates_Values = Dates_Values;
            this.Values = Values;
        }


        @NonNull
        @Override
        public Events_Adapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CardView CV_Card = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.events_list, parent, false);
            return new Events_Adapter.MyViewHolder(CV_Card);
        }

        @Override
        public void onBindViewHolder(@NonNull Events_Adapter.MyViewHolder MyViewHolder, int position) {
            TextView Date = MyViewHolder.lView.findViewById(R.id.Date_ID);
            TextView Value = MyViewHolder.lView.findViewById(R.id.Value_ID);
            // This controls Posible empty positions at start list
            try {
                // A position beyond the values returns early and leaves that row as it was last
                // bound.
                if (position >= Values.size()) {
                    return;
                }
                // Example with events at 1 Mar 09:00, 1 Mar 18:00 and 2 Mar 07:00: row 0 shows 2
                // Mar with its date box; row 1 shows 1 Mar 18:00 and its box, since 2 Mar above is
                // a later day; row 2 shows 1 Mar 09:00 with the box hidden, as 1 Mar 18:00 above
                // is the same day.
                Date dt = new Date(Dates_Values.get(Values.size() - position - 1));

                Date dt_next = dt;
                if (position > 0)
                    dt_next = new Date(Dates_Values.get(Values.size() - position));

                // yyyyMMdd text sorts like the dates, so the comparison holds when the row above
                // falls on the same day or earlier; both branches set the box visibility because
                // holders are recycled.
                if ((DateFormat.format("yyyyMMdd", dt_next).toString().compareTo(DateFormat.format("yyyyMMdd", dt).toString()) <= 0) && (position != 0))
                    MyViewHolder.lView.findViewById(R.id.DayBox_ID).setVisibility(View.GONE);
                else {
                    ((TextView) MyViewHolder.lView.findViewById(R.id.Fecha_ID)).setText(DateFormat.format("dd", dt));
                    ((TextView) MyViewHolder.lView.findViewById(R.id.Month_ID)).setText(DateFormat.format("MMM", dt));
                    String DOT = "( " + CommonUtil.UpperCapital((String) DateFormat.format("EEEE", dt)) + " )";
                    ((TextView) MyViewHolder.lView.findViewById(R.id.DoW_ID)).setText(DOT);
                    MyViewHolder.lView.findViewById(R.id.DayBox_ID).setVisibility(View.VISIBLE);
                }

                // Time of day uses a SimpleDateFormat with the default locale; the value column
                // shows the event's state text.
                Date.setText(new SimpleDateFormat("HH:mm:ss").format(dt));
                Value.setText(Values.get(Values.size() - position - 1));
            } catch (Exception e) {
                // Any error while binding is only logged and can leave the row partly bound.
                Show_Debug("Exception", e.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            // Row count follows Values; Dates_Values must have at least as many entries.
            return Values.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private CardView lView;

            private MyViewHolder(CardView lView) {
                super(lView);
                this.lView = lView;
                // Rows are stretched to the list's width, replacing the inflated layout params.
                this.lView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            }
        }
    }

    public static void Get_Api_States(String Entity_ID) {

        Call<Entity> StatesQuery = ServiceProvider.getApiService(HA_Get_Server())
                .getState("Bearer " + HA_Get_Token(), Entity_ID);

        StatesQuery.enqueue(new Callback<Entity>() {
            @Override
            public void onResponse(@NonNull Call<Entity> call, @NonNull Response<Entity> response) {
            }

            @Override
            public void onFailure(@NonNull Call<Entity> call, @NonNull Throwable t) {
                Show_Debug("Get_Api_Services", "Error [" + t.getLocalizedMessage() + "] ");
            }
        });
    }

    /**
     * Checks the server with a states request off the main thread and, on success, refills the
     * database and binds DataSyncService. mToken must already carry the "Bearer " prefix, which
     * Set_Loop_Timer adds. Must be started on the main thread, as AsyncTask requires.
     */
    private class UserLoginTask extends AsyncTask<Void, String, Boolean> {
        private final String mUri;
        private final String mToken;

        UserLoginTask(String uri, String token) {
            mUri = uri;
            mToken = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On success the progress bar stays visible past onPostExecute and is hidden only by
            // the first websocket result; failure paths hide it themselves.
            Show_Connecting(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // Unbinds any earlier service before checking the server, so onPostExecute never
                // binds over a live connection.
                MainActivity.this.Close_Connections();

                retrofit2.Response<String> responseSTATES = ServiceProvider.getRawApiService(mUri)
                        .rawStates(mToken)
                        .execute();

                // Any status other than 200 fails the login: 401 and 404 get their own messages,
                // others show the HTTP reason text. Every failure snackbar offers RETRY, which
                // reschedules the login after 100 ms.
                if (responseSTATES.code() != 200) {

                    Set_Connection_Status(false);
                    MainActivity.this.runOnUiThread(() -> Show_Connecting(false));

                    if (responseSTATES.code() == 401) {
                        Show_Debug("Connection", "Bad_Connection: Invalid Password");
                        My_Toast_Error("Invalid Password", SNACK_RETRY);
                    } else if (responseSTATES.code() == 404) {
                        Show_Debug("Connection", "Bad_Connection: Invalid HA_Server");
                        My_Toast_Error("Invalid HA_Server", SNACK_RETRY);
                    } else {
                        Show_Debug("Connection", "Bad_Connection: " + responseSTATES.code() + " - " + responseSTATES.message());

                        My_Toast_Error(responseSTATES.message(), SNACK_RETRY);
                    }
                    return false;
                }

                // The anonymous TypeToken subclass keeps the generic ArrayList<Entity> type, which
                // erasure would otherwise lose, so the raw JSON is parsed as a list of Entity.
                Type Entities_Type = new TypeToken<ArrayList<Entity>>() {
                }.getType();
                ArrayList<Entity> Entities_States = CommonUtil.inflate(responseSTATES.body(), Entities_Type);

                // The database is cleared before it is refilled, so entities gone from the server
                // do not linger.
                Entities_DbMan = DatabaseManager.getInstance(MainActivity.this);
                Entities_DbMan.clear();

                // Refresh DataBase with new Data.
                Entities_DbMan.updateTables(Entities_States);

            } catch (Exception e) {
                // Network and parsing errors end here; the exception's message becomes the
                // snackbar text.
                Set_Connection_Status(false);
                Show_Debug("Connection", "Exception: " + e.getLocalizedMessage());
                My_Toast_Error(e.getLocalizedMessage(), SNACK_RETRY);
                return false;
            }

            // Only a fully processed reply sets the flag that onPostExecute checks.
            Set_Connection_Status(true);
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Reads the shared flag rather than success. BIND_AUTO_CREATE creates the service if
            // needed, and onServiceConnected then subscribes and starts the websocket.
            if (Get_Connection_Status()) {
                Intent iService = new Intent(MainActivity.this, DataSyncService.class);
                My_bindService(iService, mConnection);
            }
        }

        @Override
        protected void onCancelled() {
            Show_Debug("Connection", "Cancelled");
        }
    }

    /**
     * Unbinding first keeps one binding per connection object; mBound becomes true again only when
     * onServiceConnected runs.
     */
    private void My_bindService(Intent Conn_Intent, ServiceConnection cnt) {
        // Unbind first if already bound
        if (mBound)
            My_unbindService(cnt);

        bindService(Conn_Intent, cnt, Context.BIND_AUTO_CREATE);
    }

    /**
     * Skipped when not bound, since unbindService throws IllegalArgumentException for a connection
     * that is not registered.
     */
    private void My_unbindService(ServiceConnection cnt) {
        if (!mBound)
            return;

        unbindService(cnt);
        mBound = false;
    }

    /**
     * Red style with no action.
     */
    private void My_Toast_Error(String text) {
        My_Toast_Error(text, SNACK_ERROR);
    }

    /**
     * 90000 ms, so the snackbar stays 90 seconds unless dismissed or replaced by a later one.
     */
    private void My_Toast_Error(String text, int AError) {
        My_Toast_Error(text, AError, 90000);
    }

    /**
     * Can be called from any thread, since the snackbar is built and shown on the main thread;
     * Snackbar takes a positive duration as milliseconds. The newest snackbar replaces
     * snackbar_error, so only it can be dismissed from the drawer.
     */
    private void My_Toast_Error(String text, int AError, int AIMS) {
        runOnUiThread(() -> {

            snackbar_error = Snackbar.make(findViewById(R.id.coordinator_layout), text, AIMS);
            switch (AError) {
                case SNACK_RETRY:
                    snackbar_error.setActionTextColor(Color.BLACK);
                    snackbar_error.setBackgroundTint(Color.RED);
                    // RETRY reschedules the login after 100 ms through the same timer path as
                    // startup.
                    snackbar_error.setAction("RETRY", v -> Set_Loop_Timer(100));
                    break;
                case SNACK_ERROR:
                    snackbar_error.setActionTextColor(Color.BLACK);
                    snackbar_error.setBackgroundTint(Color.RED);
                    break;
                default:
                    snackbar_error.setActionTextColor(Color.WHITE);
                    snackbar_error.setBackgroundTint(Color.DKGRAY);
                    break;
            }
            TextView textView = snackbar_error.getView().findViewById(R.id.snackbar_text);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            snackbar_error.show();
        });
    }

    /**
     * Throttled by whole seconds of uptime: a call is dropped when it comes no more than one
     * second after the previous call, and a dropped call still moves the mark. Example: after a
     * call at second 100, calls at 101 and 102 are both dropped, and the next toast shows only at
     * 104 or later.
     */
    public void My_Toast(String text) {
        if (SystemClock.uptimeMillis() / 1000 <= Toast_interval + 1) {
            Toast_interval = SystemClock.uptimeMillis() / 1000;
            return;
        }
        Toast_interval = SystemClock.uptimeMillis() / 1000;

        runOnUiThread(() -> {
            final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            TextView tv = toast.getView().findViewById(android.R.id.message);
            if (tv != null) {
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.BLACK);
            }
            toast.show();
        });
    }

    /**
     * Schedules one login after DelayMS on a new Timer thread; the previous timer is cancelled
     * first, so repeated calls such as several RETRY taps leave only the latest pending.
     */
    private void Set_Loop_Timer(int DelayMS) {
        Show_Debug("Application", "Enable Main_Loop_Timer");

        if (Main_Loop_Timer != null)
            Main_Loop_Timer.cancel();

        Main_Loop_Timer = new Timer();

        Main_Loop_Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Show_Debug("Timer", "OnSchedule called");

                // Closing first clears the connection flag, so the branch below normally runs; the
                // check and the task start move to the main thread, where AsyncTask must be
                // started.
                Close_Connections();
                if (!Get_Connection_Status()) {

                    MainActivity.this.runOnUiThread(() -> {
                        // An empty or scheme-less server, or an empty token, shows the configure
                        // message without contacting anything.
                        if (Process_Login_Data(HA_Get_Server(), HA_Get_Token())) {
                            new UserLoginTask(HA_Get_Server(), "Bearer " + HA_Get_Token()).execute((Void) null);
                        } else
                            My_Toast_Error("Invalid HA_Server. Please configure it.");
                    });
                } else
                    Show_Debug("Timer", "Connections not closed.. waiting.. ");
            }
        }, DelayMS);
    }

    /**
     * Called only for configuration changes the manifest declares as handled; otherwise the system
     * recreates the activity. A non-null toggle means the screen was built: the old tabs are
     * removed, the layout is re-inflated for the new configuration, the views are rebuilt with a
     * new empty pager, and a login after 100 ms reconnects so its first result rebuilds the tabs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {

            // Pass any configuration change to the drawer toggles
            if (newConfig != null)
                mDrawerToggle.onConfigurationChanged(newConfig);

            // Runs at once because this is the main thread, so the old fragments are gone before
            // the old layout is replaced.
            Remove_Tabs();
            setContentView(R.layout.activity_main);

            Paint_Main_Screen();
            Set_Loop_Timer(100);
        }
    }

    /**
     * Cancelling drops a scheduled login, and the null lets a later Set_Loop_Timer start from
     * nothing.
     */
    private void Clear_Data() {
        if (Main_Loop_Timer != null)
            Main_Loop_Timer.cancel();
        Main_Loop_Timer = null;
    }


    /**
     * Carries the entity id of each state change posted to the default EventBus by
     * Update_Detail_View.
     */
    public static class MessageEvent {
        String Entity_ID;

        public MessageEvent(String Entity) {
            Entity_ID = Entity;
        }

        public String Get_Entity() {
            return Entity_ID;
        }
    }

    /**
     * Each tab gets the event through the adapter by tab index, visible or not, and then the
     * entity id is posted to the EventBus. The pager's adapter must be an HA_Pager_Adapter.
     */
    private void Update_Entity_Status(EventResponse.Event evnt) {

        HA_Pager_Adapter HA_adapter = (HA_Pager_Adapter) Main_viewPager.getAdapter();

        int tabs_num = HA_adapter.getCount();
        Show_Debug("Entities", "Search Ent for update.");

        for (int idx = 0; idx < tabs_num; idx++) {
            HA_adapter.updateFragmentItems(idx, evnt);
        }
        Update_Detail_View(evnt);
    }

    /**
     * Removes from the front: the count is read once and index 0 is removed that many times, so
     * the remaining tabs shift down each pass and all are removed. The adapter is notified after
     * each removal.
     */
    public void Remove_Tabs() {
        Show_Debug("Entities", "Removing Tabs from main screen...");
        runOnUiThread(() -> {
            HA_Pager_Adapter adapter = (HA_Pager_Adapter) Main_viewPager.getAdapter();
            if (adapter != null) {

                int tabs_num = adapter.getCount();

                for (int idx = 0; idx < tabs_num; idx++) {
                    Show_Debug("Entities", "Removing Fragment [" + adapter.getPageTitle(0) + "]");
                    adapter.removeFragment(0);
                    adapter.notifyDataSetChanged();

                }
            }
        });
    }

    /**
     * Appends at the end of the adapter, so calls made in order give tabs in the same order.
     */
    public void Create_New_Tab(ResultResponse.Views tab_config) {
        Show_Debug("Entities", "Creating Tab from main screen [" + tab_config.tittle + "]");
        runOnUiThread(() -> {
            HA_Pager_Adapter adapter = (HA_Pager_Adapter) Main_viewPager.getAdapter();
            if (adapter != null) {
                HA_Lovelace_Fragment HA_frgm = new HA_Lovelace_Fragment(tab_config);
                adapter.addFragment(HA_frgm, tab_config.tittle, adapter.getCount());
                adapter.notifyDataSetChanged();

            }
        });
    }


    /**
     * Enables the extra tabs only for TABS_SKU in the PURCHASED state; a pending purchase does
     * nothing until it is reported again as purchased. Any purchased, unacknowledged purchase is
     * then acknowledged, and the listener shows a toast whatever the acknowledge result.
     */
    void handlePurchase(Purchase purchase) {
        if (TABS_SKU.equals(purchase.getSku())
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Enable_Subscription_Tabs(true);
        }

        AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
                My_Toast("Subscription has been acknowledged");
            }
        };
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
            }
        }
    }

    /**
     * Reported by the billing client after launchBillingFlow: OK with purchases runs each through
     * handlePurchase, a user cancel only informs, and anything else shows the response code.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        Show_Debug("Subscription", "Purchases updated!!");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                Show_Debug("Subscription", "Purchase updated for sku [" + purchase.getPackageName() + "]");
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            My_Toast("Subscription Cancelled.");
            Show_Debug("Subscription", "Subscription Canceled. [" + billingResult.getDebugMessage() + "]");
        } else {
            Show_Debug("Subscription", "Subscription Failed. [" + billingResult.getResponseCode() + "]");
            My_Toast("OnPurchases Updated Fail.  [" + billingResult.getResponseCode() + "]");
        }

    }


    /**
     * Called before each new billing connection, so the tab limit and logo fall back to the free
     * state until owned purchases are checked.
     */
    private void Init_Subscriptions() {
        // Reset subscription state
        Enable_Subscription_Tabs(false);
        SKUDetails_TABS = null;
    }

    public static boolean Get_Subscription_Buys() {
        return TABS_SUBSCRIPTION;
    }

    /**
     * Hides the Subscribe item and shows the registered logo while subscribed, the reverse
     * otherwise. Returns without change if the drawer or its header logo is not found; the menu
     * and image change is posted to the main thread so callers on any thread can use it.
     */
    private void Paint_Logo_Subscription(boolean enable) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView == null)
            return;

        ImageView mImage = navigationView.findViewById(R.id.registered_logo_id);
        if (mImage == null)
            return;

        runOnUiThread(() -> {
            MenuItem Tabs = navigationView.getMenu().findItem(R.id.Subscribe);
            if (Tabs != null)
                Tabs.setVisible(!enable);
            if (enable)
                mImage.setImageResource(R.drawable.splash_icon_registered);
            else
                mImage.setImageResource(R.drawable.splash_icon);

        });
    }

    /**
     * The logo is repainted before the flag changes.
     */
    private void Enable_Subscription_Tabs(boolean enable) {
        Paint_Logo_Subscription(enable);

        TABS_SUBSCRIPTION = enable;
    }

    /**
     * Creates a new client with this activity as purchase listener and pending purchases allowed,
     * then checks products and owned purchases once setup succeeds. Setup failure, user cancel and
     * a later disconnect are only logged, leaving the free state from Init_Subscriptions.
     */
    private void Connect_Billing() {
        Show_Debug("Subscription", "Connecting to Billing service..");

        Init_Subscriptions();

        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull com.android.billingclient.api.BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Show_Debug("Subscription", "Connected OK.");
                    Check_Subscriptions();

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Show_Debug("Subscription", "Connected USER_CANCELED.");
                } else {
                    Show_Debug("Subscription", "Connected error [" + billingResult.getDebugMessage() + "]");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Show_Debug("Subscription", "Lost Billing connection.");
            }
        });
    }

    /**
     * The product query is asynchronous and the owned-purchase query synchronous, so the tabs flag
     * can be settled before SKUDetails_TABS is filled.
     */
    private void Check_Subscriptions() {
        Get_Subscription_Availables();
        Get_Subscription_Enabled();
    }

    private void Get_Subscription_Enabled() {
        Show_Debug("Subscription", "Checking Subscritions enabled....");

        // The flag is reset first and set again by handlePurchase for each owned TABS_SKU purchase
        // in the PURCHASED state, so a lapsed subscription falls back to the free limit.
        Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> items = queryPurchase.getPurchasesList();

        TABS_SUBSCRIPTION = false;
        if (items != null) {
            Show_Debug("Subscription", "Checking Subscritions enabled [" + items.size() + "]");
            for (Purchase item : items) {
                Show_Debug("Subscription", "Subscription enabled for [" + item.getPackageName() + "]");
                handlePurchase(item);
            }
        }

        // Repaints the free-state logo and menu when no purchase set the flag.
        if (TABS_SUBSCRIPTION == false)
            Enable_Subscription_Tabs(false);
    }

    /**
     * Does nothing if the client is missing or not ready; otherwise clears SKUDetails_TABS and
     * asks for TABS_SKU's details, storing the match when the reply arrives.
     */
    private void Get_Subscription_Availables() {
        Show_Debug("Subscription", "Checking Subscritions state");

        if (billingClient == null)
            return;

        if (!billingClient.isReady())
            return;

        SKUDetails_TABS = null;
        List<String> skuList = new ArrayList<>();

        skuList.add(TABS_SKU);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Show_Debug("Subscription", "Got Subscription List [" + billingResult.getDebugMessage() + "]");
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            Show_Debug("Subscription", "Got Subscription items [" + skuDetailsList.size() + "]");

                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                Show_Debug("Subscription", "Checking Subscription item [" + skuDetails.getTitle() + "][" + sku + "]");
                                if (TABS_SKU.equals(sku)) {
                                    SKUDetails_TABS = skuDetails;
                                }
                            }
                        } else {
                            Show_Debug("Subscription", "Error Subscription List [" + billingResult.getDebugMessage() + "]");

                        }
                    }
                });
    }

    /**
     * Needs the client made in Connect_Billing, since isReady is called on it directly, and
     * details from Get_Subscription_Availables; it returns quietly when either is not ready. The
     * flow's outcome arrives in onPurchasesUpdated.
     */
    public static void Buy_Subscription() {
        Show_Debug("Subscription", "Trying to buy new subscription....");

        if (!billingClient.isReady() || SKUDetails_TABS == null) {
            Show_Debug("Subscription", "Trying follow Flow Params.  BillingClient not ready.");
            return;
        }
        Show_Debug("Subscription", "Trying follow Flow Params. [" + SKUDetails_TABS.getTitle() + "]");

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(SKUDetails_TABS)
                .build();
        billingClient.launchBillingFlow(MainActivity_Activity, billingFlowParams);
    }


    /**
     * Holder for the saved settings; its private fields are reached only through the enclosing
     * class's getters, setters and the load and save methods, which Java lets an enclosing class
     * do.
     */
    public static class Config_Data {
        private String HA_Place;
        private String Server_URL;
        private String Local_Server_URL;

        private String Server_Name;
        private String Server_Token;
        private String Time_Periods;
        private String Screen_Mode;
        private Boolean Shadow_Background;
    }

    /**
     * Maps a weather condition text to a drawable; windy and windy-variant share the fog icon,
     * exceptional shares lightning, and any unlisted text gets the lightning-rainy icon. A null
     * state throws NullPointerException, as any switch on a null String does.
     */
    public static int Get_Weather_Icon(String state) {

        switch (state) {
            case "clear-night":
                return R.drawable.night_clear;
            case "cloudy":
                return R.drawable.cloudy;
            case "fog":
                return R.drawable.fog;
            case "hail":
                return R.drawable.hail;
            case "lightning":
                return R.drawable.lighting;
            case "lightning-rainy":
                return R.drawable.lighting_raining;
            case "partlycloudy":
                return R.drawable.day_partlycloudy;
            case "pouring":
                return R.drawable.pouring;
            case "rainy":
                return R.drawable.rainy;
            case "snowy":
                return R.drawable.snowy;
            case "snowy-rainy":
                return R.drawable.snowy_raining;
            case "sunny":
                return R.drawable.sunny;
            case "windy-variant":
            case "windy":
                return R.drawable.fog;
            case "exceptional":
                return R.drawable.lighting;
            default:
                return R.drawable.lighting_raining;
        }
    }

    /**
     * Delay in milliseconds (5 s) before Reconnect_Websocket restarts the socket.
     */
    public static int Get_Timer_Delay_Period() {
        return 5 * 1000;
    }

    /**
     * evnt.data must be non-null; only the entity id travels on the bus.
     */
    private void Update_Detail_View(EventResponse.Event evnt) {
        EventBus.getDefault().post(new MessageEvent(evnt.data.entityId));
    }
}
