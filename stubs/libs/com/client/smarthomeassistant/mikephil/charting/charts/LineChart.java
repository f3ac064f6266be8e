// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.client.smarthomeassistant.mikephil.charting.data.Entry;
import com.client.smarthomeassistant.mikephil.charting.data.LineData;
import com.client.smarthomeassistant.mikephil.charting.data.LineDataSet;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Draws each data set as a line through its entries, filled below when asked. */
public class LineChart extends Chart<LineData> {

    /**
     * These four switches are only stored and nothing here reads them, while in the chart library
     * they turn double-tap zoom, vertical scaling and highlighting by tap or drag on and off.
     */
    private boolean doubleTapToZoomEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean highlightPerTapEnabled = true;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    /** Switches scaling along both axes. */
    public void setScaleEnabled(boolean enabled) {
        setScaleXEnabled(enabled);
        this.scaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        LineData data = getData();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }

            Path line = new Path();
            float firstX = 0f;
            float prevX = 0f;
            float prevY = 0f;
            for (int j = 0; j < count; j++) {
                Entry entry = set.getEntryForIndex(j);
                float x = toPixelX(entry.getX(), content);
                float y = toPixelY(entry.getY(), content);
                if (j == 0) {
                    line.moveTo(x, y);
                    firstX = x;
                } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float midX = (prevX + x) / 2f;
                    line.cubicTo(midX, prevY, midX, y, x, y);
                } else {
                    line.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }

            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(prevX, content.bottom);
                fill.lineTo(firstX, content.bottom);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    int save = canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) content.left, (int) content.top,
                            (int) content.right, (int) content.bottom);
                    drawable.draw(canvas);
                    canvas.restoreToCount(save);
                } else {
                    // The fill colour is drawn with its own alpha here, while the chart library
                    // draws it at the set's fill alpha, 85 of 255 by default.
                    fillPaint.setColor(set.getFillColor());
                    canvas.drawPath(fill, fillPaint);
                }
            }

            linePaint.setColor(set.getColor(0));
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            // Only the line is drawn, whatever setDrawCircles says, while the chart library draws
            // a circle at each entry by default.
            canvas.drawPath(line, linePaint);
        }
    }

    /** Evenly spaced across the data's x range, as many as the x axis's label count. */
    @Override
    protected float[] getXLabelValues() {
        LineData data = getData();
        float from = data.getXMin();
        float to = data.getXMax();
        int count = getXAxis().getLabelCount();
        // The labels are always evenly spaced here, which the chart library does only when the
        // label count is forced; otherwise it picks rounded intervals.
        if (count < 2 || to <= from) {
            return new float[] {from};
        }
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = from + (to - from) * i / (count - 1);
        }
        return values;
    }
}
