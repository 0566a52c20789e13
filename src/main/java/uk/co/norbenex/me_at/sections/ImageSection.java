/*
 * Shows an image described by a JavaScript section object in an ImageView and reports taps back to
 * JavaScript. Both configure and the JS-callable updateImage read width and height in dp and a
 * scale mode, set the ImageView scale type, then load a bitmap whose url prefix picks an asset, a
 * file or base64 content. When neither width nor height is given, a layout-change listener reloads
 * the image at the laid-out pixel size. The decode options are built on the first load and reused
 * afterwards.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.BitmapManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class ImageSection extends Section {
    /**
     * Keys read from the JavaScript section object.
     */
    public static final String DENSITY_FACTOR = "densityFactor";
    public static final String URL = "url";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * Accepted values of the scale key.
     */
    public static final String FILL = "fill";
    public static final String SCALE = "scale";
    public static final String STRETCH = "stretch";
    public static final String NONE = "none";
    public static final String FIT = "fit";

    /**
     * JavaScript method called on the section object when the image is tapped.
     */
    private static final String EVENT_DID_TAP_IMAGE = "didTapImage";
    /**
     * Built once on the first load, so a later change to densityFactor in JavaScript does not
     * alter decoding.
     */
    BitmapFactory.Options options;
    /**
     * The last width read, in dp; null when absent. It stays null together with heightDpJSV to
     * select the layout-listener path.
     */
    Float widthDpJSV;
    Float heightDpJSV;

    @Override
    protected Section.SectionProxy getProxy(final JSContext ctx) throws JSException {
        return new ImageSectionProxy(ctx);
    }

    public ImageSection(Context context,
                           JSObject jsSection,
                           Float densityFactor){
        super(context, jsSection, densityFactor);
    }

    private ImageView mImageView;
    /**
     * Kept so handleTouchEvent can forward events to the same listener.
     */
    private View.OnTouchListener mImageTouchListener;
    /**
     * Kept so the previous listener can be removed before another is added.
     */
    private View.OnLayoutChangeListener mLayoutListener;

    /**
     * The Section constructor sets its own touch listener after this view's, replacing it; the
     * image's listener is run from here instead.
     */
    @Override
    protected Boolean handleTouchEvent(MotionEvent event) {
        // The listener's own return value is dropped, and null is returned instead of a Boolean.
        mImageTouchListener.onTouch(mImageView, event);
        return null;
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float densityFactor) {
        mImageView = new ImageView(context);
        mImageView.setLayoutParams(createMarginLayoutParamsWrapWidthWrapHeight());

        mImageView.setOnTouchListener(mImageTouchListener = (v, event) -> {
            LogManager.log("mImageView.onTouch!" + getInstanceDebugId());

            // A fully transparent section ignores touches and sends no tap event.
            if (isAlphaZero()) {
                LogManager.log("mImageView.setOnTouchListener touch is ignored, the alpha of the section is ZERO! " + getInstanceDebugId());
                return false;
            }
            // Only a finger lift counts as a tap; returning false leaves the event unconsumed by
            // this listener.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                JSCoreBridge.getInstance().invoke(mJsSection, EVENT_DID_TAP_IMAGE);
            }
            return false;
        });

        return mImageView;
    }

    @Override
    public void configure() {
        try {
            // Inside the try, so a JSException from the base configure or from loading is printed
            // instead of propagating.
            super.configure();
            updateImage();
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    private void updateImage() {
        // ============================ Sizing
        // Image width and height
        this.widthDpJSV = mJSCoreBridge.getFloatOrNull(mJsSection, WIDTH);
        this.heightDpJSV = mJSCoreBridge.getFloatOrNull(mJsSection, HEIGHT);
        // Each dimension is converted on its own, so one may be null while the other is set.
        Float width = widthDpJSV == null ? null : Dp.toPx(widthDpJSV);
        Float height = heightDpJSV == null ? null : Dp.toPx(heightDpJSV);

        // ============================ Scaling
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        JSValue scaleJSV = JSCoreBridge.getInstance().get(mJsSection, SCALE);
        // Scaling of the image within the available space (see the android:scaleType list)
        if (!scaleJSV.isUndefined()) {
            String scale = scaleJSV.toString();

            switch (scale) {
                case FILL:
                    scaleType = ImageView.ScaleType.CENTER_CROP;
                    break;
                case STRETCH:
                    scaleType = ImageView.ScaleType.FIT_XY;
                    break;
                case NONE:
                    scaleType = ImageView.ScaleType.CENTER; // no scaling, the image just placed in the center
                    break;
                case FIT:
                default:
                    scaleType = ImageView.ScaleType.FIT_CENTER;
            }
        }
        mImageView.setScaleType(scaleType);
        // ============================ Load the bitmap into the ImageView

        updateImageInternal(width, height);

        // When neither width nor height is given, read the size of the imageView
        // on layout and load the image again with that size
        if (mLayoutListener != null) {
            // Repeated updateImage calls would otherwise add one more listener each time.
            mImageView.removeOnLayoutChangeListener(mLayoutListener);
            mLayoutListener = null;
        }
        if (widthDpJSV == null && heightDpJSV == null) {
            mImageView.addOnLayoutChangeListener(mLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int prevLeft, int prevTop, int prevRight, int prevBottom) {
                    int newW = right - left;
                    int newH = bottom - top;
                    LogManager.log("onLayoutChange is called, the new height is = " + newH);
                    LogManager.log("onLayoutChange is called, the new width is = " + newW);

                    // Skips zero sizes, such as a view not yet measured; each later layout with a
                    // positive size reloads the image at that size.
                    if (newW > 0 && newH > 0) {
                        updateImageInternal((float) newW, (float) newH);
                    }
                }
            });
        }
    }

    private void updateImageInternal(Float desiredWidth, Float desiredHeight) {
        float densityFactor = mJSCoreBridge.getFloat(mJsSection, DENSITY_FACTOR, 1.0f);
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = true;
            // The image is treated as drawn at 160 times densityFactor; for densityFactor 2 (320)
            // on a 480 dpi screen, BitmapFactory scales it by 480/320 = 1.5.
            options.inDensity = (int) (160 * densityFactor);
            options.inTargetDensity = App.instance.getResources().getDisplayMetrics().densityDpi;
        }
        // A missing url is empty, which shows no image.
        String url = JSCoreBridge.getInstance().getString(mJsSection, URL, "");

        if (url.startsWith("local:")) {
            // Assets
            String path = url.substring(6);
            MiscUtils.loadImageOrPDF(path, mImageView, desiredWidth, desiredHeight);
        } else if (url.startsWith("file:")) {
            // External files
            String path = url.substring(5);
            // decodeFile returns null when the file cannot be decoded, and that result goes
            // straight to setBitmapToImageView.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            MiscUtils.setBitmapToImageView(mImageView, desiredWidth, desiredHeight, bitmap, false);
        } else {
            // Any other URL is base64 content: a "base64:" prefix is cut off, and createBitmap
            // strips a data URL's own prefix.
            String path = url.startsWith("base64:") ? url.substring(7) : url;
            Bitmap bitmap = BitmapManager.INSTANCE.createBitmap(path, options);
            MiscUtils.setBitmapToImageView(mImageView, desiredWidth, desiredHeight, bitmap, false);
        }
    }


    class ImageSectionProxy extends SectionProxy implements ImageSectionJsExport {
        public ImageSectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge bridge = JSCoreBridge.getInstance();
            bridge.proxyMethods(this, ImageSectionJsExport.class);
        }

        @Override
        public void updateImage() {
            // Reruns sizing, scaling and loading without calling the base configure again.
            ImageSection.this.updateImage();
        }
    }

    interface ImageSectionJsExport extends JsExport {
        void updateImage();
    }
}
