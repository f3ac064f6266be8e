// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.data;

import android.graphics.Color;

import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** The entries, colours and style switches the line and bar data sets share. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    /**
     * The chart library's default data set colour is light blue, not grey.
     */
    private static final int DEFAULT_COLOR = Color.GRAY;

    private List<T> values;
    private final String label;
    protected final List<Integer> colors = new ArrayList<>();
    private boolean drawIcons = true;
    private boolean highlightEnabled = true;
    private boolean drawValues = true;
    /**
     * The size is kept in dp and never read, while the chart library converts it to pixels when it
     * is set.
     */
    private float valueTextSize = 9f;

    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    protected DataSet(List<T> values, String label) {
        this.label = label;
        this.colors.add(DEFAULT_COLOR);
        setValues(values);
    }

    public void setValues(List<T> values) {
        this.values = values == null ? new ArrayList<T>() : values;
        calcMinMax();
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    @Override
    public int getColor(int index) {
        // The chart library has no such guard, so an empty colour list fails there.
        if (colors.isEmpty()) {
            return DEFAULT_COLOR;
        }
        return colors.get(index % colors.size());
    }

    public void setDrawIcons(boolean enabled) {
        this.drawIcons = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    @Override
    public void calcMinMax() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        // Comparisons, not Math.min/max, so that a NaN value is left out.
        for (T entry : values) {
            if (entry.getX() < xMin) {
                xMin = entry.getX();
            }
            if (entry.getX() > xMax) {
                xMax = entry.getX();
            }
            if (entry.getY() < yMin) {
                yMin = entry.getY();
            }
            if (entry.getY() > yMax) {
                yMax = entry.getY();
            }
        }
    }

    @Override
    public float getXMin() {
        return xMin;
    }

    @Override
    public float getXMax() {
        return xMax;
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }
}
