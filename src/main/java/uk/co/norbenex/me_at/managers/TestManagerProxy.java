/*
 * Implements the test hooks as a JSObject bound to a given context. It logs a greeting, requests
 * garbage collection and loads a bundled image into a JSBitmap. It also reports an image's pixel
 * width back to JavaScript.
 */
package uk.co.norbenex.me_at.managers;

import android.graphics.Bitmap;

import kotlin.Pair;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSBitmap;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;

public class TestManagerProxy extends JSObject implements TestManagerJsExport {
    public TestManagerProxy(JSContext ctx) {
        super(ctx);
    }

    @Override
    public void sayHello() {
        LogManager.log("Hello!");
    }

    @Override
    public void test1() {
        // System.gc only asks the JVM to collect, so there is no guarantee that anything is freed.
        System.gc();
    }

    @Override
    public void test2() {
        // Passes the shared bridge to the app's garbage-collection routine.
        App.instance.garbageCollectLocked(JSCoreBridge.getInstance());
    }

    @Override
    public void test3() {
    }

    @Override
    public void test4() {
    }

    @Override
    public JSBitmap loadImage(String fileName) {
        // The manager returns the bitmap paired with its density, and both go into the JSBitmap
        // along with the file name.
        Pair<Bitmap, BitmapManager.BitmapDensity> pair = BitmapManager.INSTANCE.getBitmap(App.instance.getApplicationContext(), fileName);
        return JSBitmap.fromBitmap(JSCoreBridge.getInstance().context, pair.getFirst(), pair.getSecond(), fileName);
    }

    @Override
    public Double printImageWidth(JSBitmap bitmap) {
        // getWidth gives the width in pixels, widened to double so JavaScript receives a number.
        return (double) bitmap.getBitmap().getWidth();
    }

}
