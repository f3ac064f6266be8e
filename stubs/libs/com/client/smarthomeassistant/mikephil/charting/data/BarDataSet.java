// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.data;

import android.graphics.Color;

import com.client.smarthomeassistant.mikephil.charting.components.YAxis;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Entries drawn as bars; a stacked entry's segments take the colours in turn. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    /**
     * This is null until set, while the chart library starts each data set on the LEFT axis.
     */
    private YAxis.AxisDependency axisDependency;
    private int valueTextColor = Color.BLACK;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    /** The colours for the bars (or a stacked bar's segments), used in turn. */
    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }
}
