package com.norbenex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class InteractiveImageView extends ImageView {
    private static final String LOG_TAG = "InteractiveImageView";

    private static final boolean DEBUG_TOUCH    = false;

    private static final float DEFAULT_MIN_ZOOM_FACTOR = 1.0f;
    private static final float DEFAULT_MAX_ZOOM_FACTOR = 5.0f;

    private float mMinZoomFactor;
    private float mMaxZoomFactor;
    private boolean mInteractionEnabled;
    private GestureDetector mGestureDetector;
    private GestureListener mGestureListener;
    private ScaleGestureDetector mScaleGestureDetector;
    private ScaleGestureListener mScaleGestureListener;

    /**
     * Reference scale factor for base image. Set when view size is set,
     * or when the bitmap is set if the view is already sized.
     */
    private float mBaseImageScaleFactor;

    /**
     * Minimum scale factor for base image based on zoom min.
     * Set when mBaseImageScaleFactor is calculated and when zoom bounds are set.
     */
    private float mMinImageScaleFactor;

    /** Maximum scale factor for base image based on zoom max.
     * Set when mBaseImageScaleFactor is calculated and when zoom bounds are set.
     */
    private float mMaxImageScaleFactor;

    /**
     * The current image scale factor for the user-interactive image.
     */
    protected float mImageScaleFactor;

    /**
     * The current bounds of the user-interactive image.
     */
    protected Rect mScaledImageBounds;

    protected int mViewWidth;
    private int mViewWidthMinus1;
    protected int mViewHeight;
    private int mViewHeightMinus1;
    protected int mViewHalfWidth;
    protected int mViewHalfHeight;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public InteractiveImageView(Context context) {
        super(context);
        initInteractiveImageView(context);
    }

    /**
     * Constructor.
     *
     * @param context
     * @param attrs
     */
    public InteractiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInteractiveImageView(context);
    }

    /**
     * Constructor.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public InteractiveImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInteractiveImageView(context);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        mViewWidth  = width;
        mViewHeight = height;
        // The minus-1 values are the last pixel indices, used as the right and bottom limits in
        // adjustScaledImageBounds.
        mViewWidthMinus1  = mViewWidth  - 1;
        mViewHeightMinus1 = mViewHeight - 1;
        mViewHalfWidth    = mViewWidth  >>> 1;
        mViewHalfHeight   = mViewHeight >>> 1;

        // Image bounds, scaling factors, min/max scales invalid
        calculateScaleFactors();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // Image bounds, scaling factors, min/max scales invalid
        calculateScaleFactors();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background and drawable are drawn here into mScaledImageBounds instead of calling
        // super.onDraw, so ImageView's scale type and matrix have no effect.
        final Drawable background = getBackground();
        if (background != null) {
            background.draw(canvas);
        }
        final Drawable image = getDrawable();
        // Bounds stay null until calculateScaleFactors sees both a sized view and a drawable with
        // a positive intrinsic size.
        if (image != null && mScaledImageBounds != null) {
            image.setBounds(mScaledImageBounds);
            image.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (mInteractionEnabled) {
            // |= always evaluates its right side, so the gesture detector also sees events the
            // scale detector consumed.
            consumed |= mScaleGestureDetector.onTouchEvent(event);
            consumed |= mGestureDetector.onTouchEvent(event);
        }
        // The superclass only sees events the detectors did not consume
        return consumed || super.onTouchEvent(event);
    }

    private void initInteractiveImageView(Context context) {
        // Before sizing, mBaseImageScaleFactor is 0, so setZoomBounds clamps this to 0 until
        // calculateScaleFactors resets it.
        mImageScaleFactor = DEFAULT_MIN_ZOOM_FACTOR;
        setZoomBounds(DEFAULT_MIN_ZOOM_FACTOR, DEFAULT_MAX_ZOOM_FACTOR);
        mInteractionEnabled = true;
        mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScaleGestureListener = new ScaleGestureListener();
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
    }

    /**
     * Set the zoom bounds.
     *
     * @param newMinZoomFactor The new min zoom factor.
     * @param newMaxZoomFactor The new max zoom factor.
     */
    public void setZoomBounds(float newMinZoomFactor, float newMaxZoomFactor) {
        // Equal bounds are allowed and fix the zoom at one level.
        if (newMinZoomFactor > newMaxZoomFactor) {
            throw new IllegalArgumentException("Invalid zoom bounds: " + newMinZoomFactor + ", " + newMaxZoomFactor);
        }
        mMinZoomFactor = newMinZoomFactor;
        mMaxZoomFactor = newMaxZoomFactor;

        // Zoom factors are relative to the fit-to-view scale. A base of 1.25 with a max zoom of 5
        // gives a max image scale of 6.25.
        calculateScaledImageBounds();

        // Impose new minimums and maximums for the image scaling
        setImageScaleFactor(mImageScaleFactor);
        // The rect is resized to the clamped factor, then its position is corrected.
        final Drawable image = getDrawable();
        if (mScaledImageBounds != null && image != null) {
            mScaledImageBounds.right = mScaledImageBounds.left + (int)(image.getIntrinsicWidth() * mImageScaleFactor);
            mScaledImageBounds.bottom = mScaledImageBounds.top + (int)(image.getIntrinsicHeight() * mImageScaleFactor);
        }
        adjustScaledImageBounds();
    }

    /**
     * Calculate the min/max image scale factors derived from the base image
     * scale factor and the zoom bounds.
     */
    public void calculateScaledImageBounds() {
        mMinImageScaleFactor = mMinZoomFactor * mBaseImageScaleFactor;
        mMaxImageScaleFactor = mMaxZoomFactor * mBaseImageScaleFactor;
    }

    /* adjustScaledImageBounds()
     *
     * Centres the scaled image along each axis where it is smaller than the view,
     * otherwise shifts it so that it does not leave a gap at the view edges.
     */
    private void adjustScaledImageBounds() {
        if (mScaledImageBounds == null) {
            return;
        }
        int newImageWidth = mScaledImageBounds.right  - mScaledImageBounds.left;
        // When narrower than the view, the image is centred. Halving drops an odd pixel, so a
        // width of 301 becomes 300.
        if (newImageWidth < mViewWidth) {
            final int newImageHalfWidth = newImageWidth >>> 1;
            mScaledImageBounds.left = mViewHalfWidth - newImageHalfWidth;
            mScaledImageBounds.right= mViewHalfWidth + newImageHalfWidth;
        }
        else if (mScaledImageBounds.left > 0) {
            mScaledImageBounds.right -= mScaledImageBounds.left;
            mScaledImageBounds.left = 0;
        }
        else if (mScaledImageBounds.right < mViewWidthMinus1) {
            // The right edge is held at the last pixel index. With a view 1080 wide and right at
            // 900, the image shifts 179 pixels right.
            mScaledImageBounds.left += mViewWidthMinus1 - mScaledImageBounds.right;
            mScaledImageBounds.right = mViewWidthMinus1;
        }

        int newImageHeight = mScaledImageBounds.bottom - mScaledImageBounds.top;
        if (newImageHeight < mViewHeight) {
            final int newImageHalfHeight = newImageHeight >>> 1;
            mScaledImageBounds.top = mViewHalfHeight - newImageHalfHeight;
            mScaledImageBounds.bottom = mViewHalfHeight + newImageHalfHeight;
        }
        else if (mScaledImageBounds.top > 0) {
            mScaledImageBounds.bottom -= mScaledImageBounds.top;
            mScaledImageBounds.top = 0;
        }
        else if (mScaledImageBounds.bottom < mViewHeightMinus1) {
            mScaledImageBounds.top += mViewHeightMinus1 - mScaledImageBounds.bottom;
            mScaledImageBounds.bottom = mViewHeightMinus1;
        }
    }

    /**
     * Calculate scaling factors based on current view and image size.
     */
    private void calculateScaleFactors() {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        final int availableViewWidth = (mViewWidth - paddingLeft - paddingRight);
        final int availableViewHeight = (mViewHeight - paddingTop - paddingBottom);
        // This returns without touching bounds while the view has no usable height, for example
        // before the first layout.
        if (availableViewHeight < 1) {
            return;
        }

        // Determine view bounds that the image is fit to
        final float viewAspectRatio = (float)availableViewWidth / (float)availableViewHeight;
        Drawable image = getDrawable();
        if (image == null) {
            return;
        }
        final int imageWidth = image.getIntrinsicWidth();
        final int imageHeight = image.getIntrinsicHeight();
        if (imageHeight < 1 || imageWidth < 1) {
            return;
        }

        // Fit image to view along one of its dimensions
        final float imageAspectRatio = (float)imageWidth / (float)imageHeight;
        // An image relatively taller than the view is fitted to the height. A 1000x500 view and a
        // 400x400 image give scale 1.25, a 500x500 image centred at left 250.
        if (imageAspectRatio < viewAspectRatio) {
            // Fit image to view vertically
            mBaseImageScaleFactor = (float)(mViewHeight - paddingBottom - paddingTop) / (float)imageHeight;
        }
        else {
            // Fit image to view horizontally
            mBaseImageScaleFactor = (float)(mViewWidth - paddingRight - paddingLeft) / (float)imageWidth;
        }

        // recalculate the min/max zoom after the base scale factor has been updated
        // mMinImageScaleFactor and mMaxImageScaleFactor
        calculateScaledImageBounds();

        // Reset scale factor
        mImageScaleFactor = mBaseImageScaleFactor;

        // Calculate rect in center of view
        mScaledImageBounds = new Rect(0, 0, (int)(imageWidth * mBaseImageScaleFactor),
                                      (int)(imageHeight * mBaseImageScaleFactor));

        // The rect is built at the origin, and this call centres or pins it.
        adjustScaledImageBounds();
    }

    /**
     * Set the image scale factor, constrained to the min/max
     * bounds for the image.
     *
     * @param scaleFactor The new image scale factor.
     */
    private void setImageScaleFactor(float scaleFactor) {
        if (scaleFactor < mMinImageScaleFactor) {
            mImageScaleFactor = mMinImageScaleFactor;
        }
        else if (scaleFactor > mMaxImageScaleFactor) {
            mImageScaleFactor = mMaxImageScaleFactor;
        }
        else {
            mImageScaleFactor = scaleFactor;
        }
    }

    private void onSingleTapUp(float screenX, float screenY) {
        // Taps outside the image, or before bounds exist, report image coordinates -1, -1. Inside,
        // left -200 and scale 2.5 map screen x 300 to image x 200.
        if (mScaledImageBounds != null && mScaledImageBounds.contains((int) screenX, (int) screenY)) {
            // compute untransformed pixel coordinates of what the user tapped
            int imageX = (int)((screenX - mScaledImageBounds.left) / mImageScaleFactor);
            int imageY = (int)((screenY - mScaledImageBounds.top) / mImageScaleFactor);
            onSingleTapUp(screenX, screenY, imageX, imageY);
        }
        else {
            // unhandled
            onSingleTapUp(screenX, screenY, -1, -1);
        }
    }

    public void setInteractionEnabled(boolean isEnabled) {
        mInteractionEnabled = isEnabled;
    }

    /**
     * Default implementation is empty, provided for override.
     *
     * @param screenX The screen X where the tap up happened
     * @param screenY The screen Y where the tap up happened
     * @param imageX The image X where the tap up happened
     * @param imageY The image Y where the tap up happened
     */
    protected void onSingleTapUp(float screenX, float screenY, int imageX, int imageY) {

    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale (ScaleGestureDetector detector) {
            if (mInteractionEnabled && mScaledImageBounds != null && getDrawable() != null) {
                // Figure out where the focus point is within the scaled image and
                // compute the offset from its left and top so that when we scale
                // everything we keep the focus at the same place.
                final float focusX = detector.getFocusX();
                final float focusY = detector.getFocusY();
                // These are the image-pixel coordinates under the focus. Rebuilding the rect
                // around them keeps that pixel under the fingers: focus 500, left 100 and scale 2
                // give pixel 200, and at scale 3 left becomes -100.
                final float fractionX = (focusX - mScaledImageBounds.left) / mImageScaleFactor;
                final float fractionY = (focusY - mScaledImageBounds.top) / mImageScaleFactor;
                // Because onScale returns true, getScaleFactor is relative to the previous event.
                // It is multiplied onto the current factor and then clamped to the zoom limits.
                setImageScaleFactor(mImageScaleFactor * detector.getScaleFactor());
                Drawable drawable = getDrawable();
                final int left = (int)(focusX - (fractionX * mImageScaleFactor));
                final int right = (int)(focusX + ((drawable.getIntrinsicWidth() - fractionX) * mImageScaleFactor));
                final int top = (int)(focusY - (fractionY * mImageScaleFactor));
                final int bottom = (int)(focusY + ((drawable.getIntrinsicHeight() - fractionY) * mImageScaleFactor));
                mScaledImageBounds = new Rect(left, top, right, bottom);
                adjustScaledImageBounds();
                invalidate();
            }
            return true;
        }
    }

    /* GestureListener
     *
     * Private class for handling tap and drag interaction on the image.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (mInteractionEnabled) {
                InteractiveImageView.this.onSingleTapUp(event.getX(), event.getY());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (mInteractionEnabled && mScaledImageBounds != null) {
                // distanceX and distanceY are the scroll since the last event, positive when the
                // finger moves left or up, so subtracting moves the image with the finger. The int
                // fields drop fractional pixels on each event.
                mScaledImageBounds.left -= distanceX;
                mScaledImageBounds.right -= distanceX;
                mScaledImageBounds.top -= distanceY;
                mScaledImageBounds.bottom -= distanceY;
                // The edges are re-pinned after the drag so no gap opens at the view edges.
                adjustScaledImageBounds();
                invalidate();
            }
            return true;
        }
    }
}
