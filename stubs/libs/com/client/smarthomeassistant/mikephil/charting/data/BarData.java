// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.data;

import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;
import java.util.List;

/** The bar data sets of a BarChart. */
public class BarData extends ChartData<IBarDataSet> {

    private boolean drawValues = true;

    public BarData(IBarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setDrawValues(boolean enabled) {
        // This is only stored, while the chart library passes it on to every data set.
        this.drawValues = enabled;
    }
}
