/*
 * Tints an ImageButton by applying a color filter to its image.
 */
package com.dornevia.whitebox.core.utilities;

import android.widget.ImageButton;

public class UI {
    public static void tintImageButtonSource(ImageButton imageButton, int color) {
        imageButton.setColorFilter(color);
    }
}
