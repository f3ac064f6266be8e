// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.components;

import android.graphics.Color;

/** What the X and Y axes share: switches and the axis line's colour. */
public abstract class AxisBase {

    private boolean enabled = true;
    /**
     * This is stored only and has no getter here, while the chart library draws grid lines when it
     * is on.
     */
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private int axisLineColor = Color.GRAY;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }
}
