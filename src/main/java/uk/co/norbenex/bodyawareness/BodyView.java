package uk.co.norbenex.bodyawareness;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.norbenex.widget.InteractiveImageView;

import java.util.List;

import jl.android.animation.UIFloatPropertyAnimator;
import jl.animation.IFloatPropertySetter;

import uk.co.norbenex.R;

/** An {@code ImageView} that zooms and pans, and on which "sensations" are drawn. Listeners will be
 * notified of taps on the view. */
public class BodyView extends InteractiveImageView {

	private static final String LOG_TAG = BodyView.class.getSimpleName();

	/** Preferred zoom range for this view. */
	private static final float MIN_ZOOM_FACTOR = 1.0f;
	private static final float MAX_ZOOM_FACTOR = 5.0f;

	/** Length, in milliseconds, for highlight's line drawing animation. */
	private static final long HIGHLIGHT_LINE_ANIMATION_DURATION = 50;

	/** Length, in milliseconds, for highlight's fade-in animation. */
	private static final long HIGHLIGHT_SENSATION_ANIMATION_DURATION = 100;
	
	/** Alpha value defined by Drawable to indicate that it's drawn pixel should be fully transparent. */
	private static final int ALPHA_FULLY_TRANSPARENT = 0;

	/** Alpha value defined by Drawable to indicate that it's drawn should be fully opaque. */
	private static final int ALPHA_FULLY_OPAQUE = 255;

	/** Enables debugging of touch events. */
	private static final boolean DEBUG_TOUCH = true;

	/** If a (the) tap pixel in the image has an alpha value less than this then it is regarded a
	 * transparent. Bodies tend to have a more-or-less opaque outline, within a transparent layer
	 * (the touch area). */
	private static final int TAP_ALPHA_THRESHOLD = 5;
	
	/** Types of body "side" that might be under a touch or where a sensation can occur. */
	public static enum Side {LEFT, RIGHT};

	/** The list of sensations to draw. May not be {@code null} for drawing, taps, etc. to occur. */
	private List<Sensation> mSensationList;

	private BodySensationsListener mOnTapListener;

	/** Drawable used to draw sensations. */
	private BitmapDrawable mSensationDrawable;

	/** Bounds in view coordinates of the sensation being drawn. This is persisted in a member field
	 * to avoid creating a new Rect in onDraw(). */
	private Rect mSensationBoundsRect;

	/** Half dimensions of the bitmap used for drawing sensations. */
	private int mSensationBitmapHalfWidth, mSensationBitmapHalfHeight;

	/** Paint for drawing lines that highlight selected sensations. */
	private Paint mHighlightLinePaint;

	private Sensation mHighlightSensation;
	private Side mHighlightSide;
	private Sensation mEditSensation;
	
	private int mHighlightSensationAlpha;
	private float mHighlightLineProportion;

