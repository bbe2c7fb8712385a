package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.devices.ChronoInterval;

import java.util.ArrayList;

/**
 * One day of a chrono as a vertical bar, 00:00 at the top and 24:00 at the bottom. Each item is a
 * segment filled with the drawable of its state (getFillDrawables()[state]).
 */
public abstract class ChronoDayBar extends View {

    protected ArrayList<ChronoItem> items = new ArrayList<>();

    public ChronoDayBar(Context context) {
        this(context, null);
    }

    public ChronoDayBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChronoDayBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            initializeForEditor();
        }
    }

    /**
     * Drawable resources indexed by item state.
     */
    public abstract int[] getFillDrawables();

    /**
     * Fills items with a sample day for the layout editor.
     */
    protected abstract void initializeForEditor();

    public void setItems(ArrayList<ChronoItem> items) {
        this.items = items;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] fills = getFillDrawables();
        int height = getHeight();
        for (ChronoItem item : items) {
            ChronoInterval interval = item.getChronoInterval();
            // An end of 00:00 means the end of the day.
            float end = Math.min(interval.getEndPercentage(), 1f);
            Drawable fill = ContextCompat.getDrawable(getContext(), fills[item.getState()]);
            fill.setBounds(0, Math.round(interval.getStartPercentage() * height), getWidth(), Math.round(end * height));
            fill.draw(canvas);
        }
    }
}
