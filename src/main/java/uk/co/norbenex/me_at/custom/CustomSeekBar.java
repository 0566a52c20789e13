/*
 * Seek bar whose measured height fits its thumb and, when enabled, a row of tick marks under the
 * track. setMonochromeTrack builds the look from resources: a grey background layer, a progress
 * layer tinted with progressDrawableColor, a scaled bitmap thumb, and a round thumb kept for
 * useThumbWhileSeeking. onMeasure takes its height from getExpectedHeight. onDraw lets the
 * platform draw the bar, then adds one tick per step of getMax below the thumb.
 */
package uk.co.norbenex.me_at.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class CustomSeekBar extends AppCompatSeekBar {

    /**
     * Assigned only in setMonochromeTrack, so it is null until that runs; useThumbWhileSeeking
     * must come after it.
     */
    private Drawable mThumbDrawableWhileSeeking;

    /**
     * Read from Theme.sAccentColor when the instance is created, and applied only by the next
     * setMonochromeTrack call.
     */
    public int progressDrawableColor = Theme.sAccentColor;
    public int TICKS_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);
    public int THUMB_COLOR = Color.WHITE;
    public int DEFAULT_THUMB_COLOR = Color.WHITE;

    /**
     * Edge of the seeking thumb in pixels, the base size of the bitmap thumb, and the thumb height
     * in getExpectedHeight when mUseTintedThumb is set.
     */
    public int thumbImageSize = (int)MiscUtils.dpToPixels(20);
    public int ticksTopMargin = (int)MiscUtils.dpToPixels(10f);
    public int ticksBottomMargin = (int)MiscUtils.dpToPixels(10f);
    public int ticksHeight = (int)MiscUtils.dpToPixels(7);
    public int thumbImageInnerCircleMargin = (int)MiscUtils.dpToPixels(12);;

    /**
     * Affects measurement only: when true, getExpectedHeight uses thumbImageSize instead of the
     * current thumb's intrinsic height.
     */
    public boolean mUseTintedThumb = false;
    private boolean mShowTicks = false;

    Paint mTicksPaint = new Paint();

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, boolean useTintedThumb, boolean showTicks) {
        super(context);
        mUseTintedThumb = useTintedThumb;
        mShowTicks = showTicks;
    }

    public void useThumbWhileSeeking() {
        this.setThumb(mThumbDrawableWhileSeeking);
    }

    public void setMonochromeTrack(Boolean useThumbColor) {
        // The casts require seek_bar_bg to be a layer list whose background is a shape and whose
        // progress is a scale wrapping a state list of shapes.
        LayerDrawable progressDrawable = (LayerDrawable)ContextCompat.getDrawable(App.instance, uk.co.norbenex.me_at.R.drawable.seek_bar_bg);

        GradientDrawable bgProgress = (GradientDrawable)(progressDrawable.findDrawableByLayerId(android.R.id.background));
        bgProgress.setColor(Color.LTGRAY);
        bgProgress.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

        ScaleDrawable scaleDrawable = (ScaleDrawable) progressDrawable.findDrawableByLayerId(android.R.id.progress);
        StateListDrawable stateListDrawable = (StateListDrawable) scaleDrawable.getDrawable();

        try {
            // The state drawable at index 1 is reached by reflection. If the lookup, call or cast
            // fails, the error is printed, the progress layer keeps its resource colour, and the
            // rest of the method still runs.
            Method drawableMethod = StateListDrawable.class.getMethod("getStateDrawable", Integer.TYPE);
            GradientDrawable progressD = (GradientDrawable) drawableMethod.invoke(stateListDrawable, 1);
            progressD.setColor(progressDrawableColor);
            progressD.setColorFilter(progressDrawableColor, PorterDuff.Mode.SRC_IN);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.setProgressDrawable(progressDrawable);

        Bitmap thumbImage = ((BitmapDrawable)getResources().getDrawable(uk.co.norbenex.me_at.R.drawable.thumbimageabsent)).getBitmap();
        // The bitmap thumb is 10% larger than thumbImageSize, so a thumbImageSize of 40 px gives
        // 44 px.
        int scaledSize = (int)((float)thumbImageSize * 1.1f);
        Bitmap scaledThumb = Bitmap.createScaledBitmap(thumbImage, scaledSize, scaledSize, false);

        Drawable seekBarThumb = new BitmapDrawable(getResources(), scaledThumb);
        this.setThumb(seekBarThumb);

        //Thumb shown while seeking
        Drawable d = ContextCompat.getDrawable(App.instance, R.drawable.thumb);
        GradientDrawable sdInner;
        sdInner = ((GradientDrawable)d);
        sdInner.setSize(thumbImageSize, thumbImageSize);
        sdInner.setBounds(new Rect(0,0,thumbImageSize, thumbImageSize));
        sdInner.setColor(THUMB_COLOR);
        mThumbDrawableWhileSeeking = sdInner;

    }

    /**
     * Adds the padding and the thumb height, plus both tick margins and the tick height when ticks
     * are shown, and never goes below the suggested minimum. With 0 padding, a 40 px thumb, 20 px
     * margins and 14 px ticks, this gives 94 px.
     */
    private float getExpectedHeight() {

        //Padding plus thumb size
        float h = (float)(getPaddingTop() + getPaddingBottom()) + (mUseTintedThumb? thumbImageSize:  getThumb().getIntrinsicHeight());

        if (mShowTicks) {
            return Math.max(h + ticksTopMargin + ticksHeight + ticksBottomMargin, getSuggestedMinimumHeight());
        }

        return
                Math.max( h,
                        getSuggestedMinimumHeight());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Make the seekbar height accomodate the thumb no matter the image size
        int height = (int)getExpectedHeight();

        // Height ignores heightMeasureSpec, so the thumb and ticks are never cropped; width
        // follows default sizing.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Draw some stripes ticks
        if (mShowTicks) {

            int progressWidth = getProgressDrawable().getBounds().width();

            int count = this.getMax();
            float ticksSpacingCounter = 0;

            if (count > 0) {
                // A track 300 px wide with getMax of 3 puts ticks 100 px apart, starting at the
                // left padding.
                ticksSpacingCounter = ((float)progressWidth /(float)count);
            }

            mTicksPaint.setStyle(Paint.Style.STROKE);
            mTicksPaint.setColor(TICKS_COLOR);
            mTicksPaint.setStrokeWidth(Dp.toPxAsInt(2.0));

            float initialXPos = getPaddingLeft();

            // Ticks sit below the thumb's current bounds, not below the track.
            int yPositionStart = getThumb().getBounds().bottom + ticksTopMargin;

            int yPositionEnd = yPositionStart + ticksHeight;

            //Over 1000 stops drawing
            if (count > 0 && count < 1000) {
                //+1 to include last line at the end
                for (int i = 0; i <= count; i++) {
                    // In the 300 px, max 3 case, this draws four lines, at paddingLeft plus 0,
                    // 100, 200 and 300.
                    canvas.drawLine(initialXPos,yPositionStart, initialXPos, yPositionEnd, mTicksPaint);
                    initialXPos += ticksSpacingCounter;//Move along the x-axis
                }
            }
        }
    }
}
