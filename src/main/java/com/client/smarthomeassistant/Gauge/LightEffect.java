/*
 * Keeps one LinearGradient for the current view size and moves it by changing only its local
 * matrix, so the offset and the matrix carry over from one call to the next. The gradient is
 * rebuilt only when the size changes. The offset wraps at twice the diagonal.
 */
package com.client.smarthomeassistant.Gauge;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Moving gradient for the value arc of CustomGauge. Each renderGradient call puts on the paint a
 * diagonal gradient from the start colour to the end colour, mirrored so it repeats without a
 * seam, and moves it along the diagonal by speed pixels. CustomGauge.onDraw calls it once per frame
 * and keeps invalidating while the effect is on, so the colours keep sliding over the arc.
 */
public class LightEffect {
    private final int mStartColor;
    private final int mEndColor;
    private final float mSpeed;
    private final Matrix mMatrix = new Matrix();
    private LinearGradient mGradient;
    private int mWidth = -1;
    private int mHeight = -1;
    // Position along the diagonal, in pixels. A mirrored gradient repeats every two diagonals.
    private float mOffset = 0;

    public LightEffect(int startColor, int endColor, float speed) {
        mStartColor = startColor;
        mEndColor = endColor;
        mSpeed = speed;
    }

    /**
     * Sets the gradient for the next frame on the paint and advances it by speed.
     *
     * @param paint  the paint the gauge draws its value arc with
     * @param width  width of the view in pixels
     * @param height height of the view in pixels
     */
    public void renderGradient(Paint paint, int width, int height) {
        // A zero size would give a gradient of length 0, so at least one pixel is used.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        // Rebuilding only on a size change avoids making a new shader object every frame; the
        // cached gradient is reused with a new matrix.
        if (mGradient == null || w != mWidth || h != mHeight) {
            mGradient = new LinearGradient(0, 0, w, h, mStartColor, mEndColor, Shader.TileMode.MIRROR);
            mWidth = w;
            mHeight = h;
        }
        // Example: a 300 by 400 view has a diagonal of 500, so the period is 1000; with speed 30
        // the offset runs 0, 30, ..., 990, then 1020 % 1000 = 20.
        float length = (float) Math.sqrt((double) w * w + (double) h * h);
        float period = 2 * length;
        mOffset = (mOffset + mSpeed) % period;
        // Java's % keeps the sign of the dividend, so a negative speed would leave a negative
        // offset; adding one period brings it back into [0, period).
        if (mOffset < 0) mOffset += period;
        // Moves the gradient along its own axis, (w, h) scaled to mOffset pixels.
        mMatrix.setTranslate(mOffset * w / length, mOffset * h / length);
        mGradient.setLocalMatrix(mMatrix);
        paint.setShader(mGradient);
    }
}
