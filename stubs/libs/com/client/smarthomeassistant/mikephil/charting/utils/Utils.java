// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.utils;

import android.os.Build;

/** Small helpers the app's chart code calls. */
public final class Utils {

    private Utils() {
    }

    /** The API level of the device. */
    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
