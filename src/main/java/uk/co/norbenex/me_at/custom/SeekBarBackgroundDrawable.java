/*
 * Track background that paints a light grey band 8 px tall, centred vertically across the full
 * width of its bounds.
 */
package uk.co.norbenex.me_at.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SeekBarBackgroundDrawable extends Drawable {

    private Paint mPaint = new Paint();

    public SeekBarBackgroundDrawable() {
        mPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
    }

    @Override
    public void draw(Canvas canvas) {
        // For bounds 0,0,300,40 the band covers y 16 to 24.
        canvas.drawRect(getBounds().left, getBounds().centerY() - 4, getBounds().right, getBounds().centerY() + 4, mPaint);
    }

    @Override
    public void setAlpha(int i) {
        // Alpha goes onto the shared paint, so it holds for every later draw.
        mPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
