// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts, CommonUtil.Event_List). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.data;

/** One bar: a single value, or stacked values whose sum is its y. */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        this.yVals = null;
    }

    /** A stacked bar: one segment per value, drawn from the bottom up. */
    public BarEntry(float x, float[] vals) {
        // A null array throws here, while the chart library sums null to zero.
        super(x, sum(vals));
        this.yVals = vals;
    }

    /** The stacked values, or null for a single-value bar. */
    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] vals) {
        float total = 0f;
        for (float val : vals) {
            total += val;
        }
        return total;
    }
}
