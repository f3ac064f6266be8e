/*
 * Draws an arc gauge made of a background arc, a value segment or marker, optional divider ticks
 * and centred text. The XML constructor reads styled attributes through the setters, derives
 * degrees-per-unit and divider geometry, and then calls init to build the stroke paint. setValue
 * maps a value to an angle in mPoint and asks for a redraw. onDraw recomputes the arc box from the
 * current view size on every pass. init resets the value to the start, so several setters undo an
 * earlier setValue.
 */
package com.client.smarthomeassistant.Gauge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.client.smarthomeassistant.R;

public class CustomGauge extends View {
    private static final int DEFAULT_LONG_POINTER_SIZE = 1;
    private Paint mPaint;//Paint of outer gauge
    private RectF mRect;
    /**
     * Speed passed to LightEffect when the effect is turned on; nothing here changes it from 1.
     */
    private float mlightspeed=1;


    /**
     * Desired size in pixels that onMeasure uses when the parent does not fix a dimension.
     */
    private int mHeight = 325;//Height
    private int mWidth = 450;//Width

    //the attribute of the outer gauge
    private float mStrokeWidth;
    private int mStrokeColor;
    private String mStrokeCap;
    private int mStartAngle;
    private int mSweepAngle;
    /**
     * Last value given to setValue; init resets it to mStartValue.
     */
    private int mValue;
    private int mStartValue;
    private int mEndValue;
    /**
     * Angle in degrees where the value segment ends or the marker sits, derived from mValue by
     * setValue.
     */
    private int mPoint;
    /**
     * Degrees per value unit, computed as abs(sweep) divided by (end - start).
     */
    private double mPointAngle;
    private int mPointSize;
    private int mPointStartColor;
    private int mPointEndColor;
    /**
     * Arc length in degrees of each divider tick.
     */
    private int mDividerSize;
    private int mDividersCount;
    /**
     * Degrees between consecutive dividers.
     */
    private int mDividerStepAngle;
    private int mDividerColor;
    private boolean mDividerDrawFirst;
    private boolean mDividerDrawLast;
    private boolean mLightEffectActive=false;
    private String Value_Text = "";
    /**
     * Created only by setLightEffect(true); onDraw uses it while mLightEffectActive is set.
     */
    LightEffect mLightEffect = null;

