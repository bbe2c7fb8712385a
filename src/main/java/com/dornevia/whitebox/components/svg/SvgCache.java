package com.dornevia.whitebox.components.svg;

import android.content.res.Resources;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.util.SparseArray;

/**
 * Parses each SVG resource once; every caller gets its own drawable of the shared picture.
 */
public class SvgCache {

    private static final SparseArray<Picture> pictures = new SparseArray<>();

    private SvgCache() {
    }

    public static synchronized PictureDrawable getSvgPictureDrawable(Resources resources, int resId) {
        Picture picture = pictures.get(resId);
        if (picture == null) {
            picture = new SVGBuilder().readFromResource(resources, resId).build().getPicture();
            pictures.put(resId, picture);
        }
        return new PictureDrawable(picture);
    }
}
