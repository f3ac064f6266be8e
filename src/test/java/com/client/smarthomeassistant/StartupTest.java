/*
 * Starts MainActivity with no saved server and checks the default toolbar title, that the tabs and
 * the drawer's server item are there, and that the app asks for a server to be configured. Only
 * the first-start state is checked, and no server is contacted.
 */
package com.client.smarthomeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import host.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class StartupTest {

    @Test
    public void startWithNoServerAsksForOne() {
        MainActivity activity = AppTestSupport.startApp().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertEquals("Smart HA", toolbar.getTitle().toString());
        assertNotNull(activity.<TabLayout>findViewById(R.id.Main_Tabs));
        assertNotNull(activity.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.mn_server_id));
        // The prompt may appear some time after startup, so it is polled for up to five seconds.
        assertTrue(AppTestSupport.waitFor(
                () -> AppTestSupport.shows(activity, "Invalid HA_Server. Please configure it."), 5000));
    }
}
