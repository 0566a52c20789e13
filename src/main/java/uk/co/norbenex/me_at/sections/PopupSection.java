/*
 * Builds a popup from a JavaScript section object: a full-screen overlay view holding a centred or
 * bottom-aligned container, filled with the sub-sections from the script's processedSections.
 * configure reads the script's options, builds two nested layouts, and posts the enter animation
 * and background drawing until after layout. PopupDialogFragment shows the root view, registers
 * itself through setPopupDialogFragment, and calls onAppear and onDisappear. dismiss animates out
 * and then dismisses that fragment. Script code reaches dismiss through PopupViewProxy.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSCanvasContext;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;

public class PopupSection extends ContainerSection {

    /**
     * Set from PopupDialogFragment.onCreateView and cleared in cleanUp; dismiss uses it once the
     * fade-out ends.
     */
    private PopupDialogFragment mPopupDialogFragment;
    /**
     * Inner column that holds the sub-section views; its width is set to the popup width, and any
     * drawn background is sized from it.
     */
    private LinearLayout mContainerLayout;
    /**
     * Wrapper between the overlay and mContainerLayout; it carries the alignment, the rounded
     * clipping, tap swallowing and the enter and exit animations.
     */
    private LinearLayout mContainerLayoutParentView;
    /**
     * Stays null when the script has no drawBackground; updateBackground then does nothing.
     */
    private JSFunction mBackgroundDrawer;
    private boolean mSlideUpAnimation = false;
    /**
     * Used for both the fade and the slide; configure overrides it from animationDuration given in
     * seconds.
     */
    private long mAnimationDurationMillis = 200;

    public PopupSection(Context context, JSObject jsSection, Float requiredWidth) {
        super(context, jsSection, requiredWidth);
    }

    @Override
    View createRootSectionView(final Context context, JSObject jsSection, Float requiredWidth) {
        return new PopupSectionView(context);
    }

    @Override
    public PopupSectionView getSectionView() {
        return (PopupSectionView) super.getSectionView();
    }

    /**
     * Root view of the popup; it answers alpha, debug-id and tap-handler queries from the
     * enclosing section's state.
     */
    class PopupSectionView extends RelativeLayoutBase {

        public PopupSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return PopupSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return PopupSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return mTapHandlerAttached;
        }
    }

    @Override
    public ContainerSectionDirection getScrollResetHandlerOrientation() {
        return ContainerSectionDirection.NONE;
    }


    public int getPopupWidth() {
        // Popup width default is 85%.
        return (int)Section.getWidthOrPercentageOfScreenWidth(this.mJsSection, this.mRequiredWidth, this.getContext(), 0.85f);
    }

    public void setPopupDialogFragment(PopupDialogFragment popupDialogFragment) {
        mPopupDialogFragment = popupDialogFragment;
    }

    public void onDisappear() {
        LogManager.log("Popup section . onDisappear called");
        // Both hooks fire back to back, willDisappear first; this is reached from the fragment's
        // delayed callback after the view is gone.
        this.mJSCoreBridge.invoke(this.mJsSection, "willDisappear");
        this.mJSCoreBridge.invoke(this.mJsSection, "didDisappear");
    }

    public void onAppear() {
        LogManager.log("Popup section . onAppear called");
        // Called from the fragment's onResume after the window is widened to screen width.
        this.mJSCoreBridge.invoke(this.mJsSection, "willAppear");
        this.mJSCoreBridge.invoke(this.mJsSection, "didAppear");
    }

    public int getOverlayColor() {
        // The fallback 0 is a fully transparent colour, used when overlayColor is absent.
        return this.mJSCoreBridge.getColor(this.mJsSection, "overlayColor", 0);
    }

    public Boolean shouldAlignToBottom() {
        String verticalAlign = this.mJSCoreBridge.getStringOrNull(this.mJsSection, "verticalAlign");
        // Only the exact string "bottom" matches; null or any other value gives false, so the
        // result is never null.
        return (verticalAlign != null && verticalAlign.equals("bottom"));
    }

    public int getOffsetY() {
        Float offsetY = this.mJSCoreBridge.getFloat(this.mJsSection, "offsetY", 0f);
        // offsetY is in dp and defaults to 0; for example, 16 dp becomes 48 px on a 3x density
        // screen.
        return Dp.toPxAsInt(offsetY);
    }

    @Override
    public void configure() {
        // A JSException from any step stops configuration at that point and is only printed.
        try {
            super.configure();
            PopupSectionView thisView = this.getSectionView();
            thisView.setBackgroundColor(this.getOverlayColor());
            thisView.setLayoutParams(this.createMarginLayoutParamsMatchWidthMatchHeight());

            // Taps on the overlay only notify the script; the popup is not dismissed here.
            thisView.setOnClickListener(view -> mJSCoreBridge.invoke(mJsSection, "didTapOutside"));

            mContainerLayoutParentView = new LinearLayout(getContext());
            mContainerLayoutParentView.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mContainerLayoutParentView.setLayoutParams(params);
            thisView.addView(mContainerLayoutParentView);


            // Swallow taps so they don't count as tapping outside
            mContainerLayoutParentView.setOnClickListener(view -> {
            });

            boolean roundedRect = this.mJSCoreBridge.getBoolean(this.mJsSection, "roundedRect", false);
            GradientDrawable backgroundDrawable = new GradientDrawable();
            if (roundedRect) {
                backgroundDrawable.setCornerRadius(Dp.toPxAsInt(6d));
            }
            backgroundDrawable.setColor(Color.TRANSPARENT);
            mContainerLayoutParentView.setBackground(backgroundDrawable);

            mContainerLayoutParentView.setClipChildren(true);
            // Clipping to the outline uses the transparent GradientDrawable's shape, so with
            // roundedRect the children are cut to 6 dp corners.
            mContainerLayoutParentView.setClipToOutline(true);
            mContainerLayoutParentView.setClipToPadding(true);

            // Bottom alignment adds offsetY as a bottom margin; centred popups ignore offsetY.
            if (this.shouldAlignToBottom()) {
                ViewExtKt.alightParentBottomIs(mContainerLayoutParentView, true);
                ViewExtKt.centerInRelativeLayoutParentHorizontally(mContainerLayoutParentView, true);
                ViewExtKt.updateBottomMargin(mContainerLayoutParentView, getOffsetY());
            } else {
                ViewExtKt.centerInRelativeLayoutParent(mContainerLayoutParentView, true);
            }

            mContainerLayout = new LinearLayout(getContext());
            mContainerLayout.setOrientation(LinearLayout.VERTICAL);
            // This WRAP_CONTENT width is replaced with the popup width in addOrUpdateSubViews.
            mContainerLayout.setLayoutParams(new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            mContainerLayoutParentView.addView(mContainerLayout);

            // Defaults to white; a drawn background set later in updateBackground replaces this
            // colour.
            Integer backgroundColor = this.mJSCoreBridge.getColor(this.mJsSection, "backgroundColor", Color.WHITE);
            mContainerLayout.setBackgroundColor(backgroundColor);

            if (this.mJSCoreBridge.has(this.mJsSection, "drawBackground")) {
                this.mBackgroundDrawer = this.mJSCoreBridge.get(this.mJsSection, "drawBackground").toFunction();
            }

            String animation = this.mJSCoreBridge.getStringOrNull(this.mJsSection, "animation");
            if (animation != null) {
                // Only "slideUp" is recognised; any other value leaves a fade only.
                if (animation.equals("slideUp")) {
                    mSlideUpAnimation = true;
                }
            }

            Float animationDurationInSeconds = this.mJSCoreBridge.getFloatOrNull(this.mJsSection, "animationDuration");
            if (animationDurationInSeconds != null) {
                // The cast truncates: 0.3 s gives 300 ms, and 0.0004 s gives 0.
                mAnimationDurationMillis = (long)(animationDurationInSeconds * 1000);
            }

            // Sub-sections are added before the post below, so the first layout includes them.
            this.addOrUpdateSubViews();

            // The container stays invisible until the posted runnable runs after layout, when its
            // on-screen position is known.
            mContainerLayoutParentView.setAlpha(0f);
            mContainerLayoutParentView.post(() -> {
                ViewExtKt.animateAlpha(mContainerLayoutParentView, 1f, mAnimationDurationMillis);
                if (mSlideUpAnimation) {
                    // The gap from the container's top to the screen bottom; for example, a 2000
                    // px screen with the top at 1400 starts the container 600 px lower, then
                    // slides it to 0.
                    float dy = ScreenUtils.getScreenSize(getContext()).getHeight() - ViewExtKt.getLocationOnScreen(mContainerLayoutParentView).getSecond();
                    mContainerLayoutParentView.setTranslationY(dy);
                    ViewExtKt.animateTranslateY(mContainerLayoutParentView, 0f, mAnimationDurationMillis);
                }
            });

            // Posted so the container has a measured size; run earlier, the size would be 0 and
            // the drawing would be skipped.
            this.mContainerLayout.post(this::updateBackground);

        } catch (JSException e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws the script's drawBackground into a bitmap the size of the container and sets it as the
     * container's background.
     */
    private void updateBackground() {
        if (this.mBackgroundDrawer == null) {
            return;
        }

        int width = this.mContainerLayout.getWidth();
        int height = this.mContainerLayout.getHeight();
        // Bitmap.createBitmap throws for zero or negative sizes, which is what an unlaid-out view
        // reports.
        if (width <= 0 || height <= 0) {
            LogManager.log("Can't update background of width = " + width + ", and height = " + height);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        JSCoreBridge jsCoreBridge = JSCoreBridge.getInstance();
        // The script-side context receives the size in dp, while the bitmap behind canvasRef is in
        // pixels.
        JSCanvasContext context = new JSCanvasContext(
                jsCoreBridge.context,
                MiscUtils.pixelsToDP(width),
                MiscUtils.pixelsToDP(height)
        );
        context.canvasRef = new Canvas(bitmap);
        // The script function runs with the section object as this and the canvas context as its
        // only argument.
        jsCoreBridge.call(this.mBackgroundDrawer, this.mJsSection, new Object[]{context});
        context.canvasRef.save();
        this.mContainerLayout.setBackground(new BitmapDrawable(
                this.getContext().getResources(),
                bitmap
        ));
        return;
    }

    private void addOrUpdateSubViews() {
        // The width is set before sub-sections are added because getNewSubSectionRequiredWidth
        // reads it back from the layout params.
        JSBaseArray processedSections = this.mJSCoreBridge.invoke(this.mJsSection, "processedSections").toJSArray();
        ViewExtKt.updateWidth(mContainerLayout, this.getPopupWidth());
        this.addOrUpdateSubViewsWithHandler(processedSections, mContainerLayout, new ContainerSection.SubSectionCreationAndUpdatingHandler() {
            @Override
            public void refreshSubSection(Section section) {
                section.refresh();
            }

            @Override
            public ViewGroup.LayoutParams getNewSubSectionLayoutParams(Section section, Integer index) {
                ViewGroup.LayoutParams layoutParams = section.getSectionView().getLayoutParams();
                // Zero and negative heights, including MATCH_PARENT (-1), become WRAP_CONTENT
                // (-2), so children never stretch to the popup height.
                if (layoutParams.height <= 0) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // The view's existing params object is changed in place; gravity applies only when
                // it is a LinearLayout.LayoutParams.
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_HORIZONTAL;
                }

                return layoutParams;
            }

            @Override
            public Float getNewSubSectionRequiredWidth(JSObject jsSection, Integer size) {
                // Every sub-section gets the container's pixel width, ignoring the size argument.
                return (float) mContainerLayout.getLayoutParams().width;
            }
        });
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        this.getSectionView().removeAllViews();
        // Drops the fragment reference set through setPopupDialogFragment.
        this.mPopupDialogFragment = null;
    }

    public void onBackButtonPressed() {

    }

    /**
     * The fragment is dismissed only when the fade to 0 ends, and any exception thrown there is
     * printed.
     */
    public void dismiss() {
        ViewExtKt.animateAlpha(mContainerLayoutParentView, 0f, mAnimationDurationMillis, animator -> {
            try {
                mPopupDialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The callback is a Kotlin function type returning Unit, so the Java lambda returns
            // null.
            return null;
        });

        if (this.mSlideUpAnimation) {
            // dy is measured from the current position, so the container slides down until its top
            // reaches the screen's bottom edge.
            float dy = ScreenUtils.getScreenSize(getContext()).getHeight() - ViewExtKt.getLocationOnScreen(mContainerLayoutParentView).getSecond();
            ViewExtKt.animateTranslateY(mContainerLayoutParentView, dy, mAnimationDurationMillis);
        }
    }

    @Override
    protected SectionProxy getProxy(JSContext context) throws JSException {
        // Script code receives this proxy, which exposes dismiss.
        return new PopupViewProxy(context);
    }

    @Override
    public boolean isScrollableContainerSection() {
        return false;
    }

    class PopupViewProxy extends SectionProxy implements PopupViewJsExport {

        public PopupViewProxy(JSContext context) throws JSException {
            super(context);
            // Registers the PopupViewJsExport methods, so a script call to dismiss runs
            // PopupSection.dismiss.
            JSCoreBridge.getInstance().proxyMethods(this, PopupViewJsExport.class);
        }

        @Override
        public void dismiss() {
            PopupSection.this.dismiss();
        }
    }
}
