package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the meter views: a value between min and max, the meter's colours, widths and paints.
 * Subclasses lay out meterRectangle and draw the meter.
 */
public class SeekBar extends View {

    protected float min = 0;
    protected float max = 100;
    protected float value = 0;

    protected int meterColor = Color.rgb(0xFF, 0x98, 0x00);
    protected int meterBackgroundColor = Color.rgb(0xE0, 0xE0, 0xE0);
    protected float meterWidth;
    protected float meterBackgroundWidth;

    protected Paint meterPaint;
    protected Paint meterBackgroundPaint;
    protected Paint meterRectanglePaint;
    protected RectF meterRectangle = new RectF();
    protected boolean meterRectangleVisible = true;

    public SeekBar(Context context) {
        this(context, null);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        meterWidth = 8 * density;
        meterBackgroundWidth = 12 * density;
        initPainters();
    }

    /**
     * Builds the paints from the current colours.
     */
    protected void initPainters() {
        meterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        meterPaint.setColor(meterColor);
        meterBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        meterBackgroundPaint.setColor(meterBackgroundColor);
        meterRectanglePaint = new Paint();
        meterRectanglePaint.setStyle(Paint.Style.STROKE);
        meterRectanglePaint.setColor(Color.LTGRAY);
    }

    /**
     * Keeps the value within min and max.
     */
    public void setValue(float value) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public float getValue() {
        return value;
    }
}
