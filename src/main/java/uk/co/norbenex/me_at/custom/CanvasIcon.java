/*
 * A view that shows an offscreen bitmap that a JS canvas context draws into. createBitmap(width,
 * height) allocates the bitmap in pixels and wraps it in a Canvas held by a JSCanvasContext sized
 * from converted dimensions. onDraw copies that bitmap onto the view. cleanUp releases the context
 * and recycles the bitmap.
 */
package uk.co.norbenex.me_at.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.liquidplayer.webkit.javascriptcore.JSException;

import uk.co.norbenex.me_at.javascript.JSCanvasContext;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class CanvasIcon extends View {

    public Bitmap bitmapRef;
    public JSCanvasContext canvasContext;

    public CanvasIcon(Context context) {
        super(context);
    }

    public CanvasIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanvasIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void createBitmap() {
    }

    /**
     * Cleanup Bitmap and Canvas
     */
    public void cleanUp() {
        if (canvasContext != null) {
            canvasContext.cleanUp();
        }
        // The isRecycled check prevents a second recycle; any exception from recycle is only
        // printed.
        if (bitmapRef != null) {
            if (!bitmapRef.isRecycled()) {
                try {
                    bitmapRef.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a drawable bitmap with initial canvas
     * @param width
     * @param height
     */
    public void createBitmap(int width, int height) {
        // The JS context receives the sizes converted by pixelsToDP, while the bitmap keeps the
        // raw width and height in pixels.
        float widthDP = MiscUtils.pixelsToDP(width);
        float heightDP = MiscUtils.pixelsToDP(height);
        bitmapRef = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            canvasContext = new JSCanvasContext(JSCoreBridge.getInstance().context, widthDP, heightDP);
            canvasContext.canvasRef = new Canvas(bitmapRef);
            // Saves the initial canvas state on the canvas stack so it can later be restored to
            // the untransformed state.
            canvasContext.canvasRef.save();
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapRef != null) {
            // Drawn at the top-left without scaling, so a bitmap larger than the view is cropped.
            canvas.drawBitmap(bitmapRef, 0, 0, null);
        }
    }
}
