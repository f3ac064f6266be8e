// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.client.smarthomeassistant.mikephil.charting.data.BarData;
import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws a bar from zero for each entry; a stacked entry's values are drawn as
 * segments one above the other, in the data set's colours in turn.
 */
public class BarChart extends Chart<BarData> {

    /** A bar's width, in x units. */
    private static final float BAR_WIDTH = 0.85f;

    private boolean fitBars;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
        barPaint.setStyle(Paint.Style.FILL);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The flag is only stored, unlike in the real chart library, so this stub always widens x by
     * half a unit whether or not bars are fitted.
     */
    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
    }

    /** No animation here: the chart is just redrawn. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** Half a unit on each side so the outer bars fit, and zero, where bars start. */
    @Override
    protected void widenRange() {
        minX -= 0.5f;
        maxX += 0.5f;
        minY = Math.min(minY, 0f);
        maxY = Math.max(maxY, 0f);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        BarData data = getData();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                float left = toPixelX(entry.getX() - BAR_WIDTH / 2f, content);
                float right = toPixelX(entry.getX() + BAR_WIDTH / 2f, content);
                float[] vals = entry.getYVals();
                if (vals == null) {
                    barPaint.setColor(set.getColor(j));
                    drawBar(canvas, content, left, right, 0f, entry.getY());
                } else {
                    float base = 0f;
                    for (int k = 0; k < vals.length; k++) {
                        barPaint.setColor(set.getColor(k));
                        drawBar(canvas, content, left, right, base, base + vals[k]);
                        base += vals[k];
                    }
                }
            }
        }
    }

    private void drawBar(Canvas canvas, RectF content, float left, float right, float from, float to) {
        float y1 = toPixelY(from, content);
        float y2 = toPixelY(to, content);
        canvas.drawRect(left, Math.min(y1, y2), right, Math.max(y1, y2), barPaint);
    }

    /** One label under each bar. */
    @Override
    protected float[] getXLabelValues() {
        BarData data = getData();
        int total = 0;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            total += data.getDataSetByIndex(i).getEntryCount();
        }
        float[] values = new float[total];
        int n = 0;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                values[n++] = set.getEntryForIndex(j).getX();
            }
        }
        return values;
    }
}
