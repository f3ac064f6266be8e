// Stand-in for the chart library the app's code uses, written from its callers
// (MainActivity's history charts). Not the library itself.
package com.client.smarthomeassistant.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.client.smarthomeassistant.mikephil.charting.components.Description;
import com.client.smarthomeassistant.mikephil.charting.components.Legend;
import com.client.smarthomeassistant.mikephil.charting.components.XAxis;
import com.client.smarthomeassistant.mikephil.charting.components.YAxis;
import com.client.smarthomeassistant.mikephil.charting.data.ChartData;
import com.client.smarthomeassistant.mikephil.charting.formatter.ValueFormatter;

/**
 * What the line and bar charts share: the data, the axes, the style switches, and
 * onDraw, which draws the no-data text, or the data (by the subclass), the axis
 * lines and the x labels.
 */
public abstract class Chart<D extends ChartData<?>> extends View {

    private D data;
    /**
     * The legend and description are held but never drawn here, unlike the real chart library,
     * which draws both.
     */
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    private String noDataText = "No chart data available.";
    /**
     * The flag is only stored, while the real chart library rescales the y axis to the visible
     * range when it is on.
     */
    private boolean autoScaleMinMaxEnabled;
    /**
     * These flags are only stored, because this stub handles no touch, pinch or drag, unlike the
     * real chart library.
     */
    private boolean touchEnabled = true;
    private boolean scaleXEnabled = true;
    private float extraTopOffset;
    private float extraBottomOffset;
    private float extraLeftOffset;
    private float extraRightOffset;

    /** The x and y ranges the data is scaled to, worked out by calcRange. */
    protected float minX;
    protected float maxX;
    protected float minY;
    protected float maxY;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected Chart(Context context) {
        super(context);
        init();
    }

    protected Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setTextSize(dp(10f));
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(dp(1f));
    }

    public void setData(D data) {
        this.data = data;
        calcRange();
        invalidate();
    }

    public D getData() {
        return data;
    }

    /** Call after the data changed: recomputes the ranges and redraws. */
    public void notifyDataSetChanged() {
        calcRange();
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        this.autoScaleMinMaxEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    /** Extra space above the chart, in dp. */
    public void setExtraTopOffset(float offset) {
        this.extraTopOffset = offset;
    }

    /** Extra space below the chart, in dp. */
    public void setExtraBottomOffset(float offset) {
        this.extraBottomOffset = offset;
    }

    /** Extra space left of the chart, in dp. */
    public void setExtraLeftOffset(float offset) {
        this.extraLeftOffset = offset;
    }

    /** Extra space right of the chart, in dp. */
    public void setExtraRightOffset(float offset) {
        this.extraRightOffset = offset;
    }

    /** Works out minX..maxX and minY..maxY from the data, never empty. */
    protected void calcRange() {
        if (data == null || !hasEntries()) {
            return;
        }
        minX = data.getXMin();
        maxX = data.getXMax();
        minY = data.getYMin();
        maxY = data.getYMax();
        widenRange();
        if (maxX <= minX) {
            minX -= 1f;
            maxX += 1f;
        }
        if (maxY <= minY) {
            minY -= 1f;
            maxY += 1f;
        }
    }

    /** Lets a chart make room around its data (bars need their width, and zero). */
    protected void widenRange() {
    }

    /** Draws the data into the content rectangle. */
    protected abstract void drawData(Canvas canvas, RectF content);

    /** The x values that get a label below the chart. */
    protected abstract float[] getXLabelValues();

    protected float toPixelX(float x, RectF content) {
        return content.left + (x - minX) / (maxX - minX) * content.width();
    }

    protected float toPixelY(float y, RectF content) {
        return content.bottom - (y - minY) / (maxY - minY) * content.height();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private boolean hasEntries() {
        for (int i = 0; i < data.getDataSetCount(); i++) {
            if (data.getDataSetByIndex(i).getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws no y-axis labels, grid lines, legend or description, all of which the real chart
     * library draws when they are enabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data == null || !hasEntries()) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setColor(Color.DKGRAY);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }

        float left = getPaddingLeft() + dp(extraLeftOffset);
        float top = getPaddingTop() + dp(extraTopOffset);
        float right = getWidth() - getPaddingRight() - dp(extraRightOffset);
        float bottom = getHeight() - getPaddingBottom() - dp(extraBottomOffset);

        // The x labels, worked out first so that their lines get room below the data.
        float[] labelValues = new float[0];
        String[][] labelLines = new String[0][];
        int maxLines = 0;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            labelValues = getXLabelValues();
            labelLines = new String[labelValues.length][];
            ValueFormatter formatter = xAxis.getValueFormatter();
            for (int i = 0; i < labelValues.length; i++) {
                String text = formatter != null
                        ? formatter.getFormattedValue(labelValues[i])
                        : String.valueOf(labelValues[i]);
                labelLines[i] = xAxis.isMultiLineLabel() ? text.split("\n") : new String[] {text};
                maxLines = Math.max(maxLines, labelLines[i].length);
            }
        }
        float lineHeight = textPaint.getFontSpacing();
        float gap = dp(2f);
        if (maxLines > 0) {
            bottom -= gap + maxLines * lineHeight;
        }
        if (right <= left || bottom <= top) {
            return;
        }
        RectF content = new RectF(left, top, right, bottom);

        drawData(canvas, content);

        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            axisPaint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(left, bottom, right, bottom, axisPaint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            axisPaint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(left, top, left, bottom, axisPaint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            axisPaint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(right, top, right, bottom, axisPaint);
        }

        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float firstBaseline = bottom + gap - textPaint.ascent();
        for (int i = 0; i < labelValues.length; i++) {
            float x = toPixelX(labelValues[i], content);
            for (int line = 0; line < labelLines[i].length; line++) {
                String text = labelLines[i][line];
                // Keep a label at either end inside the view.
                float half = textPaint.measureText(text) / 2f;
                float drawX = Math.max(half, Math.min(getWidth() - half, x));
                canvas.drawText(text, drawX, firstBaseline + line * lineHeight, textPaint);
            }
        }
    }
}
