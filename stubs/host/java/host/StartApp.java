/*
 * StartApp: the app's start in its host, Robolectric, against the Home Assistant stand-in.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false   (add -Dhost.log=true for
 * the app's log). It starts the stand-in, stores its loopback URL (local and internet) and token
 * the way Menu_Config_Server saves them, starts the launcher activity Main_Splash_Activity, follows
 * it into MainActivity and lets it run until its tabs appear; then prints what the screen shows
 * (tab titles, badges, each card's texts) and writes a picture of it to target/screen.png.
 * Its name does not match surefire's test patterns, so a plain `mvn test` skips it.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.client.smarthomeassistant.AppTestSupport;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.google.android.material.tabs.TabLayout;

import homeassistant.HomeAssistantStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowTextToast.class)
public class StartApp {
    private static final String TOKEN = "stand-in-long-lived-access-token";

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property reads "true", ignoring case.
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.out;
        }
        try (HomeAssistantStandIn ha = new HomeAssistantStandIn(TOKEN)) {
            String url = ha.start();
            // The settings as Menu_Config_Server stores them, and the system's part of bindService.
            AppTestSupport.saveServer("Stand-in Home", url, TOKEN);
            AppTestSupport.provideService();
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // a device's clock is real; Robolectric's reads 1970
            ActivityController<MainActivity> controller = AppTestSupport.startApp();
            MainActivity activity = controller.get();
            TabLayout tabs = activity.findViewById(R.id.Main_Tabs);

            // The timeout is measured in real time, not in Robolectric's clock.
            long end = System.currentTimeMillis() + 20_000;
            // Long.MAX_VALUE marks "no tabs yet", so Math.min uses the 20 s end until the tabs
            // appear.
            long settle = Long.MAX_VALUE;
            while (System.currentTimeMillis() < Math.min(end, settle)) {
                // Each pass advances the paused main looper by 100 ms and runs what falls due. The
                // real sleep gives work on other threads time to post its results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                // The settle mark is set only once. For example, if the tabs appear 3.4 s in, the
                // loop stops at about 5.4 s.
                if (tabs.getTabCount() > 0 && settle == Long.MAX_VALUE) {
                    settle = System.currentTimeMillis() + 2_000; // let history, images and frames come in
                }
            }

            System.out.println("==== Screen of " + activity.getTitle() + " (stand-in at " + url + ")");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
                View page = AppTestSupport.page(activity, i);
                if (page != null) {
                    printCards(page);
                }
            }
            // This is null when no snackbar is on screen.
            TextView snack = activity.findViewById(R.id.snackbar_text);
            if (snack != null) {
                System.out.println("Snackbar: " + snack.getText());
            }
            // The picture is written even when no tabs appeared, so a failed start can still be
            // looked at.
            writePicture(activity.getWindow().getDecorView(), new File("target/screen.png"));
            // The log is dumped only on failure, and only when it was not already streamed to
            // stdout, so nothing prints twice.
            if (tabs.getTabCount() == 0 && !Boolean.getBoolean("host.log")) {
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    System.out.println("log: " + item.tag + " " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
                }
            }
            // The activity is torn down before the assertion, so it is destroyed on failure too.
            controller.pause().stop().destroy();
            assertTrue("no tabs appeared within 20 s", tabs.getTabCount() > 0);
        }
    }

    /** Prints the texts of each card (and of the badge strip) under v, a line each. */
    private static void printCards(View v) {
        // An INVISIBLE or GONE view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A matching view becomes one line and is not searched further, so a card nested inside a
        // card is merged into its line.
        if (v instanceof CardView || v instanceof HorizontalScrollView) {
            List<String> texts = new ArrayList<>();
            collectTexts(v, texts);
            System.out.println("  " + (v instanceof CardView ? "card:   " : "badges: ") + String.join(" | ", texts));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printCards(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Fills texts depth-first in child order and skips any subtree that is not visible.
     */
    private static void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Icons are replaced first, then the text is trimmed and inner newlines become spaces.
            // For example, " Living\nroom " becomes "Living room", and a text of blanks only is
            // dropped.
            String t = icons(((TextView) v).getText().toString()).trim().replace("\n", " ");
            if (!t.isEmpty()) {
                texts.add(t);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** MDI glyphs are private-use characters; they print as [icon]. */
    private static String icons(String s) {
        StringBuilder out = new StringBuilder();
        // Working by code point lets a supplementary glyph, stored as two chars, become one
        // [icon]. Code points from 0xF0000 up cover both supplementary private-use planes, so "A"
        // followed by U+F0001 gives "A[icon]".
        s.codePoints().forEach(c -> out.append((c >= 0xE000 && c <= 0xF8FF) || c >= 0xF0000
                ? "[icon]" : new String(Character.toChars(c))));
        return out.toString();
    }

    private static void writePicture(View decor, File file) throws Exception {
        DisplayMetrics dm = decor.getResources().getDisplayMetrics();
        // The decor view is measured and laid out at exactly the display's pixel size, so the view
        // and the bitmap line up.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The parent is "target" here, so it is never null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
