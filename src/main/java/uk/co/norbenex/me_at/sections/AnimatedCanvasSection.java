/*
 * Renders a JavaScript-driven animation into an offscreen ARGB bitmap and copies that bitmap onto
 * its view on every draw pass. configure reads the size, sharing, frame-rate, interaction and
 * image settings from the JS section object, allocates the bitmap, and defers final sizing until
 * after layout when no width is known. The view's draw resets a reused JSCanvasContext, calls the
 * JS drawFrame function, paints the bitmap and invalidates itself to keep looping; the JS proxy's
 * pause and resume stop and restart that loop, and an optional frame cap throttles it. Touches are
 * converted to dp touch objects for the JS touchesBegan/Moved/Ended/Cancelled functions, and a
 * long press on a shareable section renders a PNG and opens a share chooser.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSObjectPropertiesMap;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSBitmap;
import uk.co.norbenex.me_at.javascript.JSCanvasContext;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.BitmapManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.Px;
import uk.co.norbenex.me_at.utils.ScreenUtils;

public class AnimatedCanvasSection extends Section {

    public static final String LOG_TAG = "\ud83d\uddbc\ufe0f CanvasSection: ";
    public static final Boolean LOG_ENABLED = true;

    /**
     * Passed as the last argument to every JS drawing call (drawFrame, draw and shareDraw), so JS
     * code always sees a ratio of 1.
     */
    public static final float DEVICE_PIXEL_RATIO = 1f;
    /**
     * Name of the JS section property that maps image keys to relative image paths; read by
     * updateImages.
     */
    public static final String CANVAS_IMAGES = "canvasImages";

    /**
     * JS object mapping each image key to its JSBitmap, passed as the second argument to every JS
     * drawing call; created lazily by updateImages so it exists even when the section defines no
     * images.
     */
    protected JSObject mImagesJS;
    /**
     * Bitmap size in dp; the pixel bitmap is derived from these through MiscUtils.dpToPixels, and
     * the JS canvas context is sized with them.
     */
    protected int mBitmapWidthDp;
    protected int mBitmapHeightDp;

    private Bitmap mBitmap;
    private JSCanvasContext mJSCanvasContext;
    private boolean cleanUpIsCalled = false;
    private boolean mSharable = false;
    /**
     * Set when the long-press callback has started a share, so the matching up or cancel event
     * does not also dispatch touchesEnded or touchesCancelled.
     */
    private boolean mLongPressConsumed = false;

    /**
     * Static, so the 300 ms touchesEnded debounce in handleTouchEvent is shared by every canvas
     * section rather than kept per instance.
     */
    private static long sLastTouchEndedDispatchTimeMillis = 0;

    /**
     * Start time and frame count of the current one-second window used by respectFPS; a start of 0
     * means no window has begun yet.
     */
    private long mElapsedTimeOfFirstFrameDrawInTimeWindow = 0L;
    private long mRenderedFramesInTimeWindow = 0L;
    /**
     * Frame cap per second from preferredFPS; null means draw is never throttled.
     */
    private Integer mFPS = null;

    /**
     * Starts paused: draw renders one frame, then only repaints the cached bitmap without
     * invalidating, so nothing animates until the proxy's resume is called.
     */
    private boolean mPaused = true;
    private boolean mFirstFrameRendered = false;

    /**
     * Null when the JS section leaves it undefined; only an explicit true stops parent views from
     * intercepting touches.
     */
    private Boolean mExclusiveInteraction = null;

    /**
     * Cache of loaded images keyed by relative path, so repeated updateImages calls reuse one
     * JSBitmap per path; emptied by cleanUp.
     */
    private final Map<String,JSBitmap> mJSBitmaps = new HashMap<>();
    /**
     * Records each distinct image path in the order first seen; paths are never removed.
     */
    private  final List<String> mImageNames = new ArrayList<>();

    /**
     * True while the width is a placeholder and configure's posted runnable is still waiting for
     * the view to be laid out with a real width.
     */
    private boolean mWaitingLayoutingToGetNewWidth = false;

    @Override
    View createRootSectionView(Context context, JSObject section, Float requiredWidth) {
        AnimatedCanvasSectionView linearView = new AnimatedCanvasSectionView(context);
        linearView.setOrientation(LinearLayout.VERTICAL);
        return linearView;
    }

    @Override
    public AnimatedCanvasSectionView getSectionView() {
        return (AnimatedCanvasSectionView) mSectionView;
    }

    private class AnimatedCanvasSectionView extends LinearLayoutBase {

        public AnimatedCanvasSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return AnimatedCanvasSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return AnimatedCanvasSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return mTapHandlerAttached;
        }

        /**
         * super.draw runs first so the layout's own content is underneath; the frame cap is
         * checked before the pause state, so a capped frame returns early even when paused.
         */
        @SuppressWarnings("ConstantConditions")
        public void draw(Canvas canvas) {

            super.draw(canvas);

            if (mFPS != null) {
                if (respectFPS(canvas)) {
                    return;
                }
            }

            // Paused after at least one render: repaint the cached bitmap and return without
            // invalidate, which ends the redraw loop until resume invalidates again.
            if (mPaused && mFirstFrameRendered) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                return;
            }

            // Clears the bitmap and lets JS draw a new frame into it before it is copied to the
            // screen.
            resetJSCanvasContext();
            drawWithFunc("drawFrame");
            canvas.drawBitmap(mBitmap, 0, 0, null);
            mFirstFrameRendered = true;

            // Requesting another draw from inside draw is what drives continuous animation while
            // unpaused.
            invalidate();
        }
    }

    public AnimatedCanvasSection(Context context, JSObject section, Float requiredWidth) {
        super(context, section, requiredWidth);
        // ViewGroups do not draw themselves by default; clearing that flag makes the framework
        // call the overridden draw.
        getSectionView().setWillNotDraw(false);
    }

    /**
     * Returns true when the current one-second window has used up its frame budget, after
     * repainting the cached bitmap and invalidating so drawing resumes once the window rolls over.
     * With mFPS 30: the first call opens a window with count 1, calls 2 to 30 raise the count to
     * 30 and render, the 31st call within 1000 ms finds 30 >= 30 and skips, and the first call
     * after 1000 ms resets the count to 1 and renders. With mFPS 0 only the first frame of each
     * window renders.
     */
    private boolean respectFPS(Canvas canvas) {
        final long timeNow = SystemClock.elapsedRealtime();

        if (mElapsedTimeOfFirstFrameDrawInTimeWindow == 0) {
            mElapsedTimeOfFirstFrameDrawInTimeWindow = timeNow;
            mRenderedFramesInTimeWindow++;
        } else {
            if (timeNow - mElapsedTimeOfFirstFrameDrawInTimeWindow < 1000) {
                
                if (mRenderedFramesInTimeWindow >= mFPS) {
                    //don't render until next timewindow
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    mRenderedFramesInTimeWindow++;
                    mSectionView.invalidate();
                    return true;
                } else {
                    mRenderedFramesInTimeWindow++;
                }

            } else {
                mRenderedFramesInTimeWindow = 1;
                mElapsedTimeOfFirstFrameDrawInTimeWindow = timeNow;
            }
        }
        return false;
    }

    /**
     * Calls the named function on the JS section with the shared canvas context, the image map and
     * the pixel ratio; a JSException is printed and swallowed, so draw still paints whatever the
     * bitmap holds.
     */
    public void drawWithFunc(String func) {
        try {
            mJSCoreBridge.invoke(mJsSection, func, mJSCanvasContext, mImagesJS, DEVICE_PIXEL_RATIO);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses one context across frames and resets its dimensions, path and transform so no state
     * leaks from the previous frame. A fresh Canvas is bound every time because configure or its
     * posted runnable may have replaced mBitmap, and CLEAR wipes the bitmap to fully transparent.
     */
    private void resetJSCanvasContext () {
        if (mJSCanvasContext == null) {
            mJSCanvasContext = new JSCanvasContext(mJSCoreBridge.context, mBitmapWidthDp, mBitmapHeightDp);
        } else {
            mJSCanvasContext.resetDimensions(mBitmapWidthDp, mBitmapHeightDp);
            mJSCanvasContext.beginPath();
            mJSCanvasContext.clearTransformationMatrix();
        }
        mJSCanvasContext.canvasRef = new Canvas(mBitmap);
        mJSCanvasContext.canvasRef.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public void logMessage(String message) {
        if (!LOG_ENABLED) {
            return;
        }

        LogManager.log(LOG_TAG + message);
    }

    /**
     * Width falls back from the JS width to the required width in dp and then to a 50 dp
     * placeholder; height falls back from the JS height to the screen height in dp. For example,
     * width 0 with no required width gives 50 dp and sets mWaitingLayoutingToGetNewWidth.
     */
    public void configure() {
        try {
            cleanUpIsCalled = false;
            mBitmapWidthDp = this.mJSCoreBridge.get(mJsSection, "width").toNumber().intValue();

            if (mBitmapWidthDp == 0 && mRequiredWidth != null) {
                mBitmapWidthDp = Px.toDp(mRequiredWidth).intValue();
            }

            if (mBitmapWidthDp <= 0) {
                LogManager.log("AnimatedCanvasSection > mBitmapWidthDp = " + mBitmapWidthDp);
                mWaitingLayoutingToGetNewWidth = true;
                mBitmapWidthDp = 50; // minute value to get layouted!!! This will be set to the real value when new width from view is received after layout
            }

            mBitmapHeightDp = this.mJSCoreBridge.get(mJsSection, "height").toNumber().intValue();

            if (mBitmapHeightDp == 0) {
                mBitmapHeightDp = Px.toDp((float) ScreenUtils.getScreenSize(getContext()).getHeight()).intValue();
            }

            int bitmapWidth = (int)(MiscUtils.dpToPixels(mBitmapWidthDp));
            int bitmapHeight = (int)(MiscUtils.dpToPixels(mBitmapHeightDp));

            // Bitmap.createBitmap throws on a zero or negative size, so each dimension is clamped
            // to at least one pixel.
            if (bitmapWidth < 1) {
                bitmapWidth = 1;
            }

            if (bitmapHeight < 1) {
                bitmapHeight = 1;
            }

            // Recycling the old bitmap frees its pixel memory before a replacement is made when
            // configure runs again.
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }

            mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            super.configure();

            final int finalBitmapWidth = bitmapWidth;
            final int finalBitmapHeight = bitmapHeight;

            if (!mWaitingLayoutingToGetNewWidth) {
                ViewExtKt.updateWidthAndHeight(mSectionView, finalBitmapWidth, finalBitmapHeight);
            } else {
                // The runnable re-posts itself until the view reports a positive width, then
                // derives the dp width from it, rebuilds the bitmap and view size, and clears
                // mFirstFrameRendered so even a paused section renders one fresh frame at the new
                // size.
                mSectionView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSectionView.getWidth() <= 0) {
                            mWaitingLayoutingToGetNewWidth = true;
                            mSectionView.post(this);
                        } else {
                            mWaitingLayoutingToGetNewWidth = false;

                            mBitmapWidthDp = Px.toDp((float)mSectionView.getWidth()).intValue();
                            int newBitmapWidth = (int)(MiscUtils.dpToPixels(mBitmapWidthDp));
                            int newBitmapHeight = (int)(MiscUtils.dpToPixels(mBitmapHeightDp));

                            if (mBitmap != null) {
                                mBitmap.recycle();
                                mBitmap = null;
                            }

                            mBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, Bitmap.Config.ARGB_8888);
                            ViewExtKt.updateWidthAndHeight(mSectionView, newBitmapWidth, newBitmapHeight);
                            mFirstFrameRendered = false;
                            updateImages();
                            refresh();
                            mSectionView.invalidate();
                        }
                    }
                });
            }

        } catch (JSException e) {
            e.printStackTrace();
        }

        // These reads sit after the catch, so they still run when the sizing block above threw.
        mSharable = this.mJSCoreBridge.get(mJsSection, "shareable").toBoolean();
        updateImages();

        Float FPS = mJSCoreBridge.getFloatOrNull(mJsSection, "preferredFPS");
        if (FPS != null) {
            // Fractional rates are truncated, e.g. 29.97 becomes a cap of 29; when preferredFPS is
            // absent, any earlier cap is kept.
            mFPS = FPS.intValue();
        }

        mExclusiveInteraction = mJSCoreBridge.getBooleanOrNull(mJsSection, "exclusiveInteraction");
    }

    /**
     * Builds a bitmap of shareWidth by shareHeight dp on white, lets JS draw into it with a
     * context sized to the on-screen dp dimensions, then resizes the context to the share size in
     * pixels and calls shareDraw to draw over it. The PNG is written as chart.png in external
     * storage and offered through a share chooser; a failed write is only printed and the intent
     * is still started.
     */
    protected void shareCanvas() {

        try {

            float shareWidthDp = this.mJSCoreBridge
                    .get(mJsSection, "shareWidth")
                    .toNumber().floatValue();

            float shareWidthPx = MiscUtils.dpToPixels(shareWidthDp);

            float shareHeightDp = this.mJSCoreBridge
                    .get(mJsSection, "shareHeight")
                    .toNumber().floatValue();

            float shareHeightPx = MiscUtils.dpToPixels(shareHeightDp);

            Bitmap shareableBitmap = Bitmap.createBitmap(
                    (int) shareWidthPx,
                    (int) shareHeightPx,
                    Bitmap.Config.ARGB_8888
            );

            JSCanvasContext shareContext = new JSCanvasContext(mJSCoreBridge.context, mBitmapWidthDp, mBitmapHeightDp);
            shareContext.canvasRef = new Canvas(shareableBitmap);
            shareContext.canvasRef.drawColor(Color.WHITE);

            mJSCoreBridge.invoke(mJsSection, "draw",             shareContext, mImagesJS, DEVICE_PIXEL_RATIO);

            shareContext.canvasRef.save();
            shareContext.resetDimensions(shareWidthPx, shareHeightPx);

            mJSCoreBridge.invoke(mJsSection, "shareDraw",        shareContext, mImagesJS, DEVICE_PIXEL_RATIO);
            shareContext.canvasRef.save();

            File file = new File(Environment.getExternalStorageDirectory(), "chart.png");

            try {
                OutputStream fOut = new FileOutputStream(file);

                shareableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Uri fileUri = Uri.fromFile(file);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("image/*");

            LogManager.log("Activity navigation > Starting share Intent inside AnimatedCanvasSection.shareCanvas");
            JSSurveyHost.instance.getTopActivity().startActivity(
                    Intent.createChooser(shareIntent, getContext().getResources().getText(R.string.send_to))
            );

        } catch (JSException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one JS touch from a pointer: identifier is the pointer id, view coordinates are the
     * pointer position in dp, and screen coordinates add the view's dp screen origin. At 2 px per
     * dp, a pointer at x=300 px in a view whose origin is 40 dp gives viewX 150 and screenX 190.
     */
    JSObject convertTouch(int[] viewLocation, int pointerIndex, MotionEvent event) {

        JSObject touchObject = new JSObject(this.mJSCoreBridge.context);

        touchObject.property("identifier", event.getPointerId(pointerIndex));

        double viewX = MiscUtils.pixelsToDP(event.getX(pointerIndex));
        double viewY = MiscUtils.pixelsToDP(event.getY(pointerIndex));

        touchObject.property("viewX", viewX);
        touchObject.property("viewY", viewY);
        touchObject.property("screenX", viewLocation[0] + viewX);
        touchObject.property("screenY", viewLocation[1] + viewY);

        return touchObject;
    }

    @Override
    protected Boolean handleTouchEvent(MotionEvent event) {

        LogManager.log("AnimatedCanvasSection.handleTouchEvent " + getInstanceDebugId());

        // Returning false leaves an invisible section's touches unhandled; every other event
        // returns true.
        if (isAlphaZero()) {
            LogManager.log("AnimatedCanvasSection touch event is ignored, the alpha of the section is ZERO!");
            return false;
        }

        JSArray touchesArray = new JSArray(this.mJSCoreBridge.context, JSObject.class);

        // x and y position of the canvas view on screen, converted to dp
        int[] viewLocation = {0, 0};
        mSectionView.getLocationOnScreen(viewLocation);

        // The screen origin is truncated to whole dp, while view-relative positions keep their
        // fraction.
        viewLocation[0] = (int)MiscUtils.pixelsToDP(viewLocation[0]);
        viewLocation[1] = (int)MiscUtils.pixelsToDP(viewLocation[1]);

        // Moves report every active pointer, while down, up and cancel report only the pointer
        // that changed, taken from the action index.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                this.mJSCoreBridge.push(touchesArray, convertTouch(viewLocation, i, event));
            }
        } else {
            this.mJSCoreBridge.push(touchesArray, convertTouch(viewLocation, event.getActionIndex(), event));
        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (Boolean.TRUE.equals(mExclusiveInteraction)) {
                    getSectionView().requestDisallowInterceptTouchEvent(true);
                }

                logMessage("ACTION_DOWN");
                mLongPressConsumed = false;
                mJSCoreBridge.invoke(mJsSection, "touchesBegan", touchesArray);
                // A long-press timer starts on every down, including extra pointers; up and cancel
                // remove it, but moves do not.
                mLongPressHandler.postDelayed(mLongPressedCallback, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_MOVE:
                logMessage("ACTION_MOVE");
                mJSCoreBridge.invoke(mJsSection, "touchesMoved", touchesArray);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (Boolean.TRUE.equals(mExclusiveInteraction)) {
                    getSectionView().requestDisallowInterceptTouchEvent(false);
                }

                mLongPressHandler.removeCallbacks(mLongPressedCallback);
                logMessage("ACTION_UP");
                if (mLongPressConsumed) {
                    break;
                }

                long now = System.currentTimeMillis();
                long touchesEndedSpanning = now - sLastTouchEndedDispatchTimeMillis;

                // touchesEnded is dispatched at most once per 300 ms of wall-clock time across all
                // sections; two fingers lifted 100 ms apart produce a single call, for the first
                // lift.
                if (touchesEndedSpanning > 300) {
                    sLastTouchEndedDispatchTimeMillis = now;
                    mJSCoreBridge.invoke(mJsSection, "touchesEnded", touchesArray);
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                mLongPressHandler.removeCallbacks(mLongPressedCallback);
                logMessage("ACTION_CANCEL");
                if (mLongPressConsumed) {
                    break;
                }
                mJSCoreBridge.invoke(mJsSection, "touchesCancelled", touchesArray);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing this section.
     */
    final Handler mLongPressHandler = new Handler();
    /**
     * Runs after the long-press timeout; only shareable sections mark the gesture consumed and
     * share, otherwise it only logs.
     */
    Runnable mLongPressedCallback = () -> {
        logMessage("ACTION_LONG_CLICK_MANUALLY");
        if (mSharable) {
            mLongPressConsumed = true;
            shareCanvas();
        }
    };

    /**
     * Rebuilds the JS image map from canvasImages: each key's value is turned into a path string,
     * the cached JSBitmap for that path is reused (reloaded if recycled) or loaded and cached, and
     * then stored under the key. Keys dropped from canvasImages are never deleted from mImagesJS.
     */
    public void updateImages() {
        JSValue imagesValue = this.mJSCoreBridge.get(mJsSection, CANVAS_IMAGES);

        if (mImagesJS == null) {
            mImagesJS = new JSObject(this.mJSCoreBridge.context);
        }

        // With no image object the method returns after ensuring mImagesJS exists, so draw calls
        // still receive an object.
        if (imagesValue.isUndefined() || !imagesValue.isObject()) {
            return;
        }

        JSObjectPropertiesMap jsObjectPropertiesMap = new JSObjectPropertiesMap(imagesValue.toObject(), Map.class);

        for (Object keyAsObject : jsObjectPropertiesMap.keySet()) {

            if (keyAsObject == null) {
                LogManager.logError("mapEntryValue is null for keyAsString = null when updating images of AnimatedCanvasSection");
                continue;
            }

            String keyAsString = (String)keyAsObject;
            JSValue mapEntryValue;

            try {
                @SuppressWarnings("unchecked") Object jsMappedProperty = jsObjectPropertiesMap.get(keyAsString);

                //noinspection ConstantConditions
                if (jsMappedProperty == null) {
                    LogManager.logError("mapEntryValue is null for keyAsString = " + keyAsString + " when updating images of AnimatedCanvasSection");
                    continue;
                }

                mapEntryValue = (JSValue) jsMappedProperty;
            } catch (Exception e) {
                LogManager.logError("Error when running 'jsObjectPropertiesMap.get(keyAsString)' for keyAsString = '" + keyAsString + "' when updating images of AnimatedCanvasSection");
                continue;
            }

            String imageRelativePath = mapEntryValue.toObject().toString();

            JSBitmap jsBitmap = mJSBitmaps.get(imageRelativePath);

            if (jsBitmap != null) {
                if (jsBitmap.getBitmap().isRecycled()) {
                    jsBitmap.reloadBitmap();
                }
            } else {
                jsBitmap = JSSurveyHost.instance.loadImage(imageRelativePath);
                mJSBitmaps.put(imageRelativePath, jsBitmap);
            }

            if (!mImageNames.contains(imageRelativePath)) {
                mImageNames.add(imageRelativePath);
            }

            mImagesJS.property(keyAsString, jsBitmap);
        }
    }

    /**
     * Recycles and forgets every cached image, so a later updateImages loads them again, and drops
     * the canvas context so the next draw creates a new one.
     */
    public void cleanUp() {
        cleanUpIsCalled = true;
        super.cleanUp();

        if (mJSCanvasContext != null) {
            mJSCanvasContext.cleanUp();
        }

        for (JSBitmap b: mJSBitmaps.values()) {
            b.recycle();
        }

        mJSBitmaps.clear();

        BitmapManager.INSTANCE.clearRecycledBitmaps();

        mJSCanvasContext = null;
    }

    @Override
    protected SectionProxy getProxy(JSContext context) throws JSException {
        return new AnimatedCanvasProxy(context);
    }

    /**
     * Exposes pause, resume, share and updateImages to the JS section through the export interface
     * registered with proxyMethods.
     */
    class AnimatedCanvasProxy extends Section.SectionProxy implements AnimatedCanvasJsExport {

        public AnimatedCanvasProxy(JSContext context) throws JSException {
            super(context);
            JSCoreBridge.getInstance().proxyMethods(this, AnimatedCanvasJsExport.class);
        }

        @Override
        public void pause() {
            // Takes effect on the next draw, which repaints the cached bitmap without
            // invalidating, ending the loop.
            mPaused = true;
        }

        @Override
        public void resume() {
            // Clearing the flag and invalidating restarts the self-invalidating draw loop.
            mPaused = false;
            refresh();
            mSectionView.invalidate();
        }

        @Override
        public void share() {
            shareCanvas();
        }

        @Override
        public void updateImages() {
            AnimatedCanvasSection.this.updateImages();
        }

    }

}
