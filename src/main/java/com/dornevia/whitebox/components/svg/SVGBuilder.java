package com.dornevia.whitebox.components.svg;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

/**
 * Reads an SVG with the androidsvg library.
 */
public class SVGBuilder {

    private Resources resources;
    private int resId;

    public SVGBuilder readFromResource(Resources resources, int resId) {
        this.resources = resources;
        this.resId = resId;
        return this;
    }

    /**
     * @throws IllegalArgumentException when the resource is not a valid SVG
     */
    public SVG build() {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId));
        } catch (SVGParseException e) {
            throw new IllegalArgumentException("Invalid SVG resource " + resId, e);
        }
    }
}
