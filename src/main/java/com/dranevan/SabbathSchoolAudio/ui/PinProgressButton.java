/*
 * Draws a checkable pin button in layers: a filled circle, a pie wedge for progress that starts at
 * the top and sweeps clockwise, the pin icon chosen by the checked state, and a shadow over all of
 * it. Max and progress start at 100 and 0. XML attributes can override them, and the setters
 * change them later and each trigger a redraw. Both values go into a SavedState when the view
 * saves its state and are read back from it on restore.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.dranevan.SabbathSchoolAudio.R;

/**
 * A checkable pin button that draws a circular progress indicator behind the pin icon.
 */
public class PinProgressButton extends CompoundButton {

    /**
     * onDraw picks exactly one of the pinned and unpinned drawables, based on isChecked().
     */
    private Drawable mPinnedDrawable;
    private Drawable mUnpinnedDrawable;
    private Drawable mShadowDrawable;

    private Paint mCirclePaint;
    private Paint mProgressPaint;

    /**
     * This is the side of the square area for the icon and shadow. It is taken from the shadow's
     * intrinsic width and is also used as the height.
     */
    private int mDrawableSize;
    /**
     * Diameter in pixels of the circle behind the pin, read from a dimension resource.
     */
    private int mInnerSize;

    /**
     * Progress is drawn as mProgress/mMax of a full turn, so mMax must be non-zero when onDraw
     * runs.
     */
    private int mMax;
    private int mProgress;

    /**
     * Both rectangles are reused on every onDraw so that no new objects are made for each frame.
     */
    private Rect mTempRect = new Rect();
    private RectF mTempRectF = new RectF();


    public PinProgressButton(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public PinProgressButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PinProgressButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {

        mMax = 100;
        mProgress = 0;

        Resources resources = getResources();

        int circleColor = resources.getColor(R.color.color_light);
        int progressColor = resources.getColor(R.color.color_dark);

        //See if styles were declared in XML
        if (attrs != null) {
            // Values are looked up in the XML attributes first, then in the style named by the
            // defStyle theme attribute.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinProgressButton, defStyle, 0);

            // Any attribute left out keeps the default set above.
            mMax = a.getInteger(R.styleable.PinProgressButton_max, mMax);
            mProgress = a.getInteger(R.styleable.PinProgressButton_progress, mProgress);
            circleColor = a.getColor(R.styleable.PinProgressButton_circleColor, circleColor);
            progressColor = a.getColor(R.styleable.PinProgressButton_progressColor, progressColor);

            a.recycle();
        }

        mPinnedDrawable = resources.getDrawable(R.drawable.pin_progress_pinned);
        // With this view as its callback, a drawable can ask the view to redraw, for example when
        // its state changes.
        mPinnedDrawable.setCallback(this);

        mUnpinnedDrawable = resources.getDrawable(R.drawable.pin_progress_unpinned);
        mUnpinnedDrawable.setCallback(this);

        mShadowDrawable = resources.getDrawable(R.drawable.pin_progress_shadow);
        mShadowDrawable.setCallback(this);

        mDrawableSize = mShadowDrawable.getIntrinsicWidth();
        mInnerSize = resources.getDimensionPixelSize(R.dimen.pin_progress_inner_size);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(circleColor);
        mCirclePaint.setAntiAlias(true);

        mProgressPaint = new Paint();
        mProgressPaint.setColor(progressColor);
        mProgressPaint.setAntiAlias(true);
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize gives mDrawableSize under wrap_content, the given size under an exact spec,
        // and the smaller of the two under an at-most limit.
        setMeasuredDimension(resolveSize(mDrawableSize, widthMeasureSpec), resolveSize(mDrawableSize, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Passes the view's state, such as pressed or checked, to each drawable that reacts to
        // state, so its look follows the button.
        if (mPinnedDrawable.isStateful())
            mPinnedDrawable.setState(getDrawableState());

        if (mUnpinnedDrawable.isStateful())
            mUnpinnedDrawable.setState(getDrawableState());

        if (mShadowDrawable.isStateful())
            mShadowDrawable.setState(getDrawableState());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Position the drawables
        mTempRect.set(0, 0, mDrawableSize, mDrawableSize);
        // Centers the icon area in the view. A 100-pixel-wide view with a 60-pixel drawable gets a
        // left offset of (100-60)/2 = 20.
        mTempRect.offset((getWidth() - mDrawableSize) / 2, (getHeight() - mDrawableSize) / 2);

        // Position and draw the circle
        mTempRectF.set(-.5f, -.5f, mInnerSize + .5f, mInnerSize + .5f);
        // Centers the circle's bounds, which the line above grew by half a pixel on each side.
        mTempRectF.offset((getWidth() - mInnerSize) / 2, (getHeight() - mInnerSize) / 2);
        canvas.drawArc(mTempRectF, 0, 360, true, mCirclePaint);
        // The wedge starts at -90 degrees, the top, and sweeps clockwise. Progress 25 of 100 gives
        // (25*360)/100 = 90 degrees. Integer division truncates, so 1 of 7 gives 51 degrees.
        canvas.drawArc(mTempRectF, -90, (mProgress * 360) / mMax, true, mProgressPaint);

        // Draw the pin icon
        Drawable pin = isChecked() ? mPinnedDrawable : mUnpinnedDrawable;
        // The pin is drawn after both arcs so it sits on top of them.
        pin.setBounds(mTempRect);
        pin.draw(canvas);

        // Draw the circle shadow over the pin
        mShadowDrawable.setBounds(mTempRect);
        mShadowDrawable.draw(canvas);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // When saving is turned off for this view, only the parent's state is returned, and max
        // and progress are not kept.
        if (!isSaveEnabled())
            return superState;

        SavedState savedState = new SavedState(superState);

        savedState.mMax = mMax;
        savedState.mProgress = mProgress;

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state this class did not create goes to the parent unchanged, and max and progress
        // stay as they are.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;

        // The parent must get back its own wrapped state, not the SavedState itself.
        super.onRestoreInstanceState(ss.getSuperState());

        mMax = ss.mMax;
        mProgress = ss.mProgress;
    }

    /**
     * Carries max and progress through a Parcel together with the parent view's state.
     */
    public static class SavedState extends View.BaseSavedState {

        private int mMax;
        private int mProgress;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order that writeToParcel writes, progress then max. Changing one
            // order without the other would swap the two values.
            mProgress = in.readInt();
            mMax = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mProgress);
            out.writeInt(mMax);
        }

        /**
         * The framework uses this Creator to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
