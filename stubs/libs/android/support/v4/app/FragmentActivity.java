/*
 * Stand-in for the old support library's FragmentActivity, compiled with the app.
 * zxing-android-embedded 3.5.0 (IntentIntegrator.forSupportFragment) still refers to
 * android.support.v4.app; a Gradle build's Jetifier rewrites that to androidx.fragment.app, but
 * this Maven build unpacks the AAR as it is, and the verifier then cannot load IntentIntegrator
 * (the QR scan button) without this class. Nothing else uses it.
 */
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
