/*
 * Wraps a single child section, built from the script's child property, over an ImageView whose
 * background is a bitmap drawn by the script's optional drawBackground function. configure adds
 * the image view first and the child second, then asks updateBackground to paint. Painting needs
 * the child's laid-out size, so updateBackground reschedules itself every 10 ms until the child
 * has a positive width and height or the wait budget runs out. After each paint, a layout listener
 * on the child triggers a new paint when the child's size changes, and the section view is resized
 * to match the child.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.javascript.JSCanvasContext;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class BackgroundSection extends ContainerSection {
    private Section mSubSection;
    private ImageView mImageViewBackground;
    private JSFunction mBackgroundDrawer;
    /**
     * Upper bound on the total polling wait in updateBackground. Each failed attempt adds 10 to
     * mCurrentMillisWaitToGetSize, so the 501st failure (counter 5010) stops polling after roughly
     * five seconds.
     */
    private final int MAX_MILLIS_TO_WAIT_UNTIL_GETTING_SIZE = 5000;
    private int mCurrentMillisWaitToGetSize = 0;


    public BackgroundSection(Context context, JSObject jsSection, Float parentUsableWidth) {
        super(context, jsSection, parentUsableWidth);
        // Clipping is turned off so the child and the background can draw past the container's
        // bounds. Layout transitions are removed so adding the image and child views does not
        // animate.
        getSectionView().setClipChildren(false);
        getSectionView().setClipToPadding(false);
        getSectionView().setLayoutTransition(null);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float parentUsableWidth) {
        return new BackgroundSectionView(context);
    }

    @Override
    public BackgroundSectionView getSectionView() {
        return (BackgroundSectionView) super.getSectionView();
    }

    @Override
    public ContainerSection.ContainerSectionDirection getScrollResetHandlerOrientation() {
        return ContainerSection.ContainerSectionDirection.ANY;
    }

    @Override
    public void configure() {
        try {
            JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
            JSObject jsScreenObject = mJsSection.property("screen").toObject();
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final BackgroundSectionView sectionView = getSectionView();
            sectionView.setLayoutParams(layoutParams);
            sectionView.setLayoutTransition(null);
            sectionView.setClipChildren(false);
            sectionView.setClipToPadding(false);

            // The image view is added before the child, so it sits underneath it in the frame.
            mImageViewBackground = new ImageView(getContext());
            ViewGroup.MarginLayoutParams imageLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sectionView.addView(mImageViewBackground, imageLayoutParams);

            // The child is laid out against the same usable width this section resolved for
            // itself.
            Float jsWidthOrRequiredWidthOrScreenWidth = getJsWidthOrRequiredWidthOrScreenWidth(mJsSection, mRequiredWidth, getContext());
            JSValue jsValue = jsCoreBridge.get(mJsSection, "child");
            mSubSection = SectionsFactory.sectionForJSValue(getContext(), mScreen, jsScreenObject, jsValue.toObject(), jsWidthOrRequiredWidthOrScreenWidth);
            // A generated id is assigned before addSubSection, which is given that id together
            // with the child.
            mSubSection.getSectionView().setId(View.generateViewId());
            clearSubSectionsMap();
            addSubSection(mSubSection, mSubSection.getSectionView().getId(), sectionView);
            // Keeps the child drawn above the background image view.
            mSubSection.getSectionView().bringToFront();

            // Without drawBackground the drawer stays null and updateBackground returns at once,
            // leaving the image view blank.
            if(jsCoreBridge.has(mJsSection, "drawBackground")) {
                mBackgroundDrawer = jsCoreBridge.get(mJsSection, "drawBackground").toFunction();
            }
            super.configure();
            // First paint attempt, made after the child has been added. If the child has not been
            // laid out yet it has zero size, and polling begins.
            updateBackground();
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    private void updateBackground() {
        if(mBackgroundDrawer == null) return;
        // Size comes from the child's laid-out view, in pixels. A zero or negative value means it
        // has not been measured yet.
        final int width = mSubSection.getSectionView().getWidth();
        final int height = mSubSection.getSectionView().getHeight();
        Bitmap bitmap;
        if (width <= 0 || height <= 0) {
            LogManager.log("Can't update background of width = " + width + ", and height = " + height);
            mCurrentMillisWaitToGetSize += 10;
            if (mCurrentMillisWaitToGetSize > MAX_MILLIS_TO_WAIT_UNTIL_GETTING_SIZE) {
                // Give up once the sub section still has no size after the maximum wait
                return;
            } else {
                mSubSection.getSectionView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateBackground();
                    }
                }, 10);
                return;
            }
        }
        // The container is set to the child's exact pixel size so the background image and the
        // child cover the same area.
        ViewExtKt.updateWidthAndHeight(getSectionView(), width, height);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
        // The script sees the canvas size in dp while the bitmap is allocated in pixels. canvasRef
        // is attached before the call so the script's drawing lands in this bitmap.
        final JSCanvasContext jsCanvasContext = new JSCanvasContext(jsCoreBridge.context, MiscUtils.pixelsToDP(width), MiscUtils.pixelsToDP(height));
        final Canvas canvas = new Canvas(bitmap);
        jsCanvasContext.canvasRef = canvas;
        jsCoreBridge.call(mBackgroundDrawer, mJsSection, new Object[]{jsCanvasContext});
        jsCanvasContext.canvasRef.save();
        // The freshly drawn bitmap replaces any earlier one as the image view's background.
        mImageViewBackground.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
        dispatchOnContentUpdated();
        // The listener removes itself before calling updateBackground, and that call registers a
        // new listener holding the new size.
        mSubSection.getSectionView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // width and height are the values captured when this bitmap was drawn, so a
                // relayout at the same size does not redraw, and one without a size waits for the
                // next.
                if (((width != right-left) || (height != bottom-top)) && right-left > 0 && bottom-top > 0) {
                    view.removeOnLayoutChangeListener(this);
                    updateBackground();
                }
            }
        });
    }

    private void dispatchOnContentUpdated() {
        // Reads the script's scrollResetBehaviour (default "none") and scrollResetOffset (default
        // 0, converted from dp to pixels) each time the background is repainted.
        onContentUpdated(ContainerSection.ScrollResetBehavior.getFromString(mJSCoreBridge.getString(mJsSection, "scrollResetBehaviour", "none")), Dp.toPxAsInt(mJSCoreBridge.getFloat(mJsSection, "scrollResetOffset", 0F)), 100);
    }

    @Override
    public boolean isScrollableContainerSection() {
        return false;
    }

    /**
     * Root view of this section. Each hook the base layout asks about is answered from the
     * enclosing section's own state.
     */
    private class BackgroundSectionView extends FrameLayoutBase {
        public BackgroundSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return BackgroundSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return BackgroundSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return BackgroundSection.this.mTapHandlerAttached;
        }
    }

}
