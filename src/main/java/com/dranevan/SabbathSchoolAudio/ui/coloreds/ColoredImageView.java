/*
 * An ImageView that tints its image with the app's dark color and switches to the platform's
 * darker gray while pressed. Each constructor sets the dark tint once, and onDraw then picks the
 * tint from the pressed state at the start of every draw, so a press shows on the next redraw.
 */
package com.dranevan.SabbathSchoolAudio.ui.coloreds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dranevan.SabbathSchoolAudio.R;

public class ColoredImageView extends ImageView {

    public ColoredImageView(Context context) {
        super(context);
        setEnabled(true);
        // Skipped in the layout editor's preview, where isInEditMode is true.
        if (!isInEditMode())
            setColorFilter(context.getResources().getColor(R.color.color_dark), PorterDuff.Mode.SRC_ATOP);
    }

    public ColoredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(true);
        if (!isInEditMode())
            setColorFilter(context.getResources().getColor(R.color.color_dark), PorterDuff.Mode.SRC_ATOP);
    }

    public ColoredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setEnabled(true);
        if (!isInEditMode())
            setColorFilter(context.getResources().getColor(R.color.color_dark), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // SRC_ATOP paints the color only over the image's non-transparent pixels, so the icon
        // keeps its outline.
        if (isPressed())
            setColorFilter(getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        else
            setColorFilter(getContext().getResources().getColor(R.color.color_dark), PorterDuff.Mode.SRC_ATOP);
        super.onDraw(canvas);
    }
}