	/**
	 * All constructors share the same setup, so the view works whether inflated from layout or
	 * created in code.
	 */
	public BodyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialise(context);
	}

	public BodyView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialise(context);
	}

	public BodyView(Context context) {
		super(context);

		initialise(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Offset needed to make sensation bitmap strike "through" point of sensation, given where its
		// origin or anchor point is. Do this once not inside the sensation loop!
		final float sensationImageHalfWidth =  mSensationBitmapHalfWidth * mImageScaleFactor,
				sensationImageHalfHeight = mSensationBitmapHalfHeight * mImageScaleFactor;

		getResources();

		if (mSensationList != null) {
			for (Sensation sensation : mSensationList) {
				// Where to draw the sensation on the screen (or offscreen if user has scrolled).
				float imageX = sensation.getImageX() * mImageScaleFactor,
						imageY = sensation.getImageY() * mImageScaleFactor,
						sensationDrawX = imageX + mScaledImageBounds.left,
						sensationDrawY = imageY + mScaledImageBounds.top;
				// The bounds are centred on the sensation point. For example, with a half width of
				// 16, a scale of 2 and drawX 300, left is 268 and right is 332.
				mSensationBoundsRect.left = (int) (sensationDrawX - sensationImageHalfWidth);
				mSensationBoundsRect.right = (int) (sensationDrawX + sensationImageHalfWidth);
				mSensationBoundsRect.top = (int) (sensationDrawY - sensationImageHalfHeight);
				mSensationBoundsRect.bottom = (int) (sensationDrawY + sensationImageHalfHeight);
				mSensationDrawable.setBounds(mSensationBoundsRect);
				// Tint the sensation drawable with its type's colour.
				String colourString = sensation.getType().getColour();
				// Color.parseColor throws on a colour string it cannot parse, so every type's
				// colour must be valid.
				mSensationDrawable.setColorFilter(Color.parseColor(colourString), PorterDuff.Mode.SRC_ATOP);
				// The one drawable is reused for every sensation, so alpha must be set in both
				// branches or the highlight alpha would carry over to the sensations drawn after
				// it.
				if (mHighlightSensation == sensation) {
					mSensationDrawable.setAlpha(mHighlightSensationAlpha);
					// Draw the horizontal line the highlights which side the sensation is on.
					mHighlightLinePaint.setColor(Color.parseColor(colourString));
					// Line alpha rises with its length: a proportion of 0.5 gives alpha 127.
					mHighlightLinePaint.setAlpha((int) (mHighlightLineProportion * ALPHA_FULLY_OPAQUE));
					// Only draw the line to the avatar's/model's right or left depending on which
					// side of her it was touched.
					int lineStartX, lineEndX;
					if (mHighlightSide == Side.LEFT) {
						lineStartX = 0;
						// The line grows from the left edge. For example, with a proportion of 0.5
						// and the sensation at x 400, it runs from 0 to 200.
						lineEndX = (int) (mHighlightLineProportion * sensationDrawX);
					} else {
						lineStartX = mViewWidth;
						// The line grows inward from the right edge. For example, with a view
						// width of 1000, the sensation at x 600 and a proportion of 0.5, it runs
						// from 1000 to 800.
						lineEndX = mViewWidth - (int) (mHighlightLineProportion * (mViewWidth - sensationDrawX));
					}
					canvas.drawLine(lineStartX, sensationDrawY, lineEndX, sensationDrawY, mHighlightLinePaint);
				} else {
					mSensationDrawable.setAlpha(ALPHA_FULLY_OPAQUE);
				}
				mSensationDrawable.draw(canvas);
			}		
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onSingleTapUp(float touchViewX, float touchViewY, int bitmapX, int bitmapY) {
		// User may have tapped on the padding or otherwise outside the image's bounds.
		if (bitmapX < 0 || bitmapY < 0) {
			return;
		}
		// Get the pixel at that point in the bitmap and check for opacity; we need to ignore touches
		// in the transparent area around the bitmap image.
		Drawable drawable = getDrawable();
		if (drawable == null || !(drawable instanceof BitmapDrawable)) {
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null) {
			return;
		}
		int pixel = bitmap.getPixel(bitmapX, bitmapY);
		// getPixel returns ARGB, so the top byte is alpha; 0x80FFFFFF gives 128.
		int alpha = (pixel >>> 24) & 0xFF;
		if (alpha < TAP_ALPHA_THRESHOLD) {
			return;
		}

		// The side follows which half of the view was tapped, not the position on the image, so
		// zoom and pan affect it.
		Side side = (touchViewX > mViewHalfWidth) ? Side.RIGHT : Side.LEFT;
		if (mOnTapListener != null) {
			mOnTapListener.bvlOnSingleTapUp();

			// Any tap occuring near X and Y of an existing sensation is treated as editing it.
			int halfWidth = getSensationBitmapHalfWidth(), halfHeight = getSensationBitmapHalfHeight();
			mEditSensation = null;
			// The hit box is in bitmap pixels, uses the unscaled sensation half size and includes
			// its edges. The first match in list order wins. With a half width of 16 and a
			// sensation at x 100, taps from 84 to 116 edit it.
			for (Sensation sensation : mSensationList) {
				int sensationX = sensation.getImageX(), sensationY = sensation.getImageY();
				if (bitmapX >= sensationX - halfWidth && bitmapX <= sensationX + halfWidth &&
					bitmapY >= sensationY - halfHeight && bitmapY <= sensationY + halfHeight) {
					mEditSensation = sensation;
					mOnTapListener.bvlOnEditSensation(side, mEditSensation);
					// An edited sensation is highlighted fully opaque at once, while a new one
					// starts transparent.
					setHighlight(mEditSensation, side, true);
					break;
				}
			}
			// User has not tapped close to an exsiting sensation: create a new one.
			if (mEditSensation == null && mOnTapListener.canAddSensation()) {
				// The default type for new sensations is the last type in the list.
				SensationType[] sensationTypes = mOnTapListener.getSensationTypes();
				// getSensationTypes() must return at least one type, or this index throws.
				SensationType defaultSensationType = sensationTypes[sensationTypes.length - 1];
				mEditSensation = new Sensation(defaultSensationType, bitmapX, bitmapY);
				// This appends to the list passed to setSensations, so the caller sees the new
				// sensation.
				mSensationList.add(mEditSensation);
				mOnTapListener.bvlOnNewSensation(side, mEditSensation);
				setHighlight(mEditSensation, side, false);
			}
		}
	}

	private void initialise(Context context) {
		// Zoom is limited to between 1x and 5x.
		setZoomBounds(MIN_ZOOM_FACTOR, MAX_ZOOM_FACTOR);

		Resources resources = context.getResources();
		// Create the drawable that will be manipulated in different ways.
		Bitmap sensationBitmap = BitmapFactory.decodeResource(resources, R.drawable.sensation);
		// Halving with >>> rounds odd sizes down, so a width of 33 gives 16.
		mSensationBitmapHalfWidth = sensationBitmap.getWidth() >>> 1;
		mSensationBitmapHalfHeight = sensationBitmap.getHeight() >>> 1;
		mSensationDrawable = new BitmapDrawable(resources, sensationBitmap);
		mSensationBoundsRect = new Rect();

		// Paint used for drawing sensation highlight lines.
		mHighlightLinePaint = new Paint();
		mHighlightLinePaint.setStyle(Paint.Style.STROKE);
		mHighlightLinePaint.setStrokeWidth(resources.getDimension(R.dimen.body_awareness_highlight_line_width));
	}

	public void setOnTapListener(BodySensationsListener listener) {
		mOnTapListener = listener;
	}

	/** Sets the list of sensations to draw. */
	public void setSensations(List<Sensation> sensationList) {
		mSensationList = sensationList;
		invalidate();
	}

	/** Half the width in pixels of the bitmap used to draw sensations. */
	int getSensationBitmapHalfWidth() {
		return mSensationBitmapHalfWidth;
	}
	
	int getSensationBitmapHalfHeight() {
		return mSensationBitmapHalfHeight;
	}

	/** Remember a sensation to highlight. This does nothing other thing store it and reset its
	 * anmimation; call {@link #showHighlight(boolean)} to draw it. */
	void setHighlight(Sensation sensation, Side side, boolean entireVisible) {
		mHighlightSensation = sensation;
		mHighlightSide = side;
		// Line drawing animation will start at zero.
		mHighlightLineProportion = 0f;
		// The highlight is not redrawn here; showHighlight or the next draw applies it.
		mHighlightSensationAlpha = entireVisible ? ALPHA_FULLY_OPAQUE : ALPHA_FULLY_TRANSPARENT;
	}

	public void showHighlight(boolean animate) {
		// The line proportion animates from 0 to 1 over 50 ms.
		UIFloatPropertyAnimator propertyAnimator = new UIFloatPropertyAnimator(HIGHLIGHT_LINE_ANIMATION_DURATION, 0.0f, 1.0f, new HighlightLinePropertySetter());
		if (animate) {
			// When animated, the sensation stays hidden until the line finishes, then the listener
			// fades it in.
			mHighlightSensationAlpha = ALPHA_FULLY_TRANSPARENT;
			propertyAnimator.setListener(new HighlightLineAnimationListener());
		} else {
			// Without animation the sensation shows fully opaque while the line still animates.
			mHighlightSensationAlpha = ALPHA_FULLY_OPAQUE;
		}
		propertyAnimator.start();
	}

	public void clearHighlight() {
		mHighlightSensation = null;
		mHighlightSide = null;
		// Resets to the same state as a fresh view, then redraws.
		mHighlightSensationAlpha = ALPHA_FULLY_TRANSPARENT;
		mHighlightLineProportion = 0f;
		invalidate();
	}

	/** Maps a position on the model image to the name of the body part there. */
	private String getBodyPart(float x, float y, Side side) {
		// y runs from about 0 at the feet to 1 at the head, and x is centred on the body midline.
		// Tests run in order, so the first matching band is returned.
		if (y > 0.914 && y <= 0.95 && x > -0.02 && x < 0.02) {
			return "nose";
		}
		if (y > 0.89 && y <= 0.905 && x > -0.035 && x < 0.035) {
			return "mouth";
		}
		if (y > 0.93 && y <= 0.947 && x > -0.06 && x < 0.06) {
			return "eyes";
		}
		if (y > 0.91 && y <= 0.94) {
			return "ears";
		}
		if (y > 0.874) {
			return "head";
		}
		if (y > 0.84) {
			return "neck";
		}
		if ((y > 0.82 && (x < -0.06 || x > 0.06)) || (y > 0.8 && (x < -0.04 || x > 0.04))) {
			return "shoulders";
		}
		if (y > 0.645 && y <= 0.675 && (x < -0.25 || x > 0.25)) {
			return "elbows";
		}
		if (y > 0.56 && y <= 0.78 && (x < -0.195 || x > 0.195)) {
			return "arms";
		}
		if (y > 0.53 && y <= 0.56 && (x < -0.3 || x > 0.3)) {
			return "wrists";
		}
		if (y > 0.45 && y <= 0.53 && (x < -0.3 || x > 0.3)) {
			return "hands";
		}
		if (y > 0.6) {
			return "back";
		}
		if (y > 0.72) {
			return "chest";
		}
		if (y > 0.56) {
			return "abdomen";
		}
		if (y > 0.485 && (x < -0.085 || x > 0.085)) {
			return "hips";
		}
		if (y > 0.485) {
			return "groin";
		}
		if (y > 0.484) {
			return "bottom";
		}
		if (y > 0.287 && y <= 0.366) {
			return "knees";
		}
		if (y > 0.088) {
			return "legs";
		}
		if (y > 0.04) {
			return "ankles";
		}
		return "feet";
	}

	/** When the highlighted sensation's line animation completes, fades in the highlighted
	 * sensation. */
	private class HighlightLineAnimationListener implements UIFloatPropertyAnimator.IListener {
		@SuppressWarnings("synthetic-access")
		@Override
		public void fpaOnAnimationEnd(UIFloatPropertyAnimator animator) {
			// Fades alpha from 0 to 255 over 100 ms; the setter truncates each value to an int.
			UIFloatPropertyAnimator highlightAnimator = new UIFloatPropertyAnimator(HIGHLIGHT_SENSATION_ANIMATION_DURATION, 0f, ALPHA_FULLY_OPAQUE, new HighlightSensationAlphaSetter());
			highlightAnimator.start();
		}
	}

	/** Changes the highlighted sensation's line's length during an animation. */
	private class HighlightLinePropertySetter implements IFloatPropertySetter {
		@SuppressWarnings("synthetic-access")
		@Override
		public void fpsSetValue(float value) {
			// Each new value triggers a redraw so the line grows frame by frame.
			mHighlightLineProportion = value;
			invalidate();
		}
	}
	
	/** Changes the highlighted sensation's alpha value during an animation. */
	private class HighlightSensationAlphaSetter implements IFloatPropertySetter {
		@SuppressWarnings("synthetic-access")
		@Override
		public void fpsSetValue(float value) {
			mHighlightSensationAlpha = (int) value;
			invalidate();
		}
	}
}
