// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.interfaces.datasets;

import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;

/** A data set a BarChart draws as bars. */
public interface IBarDataSet extends IDataSet<BarEntry> {
}
