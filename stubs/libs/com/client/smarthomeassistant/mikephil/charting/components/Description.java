// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.components;

/** The chart's description text; the app only switches it off, and it is never drawn. */
public class Description {

    private boolean enabled = true;

    /**
     * The chart library draws the text when enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
