package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * TextView that can switch to one of the Roboto fonts shipped in assets/fonts.
 */
public class RobotoTextView extends TextView {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public RobotoTextView(Context context) {
        super(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param fontName file name without extension under assets/fonts, e.g. "RobotoCondensed-Bold"
     */
    public void setRobotoFont(String fontName) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName + ".ttf");
            typefaces.put(fontName, typeface);
        }
        setTypeface(typeface);
    }
}
