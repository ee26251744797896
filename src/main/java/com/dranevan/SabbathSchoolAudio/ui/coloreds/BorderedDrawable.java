/*
 * Builds a rectangle drawable with a colored border by stacking two plain rectangle shapes in a
 * LayerDrawable. The border color paints the bottom layer across the whole bounds, and the fill
 * color paints the top layer, inset on each side so a strip of the border shows around it.
 */
package com.dranevan.SabbathSchoolAudio.ui.coloreds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;

public class BorderedDrawable {

    /**
     * Gives a one-unit border on all four sides.
     */
    public static Drawable getDrawable(Context context, int fillColor, int borderColor) {
        return getDrawable(context, fillColor, borderColor, 1, 1, 1, 1);
    }

    /**
     * fillColor and borderColor are color resource ids resolved through the context's Resources.
     * Each d-argument multiplies the 1dp border width for its side, so 0 leaves no border there;
     * e.g. on a 2.0-density screen, dleft 3 gives a 6-pixel left inset.
     */
    public static Drawable getDrawable(Context context, int fillColor, int borderColor, int dleft, int dtop, int dright, int dbottom) {
        Resources resources = context.getResources();

        ShapeDrawable fill = new ShapeDrawable(new RectShape());
        fill.getPaint().setColor(resources.getColor(fillColor));

        // One dp in pixels, truncated by the int cast; at density 1.5 this is 1.
        int borderWidthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
        ShapeDrawable border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(resources.getColor(borderColor));

        // Layer 0 draws first, so the border lies under the fill, and index 1 in setLayerInset
        // below refers to the fill.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { border, fill });

        int left = borderWidthInPixels * dleft;
        int top = borderWidthInPixels * dtop;
        int right = borderWidthInPixels * dright;
        int bottom = borderWidthInPixels * dbottom;
        layerDrawable.setLayerInset(1, left, top, right, bottom);
        fill.setPadding(left, top, right, bottom);
        border.setPadding(left, top, right, bottom);
        return layerDrawable;
    }



}
