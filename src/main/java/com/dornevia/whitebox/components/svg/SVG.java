package com.dornevia.whitebox.components.svg;

import android.graphics.Picture;

/**
 * A parsed SVG image rendered to a Picture.
 */
public class SVG {

    private final Picture picture;

    SVG(com.caverock.androidsvg.SVG svg) {
        picture = svg.renderToPicture();
    }

    public Picture getPicture() {
        return picture;
    }
}
