/*
 * Draws an energy amount, set in Wh, as a centred kWh readout with three decimals. It uses
 * PowerLcdView's drawCentred for sizing, so it sits in the same space as the power readout.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Counter readout of an energy amount given in Wh, shown in kWh.
 */
public class EnergyCounter extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at the zero reading, so the view has text to draw before setText is ever called.
     */
    private String text = format(0);

    public EnergyCounter(Context context) {
        this(context, null);
    }

    public EnergyCounter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnergyCounter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
    }

    /**
     * @param energy Wh, e.g. 1500 shows 1.500 kWh
     */
    public void setText(long energy) {
        text = format(energy);
        invalidate();
    }

    private static String format(long energy) {
        // Dividing by 1000.0 gives a double, so the fraction survives: 1234 Wh gives 1.234 kWh.
        // The decimal separator follows the default locale.
        return String.format(Locale.getDefault(), "%.3f kWh", energy / 1000.0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PowerLcdView.drawCentred(canvas, paint, text, getWidth(), getHeight());
    }
}
