// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.components;

/** A vertical axis; the charts draw only its line, at the left or right edge. */
public class YAxis extends AxisBase {

    /** The axis a data set is drawn against. */
    public enum AxisDependency {
        /**
         * The chart library also has LEFT.
         */
        RIGHT
    }
}
