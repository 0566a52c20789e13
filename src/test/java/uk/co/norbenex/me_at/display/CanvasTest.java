/*
 * Renders two canvas-driven sections on a 360x640 dp screen at density 2 and checks their pixels.
 * A JS paint function draws shapes, a gradient, text, images and a path across a translate. The
 * AnimatedCanvasSection runs it, and the test redraws the view into bitmaps, sampling at twice the
 * script's coordinates. Later steps check frame caching against resume and pause, image reloading,
 * touch points turned back into dp, and share() writing chart.png and starting a chooser. A last
 * step checks that BackgroundSection paints a bitmap sized to its child.
 */
package uk.co.norbenex.me_at.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.utils.FileUtils;

/** AnimatedCanvasSection draws what drawFrame asks on the canvas context; BackgroundSection's drawBackground. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CanvasTest {
    @Test
    public void canvasDrawsTheScriptsFrameReportsTouchesAndShares() throws Exception {
        Activity top = Launch.launch();
        new File(FileUtils.assetsDirectory).mkdirs();
        // A 10x10 red PNG in the assets directory, which canvasImages names dot.
        Show.png(new File(FileUtils.assetsDirectory, "dot.png"), 10, 10, Color.RED);
        // Each shape has its own area of the 100x100 canvas so it can be sampled alone: a red
        // square at 0-20, a green triangle at x 30-50, a blue circle at (70,10) with radius 8, a
        // gradient band at y 30-40, a 4-wide magenta line at y 50, text at y 60, and the dot at
        // (60,60) and again scaled to 20x20 at (80,60).
        Show.js("var frames = 0, keys = '';"
                + "function paint(ctx, images) {"
                + " frames++; keys = Object.keys(images).join();"
                + " ctx.fillStyle = '#ff0000'; ctx.fillRect(0, 0, 20, 20);"
                + " ctx.beginPath(); ctx.moveTo(30, 0); ctx.lineTo(50, 0); ctx.lineTo(50, 20); ctx.closePath();"
                + " ctx.fillStyle = '#00ff00'; ctx.fill();"
                + " ctx.beginPath(); ctx.arc(70, 10, 8, 0, 2 * Math.PI); ctx.fillStyle = '#0000ff'; ctx.fill();"
                + " var g = ctx.createLinearGradient(0, 0, 100, 0); g.addColorStop(0, '#000000'); g.addColorStop(1, '#ffffff');"
                + " ctx.fillStyle = g; ctx.fillRect(0, 30, 100, 10);"
                + " ctx.strokeStyle = '#ff00ff'; ctx.lineWidth = 4; ctx.beginPath(); ctx.moveTo(0, 50); ctx.lineTo(100, 50); ctx.stroke();"
                + " ctx.fillStyle = '#000000'; ctx.font = '20px sans-serif'; ctx.textBaseline = 'top'; ctx.fillText('WW', 0, 60);"
                + " ctx.drawImage(images.dot, 60, 60); ctx.drawImage(images.dot, 80, 60, 20, 20);"
                + " ctx.beginPath(); ctx.moveTo(0, 84); ctx.lineTo(10, 84); ctx.translate(60, 0); ctx.lineTo(0, 96); ctx.stroke();"
                + " ctx.setTransform(1, 0, 0, 1, 0, 0); }");
        // draw and drawFrame are the same function; share uses draw plus shareDraw. The touch
        // callbacks pass their data to rec, whose calls Show.calls() reads back.
        top = Show.screen(top, "["
                + "(canvas = {driver: 'AnimatedCanvasSection', width: 100, height: 100, canvasImages: {dot: 'dot.png'},"
                + " shareWidth: 100, shareHeight: 100, drawFrame: paint, draw: paint,"
                + " shareDraw: function (ctx) { ctx.fillStyle = '#0000ff'; ctx.fillRect(90, 90, 10, 10); },"
                + " touchesBegan: function (t) { rec('began', t[0].viewX, t[0].viewY); },"
                + " touchesMoved: function (t) { rec('moved', t[0].viewX, t[0].viewY); },"
                + " touchesEnded: function (t) { rec('ended', t[0].identifier); }}),"
                + "{driver: 'BackgroundSection', child: {driver: 'ViewSection', width: 60, height: 40},"
                + " drawBackground: function (ctx) { ctx.fillStyle = '#00ffff'; ctx.fillRect(0, 0, 60, 40); }}]");
        Launch.snap(top, "display-canvas");

        // The frame, in px at density 2: each shape where the script put it.
        View view = Show.view(top, "AnimatedCanvasSection");
        // 100 dp times density 2.
        assertEquals(200, view.getWidth());
        Bitmap frame = draw(view);
        // Pixel (20,20) is dp (10,10), inside the red square. (90,10) is dp (45,5), inside the
        // triangle with corners (30,0), (50,0) and (50,20).
        assertEquals(Color.RED, frame.getPixel(20, 20));
        assertEquals(Color.GREEN, frame.getPixel(90, 10));
        assertEquals(Color.TRANSPARENT, frame.getPixel(70, 30)); // outside the triangle
        // (140,20) is the circle's centre at dp (70,10).
        assertEquals(Color.BLUE, frame.getPixel(140, 20));
        // Gradient band: dp (5,35) is near black and dp (95,35) near white.
        assertTrue(Color.red(frame.getPixel(10, 70)) < 40 && Color.red(frame.getPixel(190, 70)) > 215);
        // (100,100) is dp (50,50), on the 4-wide line.
        assertEquals(Color.MAGENTA, frame.getPixel(100, 100));
        // dp (65,65) lies in the dot drawn at (60,60).
        assertEquals(Color.RED, frame.getPixel(130, 130));
        // dp (95,75) lies outside a 10-wide image placed at 80 but inside the 20x20 one.
        assertEquals(Color.RED, frame.getPixel(190, 150)); // drawImage's width and height
        // Over 30 dark, mostly opaque pixels in the text's area, not an exact glyph match.
        assertTrue("text drawn", dark(frame, 0, 120, 80, 150) > 30);
        // dp (35,90): the path runs from (10,84), and translate moves lineTo(0,96) to (60,96), so
        // at x 35 the line is at y 84 + 12 * 25 / 50 = 90.
        assertEquals(Color.MAGENTA, frame.getPixel(70, 180)); // after translate, the path goes on from its end
        // keys is set inside paint from the images passed to it, which are keyed by the
        // canvasImages names.
        assertEquals("dot", Show.js("keys"));

        // The canvas starts paused: one frame, then the cached bitmap; resume() runs drawFrame on each draw.
        draw(view);
        assertEquals("1", Show.js("frames"));
        Show.js("canvas.proxy.resume()");
        draw(view);
        draw(view);
        // Two draws after resume bring the count from 1 to 3.
        assertEquals("3", Show.js("frames"));
        Show.js("canvas.proxy.pause(); canvas.canvasImages = {dot: 'dot.png', again: 'dot.png'}; canvas.proxy.updateImages();");
        draw(view);
        // paint has not run since the pause, so keys still lists only dot even after updateImages.
        assertEquals("3 dot", Show.js("frames + ' ' + keys"));

        // Touches in dp, relative to the view.
        long now = SystemClock.uptimeMillis();
        // Raw coordinates are in px: (20,40) is reported as dp (10,20) and (60,40) as (30,20).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 60, 40, 0));
        assertEquals("[[\"began\",10,20],[\"moved\",30,20],[\"ended\",0]]", Show.calls());

        // share() draws draw + shareDraw on white into chart.png and offers it to other apps.
        Show.js("canvas.proxy.share()");
        // Sampled at the same px scale: (190,190) is dp (95,95), inside shareDraw's blue square,
        // and dp (35,15), outside the triangle, shows the white background.
        Bitmap shared = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "chart.png").getPath());
        assertEquals(Color.RED, shared.getPixel(20, 20));
        assertEquals(Color.BLUE, shared.getPixel(190, 190));
        assertEquals(Color.WHITE, shared.getPixel(70, 30));
        // The started activity is the chooser, and the send intent is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // BackgroundSection paints drawBackground behind its child once the child has a size.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup background = (ViewGroup) Show.view(top, "BackgroundSection");
        Bitmap painted = ((BitmapDrawable) background.getChildAt(0).getBackground()).getBitmap();
        // 60x40 dp at density 2; (60,40) px is dp (30,20), inside the cyan fill.
        assertEquals("120x80", painted.getWidth() + "x" + painted.getHeight());
        assertEquals(Color.CYAN, painted.getPixel(60, 40));
    }

    /**
     * Each call draws the view afresh into an ARGB bitmap of its size, and these draws are what
     * the frame counts below respond to.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts pixels in [left,right) x [top,bottom) whose alpha is over 128 and whose red is under
     * 100, a rough measure of dark text on a transparent canvas.
     */
    private static int dark(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                count += Color.alpha(bitmap.getPixel(x, y)) > 128 && Color.red(bitmap.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        return count;
    }
}
