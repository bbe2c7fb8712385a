/*
 * Shows an integer power as "N W" in a dark-grey monospace face. setPower rebuilds the text and
 * invalidates, and onDraw fits the text with drawCentred, a package-level helper that
 * EnergyCounter uses too.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * LCD-like readout of the instantaneous power in watts.
 */
public class PowerLcdView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "0 W";

    public PowerLcdView(Context context) {
        this(context, null);
    }

    public PowerLcdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerLcdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
    }

    public void setPower(int power) {
        text = power + " W";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCentred(canvas, paint, text, getWidth(), getHeight());
    }

    /**
     * Draws the text centred, as large as 60% of the height allows within 90% of the width.
     */
    static void drawCentred(Canvas canvas, Paint paint, String text, int width, int height) {
        // The size is reset on every draw, so a shorter text grows back to 60% of the height.
        paint.setTextSize(height * 0.6f);
        float textWidth = paint.measureText(text);
        if (textWidth > width * 0.9f) {
            // Scales the size by the ratio of allowed to measured width. For example, width 200
            // allows 180 px, so text measuring 240 px at size 60 becomes size 45.
            paint.setTextSize(paint.getTextSize() * width * 0.9f / textWidth);
        }
        // ascent is negative, so (height - ascent - descent) / 2 places the baseline where the
        // glyphs are centred vertically.
        canvas.drawText(text, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
