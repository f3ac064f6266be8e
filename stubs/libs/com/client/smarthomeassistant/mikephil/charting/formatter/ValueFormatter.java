// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.formatter;

/** Turns an axis value into the label drawn for it. */
public abstract class ValueFormatter {

    /**
     * The chart library returns String.valueOf(value).
     */
    public abstract String getFormattedValue(float value);
}
