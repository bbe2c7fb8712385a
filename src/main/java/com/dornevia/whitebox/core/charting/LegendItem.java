package com.dornevia.whitebox.core.charting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * A legend entry: a square marker in the text colour (give it the series colour) before the text.
 * The marker is filled while the item is checked and empty otherwise. A click does not change the
 * state by itself; the chart helper that listens to it does.
 */
public class LegendItem extends TextView implements Checkable {
    private final GradientDrawable marker = new GradientDrawable();
    private boolean checked = true;

    public LegendItem(Context context) {
        super(context);
        init();
    }

    public LegendItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LegendItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int size = Math.round(getTextSize() * 0.8f);
        marker.setSize(size, size);
        setCompoundDrawablePadding(size / 2);
        setCompoundDrawablesWithIntrinsicBounds(marker, null, null, null);
        showState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        showState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void showState() {
        int color = getCurrentTextColor();
        marker.setColor(checked ? color : Color.TRANSPARENT);
        marker.setStroke(Math.max(1, Math.round(getTextSize() / 10)), color);
    }
}
