/*
 * ClipDrawable that shrinks its bounds to an 8 px band around their vertical centre before
 * drawing. The level-based clipping then fills that thin strip, which matches the band
 * SeekBarBackgroundDrawable draws for equal bounds.
 */
package uk.co.norbenex.me_at.custom;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;

public class SeekBarProgressDrawable extends ClipDrawable {

    private Rect mRect;

    public SeekBarProgressDrawable(Drawable drawable, int gravity, int orientation) {
        super(drawable, gravity, orientation);
    }

    @Override
    public void draw(Canvas canvas) {

        // The band is taken from the bounds at draw, and again whenever bounds set later
        // replace it.
        if (mRect == null || !mRect.equals(getBounds())) {
            // Bounds 0,0,300,40 become 0,16,300,24. After setBounds these equal mRect, so later
            // draws skip this step.
            mRect = new Rect(getBounds().left, getBounds().centerY() - 4, getBounds().right, getBounds().centerY() + 4);
            setBounds(mRect);
        }

        super.draw(canvas);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
