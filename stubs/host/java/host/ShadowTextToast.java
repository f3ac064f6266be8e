/*
 * ShadowTextToast: a Robolectric shadow of Toast for the app's host. On a device an app that
 * targets SDK 29 or lower gets a text toast with its view set, and the app styles
 * toast.getView(); Robolectric's ShadowToast.makeText sets no view. This gives the toast the view
 * the framework would make (ToastPresenter.getTextToastView).
 */
package host;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The view is set whatever SDK the app targets; Android's own makeText sets none for apps
        // targeting SDK 30 or higher.
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