    public CustomGauge(Context context) {
        super(context);
        init();
    }

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The setters only store values here; the init call at the end is what turns the stroke
        // values into the paint.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomGauge, 0, 0);
        setStrokeWidth(a.getDimension(R.styleable.CustomGauge_gaugeStrokeWidth, 10));
        setStrokeColor(a.getColor(R.styleable.CustomGauge_gaugeStrokeColor, ContextCompat.getColor(context, android.R.color.darker_gray)));
        setStrokeCap(a.getString(R.styleable.CustomGauge_gaugeStrokeCap));
        setStartAngle(a.getInt(R.styleable.CustomGauge_gaugeStartAngle, 0));
        setSweepAngle(a.getInt(R.styleable.CustomGauge_gaugeSweepAngle, 360));
        setStartValue(a.getInt(R.styleable.CustomGauge_gaugeStartValue, 0));
        setEndValue(a.getInt(R.styleable.CustomGauge_gaugeEndValue, 1000));
        setPointSize(a.getInt(R.styleable.CustomGauge_gaugePointSize, 0));
        setPointStartColor(a.getColor(R.styleable.CustomGauge_gaugePointStartColor, ContextCompat.getColor(context, android.R.color.white)));
        setPointEndColor(a.getColor(R.styleable.CustomGauge_gaugePointEndColor, ContextCompat.getColor(context, android.R.color.white)));
        int mDividerSizeTemp = a.getInt(R.styleable.CustomGauge_gaugeDividerSize, 0);
        setDividerColor(a.getColor(R.styleable.CustomGauge_gaugeDividerColor, ContextCompat.getColor(context, android.R.color.white)));
        int mDividerStepTemp = a.getInt(R.styleable.CustomGauge_gaugeDividerStep, 0);
        setDividerDrawFirst(a.getBoolean(R.styleable.CustomGauge_gaugeDividerDrawFirst, true));
        setDividerDrawLast(a.getBoolean(R.styleable.CustomGauge_gaugeDividerDrawLast, true));
         // With a sweep of 270 and values from 0 to 1000, this gives 0.27 degrees per unit.
         mPointAngle = Math.abs(mSweepAngle) / (double)(mEndValue-mStartValue);
        // Dividers need both a size and a step; a step left at 0 draws none.
        if (mDividerSizeTemp > 0 && mDividerStepTemp > 0) {
            // Integer arithmetic: sweep 270, range 1000 and size 10 give 270 / (1000 / 10) = 2
            // degrees per tick, and step 10 gives 100 / 10 = 10 dividers placed 27 degrees apart.
            mDividerSize = mSweepAngle / (Math.abs(mEndValue - mStartValue) / mDividerSizeTemp);
            mDividersCount = 100 / mDividerStepTemp;
            mDividerStepAngle = mSweepAngle / mDividersCount;
        }
        Set_Desired_Width(450);
        Set_Desired_Height(325);
        Value_Text="";
        a.recycle();
        // Must run last, because it builds mPaint from the stroke values read above and puts
        // mValue and mPoint at the start.
        init();
    }

    /**
     * Rebuilds the stroke paint from the current fields and resets the value. A cap string other
     * than BUTT or ROUND keeps the Paint default cap. setStrokeWidth, setStartValue and
     * setEndValue call this, so they also discard the current value.
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setColor(mStrokeColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setAntiAlias(true);
        if (!TextUtils.isEmpty(mStrokeCap)) {
            if (mStrokeCap.equals("BUTT")) mPaint.setStrokeCap(Paint.Cap.BUTT);
            else if (mStrokeCap.equals("ROUND")) mPaint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            mPaint.setStrokeCap(Paint.Cap.BUTT);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mRect = new RectF();
        mValue = mStartValue;
        mPoint = mStartAngle;
    }

    /**
     * The effect gets the point colours and speed as they are at this call, so set the colours
     * first. Turning the effect off keeps the old object, but onDraw stops using it.
     */
    public void setLightEffect(boolean Active) {
        mLightEffectActive=Active;
        if (mLightEffectActive){
            mLightEffect = new LightEffect(mPointStartColor,mPointEndColor,mlightspeed);
        }
    }


    private int Get_Desired_Height() {
        return mHeight;
    }

    public void Set_Desired_Height(int desiredHeight) {
        mHeight = desiredHeight;
    }

    public void Set_Value_Text(String text) {
        Value_Text=text;
    }

    private int Get_Desired_Width() {
        return mWidth;
    }

    public void Set_Desired_Width(int desiredWidth) {
        mWidth = desiredWidth;
    }

    /**
     * EXACTLY takes the parent's size and AT_MOST caps the desired size, so a desired width of 450
     * with a limit of 300 gives 300. UNSPECIFIED uses the desired size as it is.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = Get_Desired_Width();
        int desiredHeight = Get_Desired_Height();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY) {
            width=widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, widthSize);
        }
        else {
            width= desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height=heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        }
        else {
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Paints in this order: value text, full background arc, value segment or marker, then
     * dividers; each layer covers the ones before it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the arc by a little less than the stroke width so the top of the stroke is not
        // cut; a 12 px stroke gives a 10 px offset.
        float offset = getStrokeWidth() / 1.2f;
        int size = getWidth() < getHeight() ? getWidth() : getHeight();
        float autoPadding = size - offset * 2;
        float realPadding = 0;
        // Sweeps of 180 degrees or less double the box. For example, a 450x325 view with a 12 px
        // stroke gives autoPadding 305, so the box is 610 px, runs from y 10 to 620 and has its
        // left edge at 225 - 305 = -80. Larger sweeps get a 305 px square whose left edge is at
        // 72.5.
        if (mSweepAngle <= 180) {
            realPadding = autoPadding;
        }
        float leftPadding = getWidth() / 2.0f - (autoPadding + realPadding) / 2.0f;
        float topPadding = offset;
        mRect.set(leftPadding, topPadding, leftPadding + autoPadding + realPadding, offset + autoPadding + realPadding);
        mPaint.setColor(mStrokeColor);
        mPaint.setShader(null);

        float place = getWidth() / 2.0f;
        // vertical centre of the arc's bounding box
        float y = offset + autoPadding + realPadding;

        // The later setColor wins, so the text is black. Its size scales with the arc: 5 + 305 / 3
        // ≈ 106.7 px in the example above.
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(5+autoPadding / 3);
        Rect bounds = new Rect();
        // Value_Text must be non-null here. It starts as "".
        textPaint.getTextBounds(Value_Text, 0, Value_Text.length(), bounds);

        // Centres the text horizontally and around y/2, half of the arc box's bottom edge. Half
        // the text height is added because drawText positions by baseline.
        canvas.drawText(Value_Text, (place - (float)bounds.width()/2 ), (y/2) + bounds.height()/2, textPaint);

        canvas.drawArc(mRect, mStartAngle, mSweepAngle, false, mPaint);
        mPaint.setColor(mPointStartColor);


        // With the effect on, LightEffect prepares the paint for the value arc. Otherwise a
        // gradient runs from the end colour at the bottom-right corner to the start colour at the
        // top-left.
        if (mLightEffectActive==true) mLightEffect.renderGradient(mPaint,getWidth(),getHeight());
        else mPaint.setShader(new LinearGradient(getWidth(), getHeight(), 0, 0, mPointEndColor, mPointStartColor, Shader.TileMode.CLAMP));

        // A positive point size draws a marker mPointSize degrees long centred on mPoint. If
        // centring would push it before the start angle, it starts at mPoint instead; for example,
        // size 10 with start 135 needs mPoint above 140 to be centred.
        if (mPointSize > 0) {
            if (mPoint > (mStartAngle + mPointSize / 2))
                canvas.drawArc(mRect, mPoint - mPointSize / 2, mPointSize, false, mPaint);
            else
                canvas.drawArc(mRect, mPoint, mPointSize, false, mPaint);
        } else {
            // Without a marker the arc fills from the start angle to mPoint, and a value equal to
            // the start draws a 1-degree sliver instead of nothing.
            if (mValue == mStartValue)
                canvas.drawArc(mRect, mStartAngle, 1, false, mPaint);
            else
                canvas.drawArc(mRect, mStartAngle, (mPoint - mStartAngle), false, mPaint);
        }


        // mDividerSize stays 0 unless the constructor derived it, so gauges built in code draw no
        // dividers.
        if (mDividerSize > 0) {
            mPaint.setColor(mDividerColor);
            mPaint.setShader(null);
            // With both ends drawn and 10 dividers this draws 11 ticks at start + 0, 27, ..., 270
            // degrees; turning off first or last removes the tick at that end.
            for (int i = (mDividerDrawFirst ? 0 : 1), len = mDividerDrawLast ? mDividersCount + 1 : mDividersCount; i < len; i++)
                canvas.drawArc(mRect, mStartAngle + mDividerStepAngle * i, mDividerSize, false, mPaint);
        }
        // Schedules another draw after each draw, so the view redraws continuously while the
        // effect is on.
        if (mLightEffectActive==true) invalidate();
        requestLayout();
    }

    /**
     * Maps the value linearly to an angle and truncates it to int; start angle 135, 0.27 degrees
     * per unit and value 500 give mPoint 270. Values outside the start..end range are not clamped.
     */
    public void setValue(int value) {
        this.mValue = value;
        this.mPoint = (int) (mStartAngle + (this.mValue - mStartValue) * mPointAngle);
        invalidate();
    }

    public int getValue() {
        return mValue;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * init also resets the value to the start, so call setValue after changing the stroke width.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.mStrokeWidth = strokeWidth;
        init();
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        // Takes effect on the next draw, because onDraw reapplies mStrokeColor.
        this.mStrokeColor = strokeColor;
    }

    public String getStrokeCap() {
        return mStrokeCap;
    }

    public void setStrokeCap(String strokeCap) {
        // Applied only the next time init runs, for example through setStrokeWidth.
        this.mStrokeCap = strokeCap;
    }

    public int getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(int startAngle) {
        this.mStartAngle = startAngle;
    }

    public int getSweepAngle() {
        return mSweepAngle;
    }

    public void setSweepAngle(int sweepAngle) {
        // Does not recompute mPointAngle; a later setEndValue does.
        this.mSweepAngle = sweepAngle;
    }

    public int getStartValue() {
        return mStartValue;
    }

    public void setStartValue(int startValue) {
        // Resets the value through init but leaves mPointAngle for setEndValue to recompute.
        this.mStartValue = startValue;
        init();
    }

    public int getEndValue() {
        return mEndValue;
    }

    public void setEndValue(int endValue) {
        // Uses the current start value and sweep, so set those first.
        this.mEndValue = endValue;
        mPointAngle = Math.abs(mSweepAngle) / (double)(mEndValue-mStartValue);
        init();
        invalidate();
    }

    public int getPointSize() {
        return mPointSize;
    }

    public void setPointSize(int pointSize) {
        this.mPointSize = pointSize;
    }

    public int getPointStartColor() {
        return mPointStartColor;
    }

    public void setPointStartColor(int pointStartColor) {
        this.mPointStartColor = pointStartColor;
    }

    public int getPointEndColor() {
        return mPointEndColor;
    }

    public void setPointEndColor(int pointEndColor) {
        this.mPointEndColor = pointEndColor;
    }

    public int getDividerColor() {
        return mDividerColor;
    }

    public void setDividerColor(int dividerColor) {
        this.mDividerColor = dividerColor;
    }

    public boolean isDividerDrawFirst() {
        return mDividerDrawFirst;
    }

    public void setDividerDrawFirst(boolean dividerDrawFirst) {
        this.mDividerDrawFirst = dividerDrawFirst;
    }

    public boolean isDividerDrawLast() {
        return mDividerDrawLast;
    }

    public void setDividerDrawLast(boolean dividerDrawLast) {
        this.mDividerDrawLast = dividerDrawLast;
    }
}
