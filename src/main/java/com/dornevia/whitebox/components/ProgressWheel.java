/*
 * Draws a quarter arc inside the padding and moves it 6 degrees per frame. Each onDraw posts a
 * delayed invalidate about 16 ms later, which keeps the loop going. stopSpinning clears the flag,
 * so the next draw paints nothing and schedules no further frame, which ends the loop.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc shown while a command runs; it spins from creation until stopSpinning.
 */
public class ProgressWheel extends View {

    private static final int FRAME_MS = 16;
    private static final float STEP_DEGREES = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float angle = 0;
    /**
     * Starts true, so a new wheel spins from its first draw.
     */
    private boolean spinning = true;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!spinning) {
            return;
        }
        // Insets by the stroke width so the stroke, which is centred on the arc's path, stays
        // inside the view.
        float inset = paint.getStrokeWidth();
        arc.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(arc, angle, 90, false, paint);
        // Wraps at 360 to keep the angle bounded. For example, 354 + 6 gives 0.
        angle = (angle + STEP_DEGREES) % 360;
        // Each frame schedules the next one, so the animation continues only while draws keep
        // happening and spinning stays true.
        postInvalidateDelayed(FRAME_MS);
    }
}
