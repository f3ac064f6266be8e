// Stand-in for the colour picker library's ColorPickerView, written from ShowDetailActivity's
// calls (setColor(int, boolean), addOnColorSelectedListener); not the real library.
//
// A hue/saturation wheel: the hue is the angle around the centre, measured clockwise on screen
// from 3 o'clock (0 = red, 120 = green, 240 = blue), and the saturation is the distance from
// the centre divided by the radius (white at the centre, full colour at the rim); brightness is
// always full. The wheel is centred in the padded area, with radius = min(width, height) / 2
// minus the padding and a small margin (MARKER_RADIUS_DP + stroke).
// Touching moves the marker (ACTION_DOWN / ACTION_MOVE); lifting the finger (ACTION_UP) picks
// the colour under it and tells every listener. Points outside the wheel are taken at the rim.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    private static final int DEFAULT_SIZE_DP = 200;
    private static final float MARKER_RADIUS_DP = 8f;
    private static final float MARKER_STROKE_DP = 2f;

    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private float centerX;
    private float centerY;
    private float radius;

    private int color = Color.WHITE;
    /** The marker's place as hue (degrees) and saturation (0..1). */
    private float markerHue;
    private float markerSaturation;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(MARKER_STROKE_DP * density);
        markerPaint.setColor(Color.DKGRAY);
        markerFillPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    /**
     * Keeps {@code color} as the picker's colour. When {@code moveMarker} is true the marker moves
     * to the colour's place on the wheel (its hue and saturation) and the view redraws. Listeners
     * are not told: only the user's touch does that.
     */
    public void setColor(int color, boolean moveMarker) {
        // The alpha is forced to opaque here, while the colour picker library keeps it, as a
        // percentage, for its alpha slider.
        this.color = color | 0xFF000000;
        // In the colour picker library the marker always goes to the nearest wheel colour, and
        // this flag only decides whether the attached colour text is updated.
        if (moveMarker) {
            float[] hsv = new float[3];
            Color.colorToHSV(this.color, hsv);
            markerHue = hsv[0];
            // The brightness (hsv[2]) is dropped here, whereas the colour picker library keeps it
            // as the wheel's lightness.
            markerSaturation = hsv[1];
            invalidate();
        }
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = Math.round(DEFAULT_SIZE_DP * density);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        // Square when only one side is fixed by the layout.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            height = resolveSize(width, heightMeasureSpec);
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            width = resolveSize(height, widthMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGeometry(w, h);
    }

    private void updateGeometry(int w, int h) {
        int innerW = w - getPaddingLeft() - getPaddingRight();
        int innerH = h - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + innerW / 2f;
        centerY = getPaddingTop() + innerH / 2f;
        float margin = (MARKER_RADIUS_DP + MARKER_STROKE_DP) * density;
        radius = Math.max(0f, Math.min(innerW, innerH) / 2f - margin);
        if (radius <= 0f) {
            huePaint.setShader(null);
            whitePaint.setShader(null);
            return;
        }
        // Hues clockwise from 3 o'clock, closing the circle back on red.
        int[] hues = new int[7];
        float[] hsv = {0f, 1f, 1f};
        for (int i = 0; i < hues.length; i++) {
            hsv[0] = (i * 60f) % 360f;
            hues[i] = Color.HSVToColor(hsv);
        }
        huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
        whitePaint.setShader(new RadialGradient(centerX, centerY, radius,
                Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0f) {
            return;
        }
        // The wheel is a smooth gradient here, while the colour picker library draws a wheel of
        // separate dots and a touch picks the nearest dot.
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, whitePaint);

        double angle = Math.toRadians(markerHue);
        float distance = markerSaturation * radius;
        float markerX = centerX + (float) (Math.cos(angle) * distance);
        float markerY = centerY + (float) (Math.sin(angle) * distance);
        float markerRadius = MARKER_RADIUS_DP * density;
        markerFillPaint.setColor(color);
        canvas.drawCircle(markerX, markerY, markerRadius, markerFillPaint);
        canvas.drawCircle(markerX, markerY, markerRadius, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (radius <= 0f) {
            updateGeometry(getWidth(), getHeight());
            if (radius <= 0f) {
                return false;
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                moveMarkerTo(event.getX(), event.getY());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                moveMarkerTo(event.getX(), event.getY());
                performClick();
                notifyListeners(color);
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Places the marker under (x, y) and makes the colour there the current one. */
    private void moveMarkerTo(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        double degrees = Math.toDegrees(Math.atan2(dy, dx));
        if (degrees < 0) {
            degrees += 360.0;
        }
        float hue = (float) degrees % 360f;
        float saturation = (float) Math.min(1.0, Math.hypot(dx, dy) / radius);
        markerHue = hue;
        markerSaturation = saturation;
        color = Color.HSVToColor(new float[] {hue, saturation, 1f});
        invalidate();
    }

    private void notifyListeners(int selectedColor) {
        for (OnColorSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onColorSelected(selectedColor);
        }
    }
}
