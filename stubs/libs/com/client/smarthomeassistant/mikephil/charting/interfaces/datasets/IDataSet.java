// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.interfaces.datasets;

import com.client.smarthomeassistant.mikephil.charting.data.Entry;

/** What the charts read from any data set to draw it. */
public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The colour at index, cycling through the set's colours. */
    int getColor(int index);

    /** Recomputes the set's smallest and largest x and y. */
    void calcMinMax();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
