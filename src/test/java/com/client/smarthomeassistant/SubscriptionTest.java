/*
 * Drives MainActivity against a local Home Assistant server through AppTestSupport.connect, and
 * checks how the subscription state shapes the UI. The Subscribe drawer action runs
 * BillingClient's purchase flow. A purchase recorded before start adds a fourth tab, swaps the
 * drawer logo and hides the Subscribe item. Purchases live in a static store on BillingClient, so
 * closeApp wipes it after every test. Each test keeps its activity controller in a field so that
 * the same teardown can close it.
 */
package com.client.smarthomeassistant;

import static com.client.smarthomeassistant.AppTestSupport.connect;
import static com.client.smarthomeassistant.AppTestSupport.shows;
import static com.client.smarthomeassistant.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import homeassistant.HomeAssistantStandIn;

import host.ShadowTextToast;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Subscribe drawer item's billing flow, and the fourth tab a subscription opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class SubscriptionTest {
    private ActivityController<MainActivity> controller;

    @After
    public void closeApp() {
        // The controller is null when connect threw before returning, so there is no activity to
        // tear down; the purchase store is cleared either way.
        if (controller != null)
            controller.pause().stop().destroy();
        BillingClient.clearPurchasesForTest();
    }

    @Test
    public void subscribeRunsTheBillingFlowAndUnpaidStaysAtThreeTabs() throws Exception {
        // The try block closes the server and drops its sockets before closeApp destroys the
        // activity.
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            controller = connect(server);
            MainActivity activity = controller.get();
            TabLayout tabs = activity.findViewById(R.id.Main_Tabs);
            assertEquals(3, tabs.getTabCount());

            // My_Toast drops toasts within 2 s of uptime 0; a device's clock is past that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            NavigationView drawer = activity.findViewById(R.id.nav_view);
            assertTrue(drawer.getMenu().performIdentifierAction(R.id.Subscribe, 0));

            // With no purchase recorded, the billing flow here ends cancelled and reports it by
            // toast. It is polled for up to 5 s because the toast comes after the menu action
            // returns.
            assertTrue(waitFor(() -> "Subscription Cancelled.".equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertFalse(MainActivity.Get_Subscription_Buys());
            assertEquals(3, tabs.getTabCount());
        }
    }

    @Test
    public void aSubscriptionOwnedAtStartGivesAllFourTabsAndTheRegisteredLogo() throws Exception {
        // Recorded before connect, so the purchase is already there while the app starts up.
        BillingClient.recordPurchaseForTest("unlimited_tabs");
        try (HomeAssistantStandIn server = new HomeAssistantStandIn(AppTestSupport.TOKEN)) {
            controller = connect(server);
            MainActivity activity = controller.get();
            TabLayout tabs = activity.findViewById(R.id.Main_Tabs);

            // The fourth tab appears only after start-up work finishes, hence the poll rather than
            // an immediate count.
            assertTrue(waitFor(() -> tabs.getTabCount() == 4, 5000));
            assertEquals("Extras", tabs.getTabAt(3).getText().toString());
            assertTrue(MainActivity.Get_Subscription_Buys());
            assertFalse(shows(activity, AppTestSupport.FREE_VERSION));

            NavigationView drawer = activity.findViewById(R.id.nav_view);
            ImageView logo = drawer.findViewById(R.id.registered_logo_id);
            // getCreatedFromResId names the drawable resource the logo came from, so the check
            // holds whatever the image looks like.
            assertEquals(R.drawable.splash_icon_registered, shadowOf(logo.getDrawable()).getCreatedFromResId());
            assertFalse(drawer.getMenu().findItem(R.id.Subscribe).isVisible());
        }
    }
}
