/*
 * Wraps an Android Bitmap as a JS object whose width and height are the pixel size divided by the
 * bitmap's density factor, and which carries the relative path the image was loaded from. The
 * constructor sets those JS properties once. reloadBitmap fetches the image again from
 * BitmapManager by that path and replaces the held bitmap and density.
 */
package uk.co.norbenex.me_at.javascript;

import android.graphics.Bitmap;

import kotlin.Pair;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.managers.BitmapManager;

public class JSBitmap extends JSObject {
    public static final String RELATIVE_PATH = "relativePath";
    private BitmapManager.BitmapDensity mBitmapDensity;

    public static JSBitmap fromBitmap(JSContext context, Bitmap bitmap, BitmapManager.BitmapDensity density, String relativePath) {
        return new JSBitmap(context, bitmap, density, relativePath);
    }

    private Bitmap mBitmap;
    private final String mRelativePath;

    private JSBitmap(JSContext context, Bitmap bitmap, BitmapManager.BitmapDensity density, String relativePath) {
        super(context);
        mBitmap = bitmap;
        mRelativePath = relativePath;
        mBitmapDensity = density;
        // A density other than 2X, 3X or 4X keeps factor 1, so the pixel size is used as is.
        int densityFactor = 1;
        if (density == BitmapManager.BitmapDensity.DENSITY_2X) {
            densityFactor = 2;
        } else if (density == BitmapManager.BitmapDensity.DENSITY_3X) {
            densityFactor = 3;
        } else if (density == BitmapManager.BitmapDensity.DENSITY_4X) {
            densityFactor = 4;
        }
        // The bitmap must be non-null here. Integer division truncates, so a 301×150 bitmap at
        // DENSITY_3X reports width 100 and height 50.
        final int actualWidth = mBitmap.getWidth() / densityFactor;
        final int actualHeight = mBitmap.getHeight() / densityFactor;

        property("width", actualWidth);
        property("height", actualHeight);
        property(RELATIVE_PATH, relativePath);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public BitmapManager.BitmapDensity getBitmapDensity() {
        return mBitmapDensity;
    }

    public Bitmap reloadBitmap() {
        Pair<Bitmap, BitmapManager.BitmapDensity> bitmap = BitmapManager.INSTANCE.getBitmap(App.instance.getApplicationContext(), mRelativePath, true);
        mBitmap = bitmap.getFirst();
        mBitmapDensity = bitmap.getSecond();
        return mBitmap;
    }

    public void recycle(){
        // A null bitmap is skipped.
        if (mBitmap != null){
            mBitmap.recycle();
        }
    }
}
