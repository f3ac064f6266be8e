// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.components;

import android.graphics.Color;

import com.client.smarthomeassistant.mikephil.charting.formatter.ValueFormatter;

/** The horizontal axis: its line and labels are drawn below the chart. */
public class XAxis extends AxisBase {

    /** Where the axis goes; the charts always draw it at the bottom. */
    public enum XAxisPosition {
        /**
         * Only BOTTOM exists here, while the chart library also offers TOP, BOTH_SIDED, TOP_INSIDE
         * and BOTTOM_INSIDE.
         */
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private int textColor = Color.BLACK;
    private int labelCount = 5;
    private boolean forceLabels;
    private float granularity;
    private boolean centerAxisLabels;
    private ValueFormatter valueFormatter;
    private int gridColor = Color.GRAY;
    private boolean multiLineLabel;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setLabelCount(int count, boolean force) {
        // The count is kept as given, while the chart library clamps it to 2..25.
        this.labelCount = count;
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setCenterAxisLabels(boolean enabled) {
        this.centerAxisLabels = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public void setMultiLineLabel(boolean enabled) {
        this.multiLineLabel = enabled;
    }

    public boolean isMultiLineLabel() {
        return multiLineLabel;
    }
}
