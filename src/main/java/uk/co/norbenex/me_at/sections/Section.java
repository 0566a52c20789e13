/*
 * Serves as the base class for Android views whose look and behaviour come from JavaScript section
 * objects in a JavaScriptCore context. The constructor tags the JS object with a fresh UUID, has
 * the subclass build the root view, and installs a touch listener that emits "tapped" to JS.
 * configure attaches a SectionProxy exposing Java methods to JS and runs the JS "configure". It
 * then reads the pin option, layout params and background, and calls refresh. refresh copies
 * anchor, alpha, translation, scale and rotation from the JS object onto the view, either directly
 * or into AnimationManager's pending set, then invokes JS "refreshed". Static helpers turn dp
 * sizes on JS objects into pixels and place overlay views in a RelativeLayout parent; setScreen
 * must precede a pinning refresh or cleanUp, and configure must precede cleanUp.
 */
package uk.co.norbenex.me_at.sections;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import java.util.UUID;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.fragments.Screen;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.javascript.JSSurveyHost;
import uk.co.norbenex.me_at.managers.AnimationManager;
import uk.co.norbenex.me_at.managers.DrawableManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;
import uk.co.norbenex.me_at.view.HorizontalAlignment;
import uk.co.norbenex.me_at.view.PinOption;
import uk.co.norbenex.me_at.view.VerticalAlignment;

/**
 * This is the representation of the "presentation" of a single section (a section view).
 * All the sections that are being rendered by JS code are instances of various subclasses of the Section.
 */
public abstract class Section {
    /**
     * Property key under which each instance writes its UUID onto its JS object;
     * isJsSectionEqualToJSSection reads it back to match a JS object to this section.
     */
    public static final String SECTION_UUID = "sectionUUID";
    /**
     * HEIGHT and WIDTH name JS properties holding sizes in dp; getJSHeight, getJSWidth and
     * getHeightOrScreenHeight convert them to pixels.
     */
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    /**
     * Duration passed to ViewExtKt.animateAlpha when setAlphaAnimated runs with animated set to
     * true.
     */
    protected final long ALPHA_ANIMATION_ANIMATION_DURATION_MILLIS = 250;
    // The JS section object backing this Java instance.
    public final JSObject mJsSection;
    public String sectionName;

    /**
     * Created in configure and null before it; cleanUp hands it to clearPropertyNames, so
     * configure has to run first.
     */
    protected SectionProxy mSectionProxy;

    // The root view of this section.
    protected View mSectionView;
    protected JSCoreBridge mJSCoreBridge;

    /**
     * Width offered by the enclosing code, possibly null or NaN; updateSectionViewLayoutParams
     * uses it as a pixel width only when the JS object sets no width.
     */
    protected Float mRequiredWidth;
    protected String mUUID;
    /**
     * Static, so a single 300 ms throttle window is shared by taps on every section rather than
     * kept per section.
     */
    private static long sLastTappedEventDispatchTimeMillis;
    /**
     * False until attachTapHandler; decides whether ACTION_UP emits "tapped" and whether events
     * are consumed when handleTouchEvent returns null.
     */
    protected boolean mTapHandlerAttached;

    /**
     * Must be set through setScreen before refresh pins the section or cleanUp runs, because both
     * dereference it.
     */
    protected Screen mScreen;
    /**
     * Read by placeOverlayInParentView; while null that method leaves the view untouched.
     */
    OverlayPlacement mOverlayPlacement;
    /**
     * Together with mPinOption, makes updateSectionViewLayoutParams create RelativeLayout params
     * when the view has none.
     */
    Boolean mIsOverlay = false;
    /**
     * Filled from the JS "pin" property by readPinProperty during configure; when non-null,
     * refresh asks the screen to pin this section.
     */
    PinOption mPinOption = null;


    public Section(Context context, JSObject jsSection, Float requiredWidth) {
        mTapHandlerAttached = false;
        mUUID = UUID.randomUUID().toString();
        mJSCoreBridge = JSCoreBridge.getInstance();
        // Tag the JS section with this instance's UUID
        jsSection.property(SECTION_UUID, mUUID);
        // createRootSectionView runs before mJsSection and mRequiredWidth are assigned, so
        // implementations must use their arguments, not those fields, and must return a non-null
        // view because tags are set on it next.
        mSectionView = createRootSectionView(context, jsSection, requiredWidth);

        // The driver string may be null when the JS object has no "driver"; the tag is stored
        // either way.
        String driver = JSCoreBridge.getInstance().getStringOrNull(jsSection, "driver");
        mSectionView.setTag(R.id.section_driver, driver);
        mSectionView.setTag(R.id.section_uuid, mUUID);
        this.mJsSection = jsSection;

        this.mRequiredWidth = requiredWidth;

        // Static counter shared by all sections: the first section built gets 1, the next 2, and
        // so on; getInstanceDebugId shows it.
        sSectionTestID++;
        mSectionView.setTag(R.id.section_test_id, sSectionTestID);

        setTouchListener();
    }


    public String getUUID() {
        return mUUID;
    }


    public View getSectionView() {
        return mSectionView;
    }

    public Context getContext() {
        return mSectionView.getContext();
    }

    public static long sSectionTestID = 0L;

    /**
     * For a subclass named Foo with test id 7 this yields " Type: Foo, testSectionId: 7".
     */
    public String getInstanceDebugId() {
        return " " +
                "Type: " +
                this.getClass().getSimpleName() +
                "," +
                " " +
                "testSectionId:" +
                " " +
                mSectionView.getTag(R.id.section_test_id);
    }

    protected ViewGroup.LayoutParams createMarginLayoutParamsWrapWidthWrapHeight() {
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected ViewGroup.LayoutParams createMarginLayoutParams(int width, int height) {
        return new ViewGroup.MarginLayoutParams(width, height);
    }

    protected ViewGroup.LayoutParams createMarginLayoutParamsMatchWidthWrapHeight() {
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected ViewGroup.LayoutParams createMarginLayoutParamsMatchWidthMatchHeight() {
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Touches are ignored while the section is fully transparent. With a tap handler attached,
     * a "tapped" event is emitted on ACTION_UP (throttled) and the event is consumed, unless the
     * subclass decides otherwise in handleTouchEvent.
     */
    private void setTouchListener() {
        // The lambda reads fields at event time, so a later attachTapHandler call takes effect
        // without reinstalling the listener.
        mSectionView.setOnTouchListener((v, event) -> {
            if (isAlphaZero()) {
                LogManager.log("Section.onTouch is ignored, the alpha of the section is ZERO! " + getInstanceDebugId());
                // A fully transparent section leaves the event unconsumed by this listener and
                // never reaches handleTouchEvent.
                return false;
            }
            if (mTapHandlerAttached && event.getActionMasked() == MotionEvent.ACTION_UP) {
                long sectionDispatchTimeNow = System.currentTimeMillis();
                // The timestamp moves only when a tap is emitted: taps at 1000 ms, 1250 ms and
                // 1301 ms emit at 1000, drop 1250 (250 ≤ 300) and emit at 1301.
                if (sectionDispatchTimeNow - sLastTappedEventDispatchTimeMillis > 300) {
                    sLastTappedEventDispatchTimeMillis = sectionDispatchTimeNow;

                    // "tapped" goes to JS before handleTouchEvent runs and regardless of what that
                    // hook returns.
                    mJSCoreBridge.invoke(mJsSection, "emit", "tapped");
                }
            }
            // Subclasses may decide whether the event is consumed.
            Boolean consumed = handleTouchEvent(event);
            // A null answer consumes exactly when a tap handler is attached; a section without one
            // returns false for every event.
            if (consumed == null) {
                return mTapHandlerAttached;
            }
            return consumed;
        });
    }

    public void setScreen(Screen screen) {
        this.mScreen = screen;
    }

    /**
     * Called for every action reaching the listener while alpha is nonzero, not only ACTION_UP;
     * returning null keeps the default consumption rule.
     */
    protected Boolean handleTouchEvent(MotionEvent event) {
        return null;
    }

    abstract View createRootSectionView(Context context, JSObject jsSection, Float requiredWidth);


    /**
     * Overlay alignment parsed from JS plus offsets kept in dp; any of the four parts may be null,
     * and placeOverlayInParentView treats null as absent.
     */
    public static class OverlayPlacement {
        private HorizontalAlignment mHorizontalAlignment;
        private VerticalAlignment mVerticalAlignment;
        private Double mHorizontalOffsetDp;
        private Double mVerticalOffsetDp;

        /**
         * An unrecognised string such as "middle" leaves the alignment null, exactly as a missing
         * property does; offsets are null when absent and stay in dp until placement converts
         * them.
         */
        public static OverlayPlacement fromJSValue(JSCoreBridge bridge, JSObject jsOverlayPlacement) {

            HorizontalAlignment horizontalAlignment = null;
            String maybeHorizontalAlignment = bridge.getStringOrNull(jsOverlayPlacement, "horizontal");
            if (maybeHorizontalAlignment != null) {
                switch (maybeHorizontalAlignment) {
                    case "left":
                        horizontalAlignment = HorizontalAlignment.LEFT;
                        break;
                    case "center":
                        horizontalAlignment = HorizontalAlignment.CENTER;
                        break;
                    case "right":
                        horizontalAlignment = HorizontalAlignment.RIGHT;
                        break;
                }
            }

            VerticalAlignment verticalAlignment = null;
            String maybeVerticalAlignment = bridge.getStringOrNull(jsOverlayPlacement, "vertical");
            if (maybeVerticalAlignment != null) {
                switch (maybeVerticalAlignment) {
                    case "top":
                        verticalAlignment = VerticalAlignment.TOP;
                        break;
                    case "center":
                        verticalAlignment = VerticalAlignment.CENTER;
                        break;
                    case "bottom":
                        verticalAlignment = VerticalAlignment.BOTTOM;
                        break;
                }
            }

            Double horizontalOffset = bridge.getDoubleOrNull(jsOverlayPlacement, "horizontalOffset");
            Double verticalOffset = bridge.getDoubleOrNull(jsOverlayPlacement, "verticalOffset");

            return new OverlayPlacement(horizontalAlignment, verticalAlignment, horizontalOffset, verticalOffset);
        }

        public OverlayPlacement(HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment, Double horizontalOffsetDp, Double verticalOffsetDp) {
            this.mHorizontalAlignment = horizontalAlignment;
            this.mVerticalAlignment = verticalAlignment;
            this.mHorizontalOffsetDp = horizontalOffsetDp;
            this.mVerticalOffsetDp = verticalOffsetDp;
        }

        public HorizontalAlignment getHorizontalAlignment() {
            return mHorizontalAlignment;
        }

        public VerticalAlignment getVerticalAlignment() {
            return mVerticalAlignment;
        }

        public Double getHorizontalOffsetDp() {
            return mHorizontalOffsetDp;
        }

        public Double getVerticalOffsetDp() {
            return mVerticalOffsetDp;
        }

        /**
         * Changed offsets take effect only on the next placeOverlayInParentView call; nothing here
         * repositions the view.
         */
        public void setHorizontalOffsetDp(Double horizontalOffsetDp) {
            this.mHorizontalOffsetDp = horizontalOffsetDp;
        }

        public void setVerticalOffsetDp(Double verticalOffsetDp) {
            this.mVerticalOffsetDp = verticalOffsetDp;
        }
    }

    public void setOverlay(Boolean isOverlay) {
        this.mIsOverlay = isOverlay;
    }

    public void setPinOption(PinOption pinOption) {
        this.mPinOption = pinOption;
    }

    public PinOption getPinOption() {
        return mPinOption;
    }


    /**
     * Returns null for a null JS object without touching the bridge; otherwise the raw "pin"
     * string, possibly null, goes to PinOption.fromString.
     */
    public static PinOption getPinOption(JSObject sectionJs) {
        if (sectionJs == null) {
            return null;
        }
        String maybePinOption = JSCoreBridge.getInstance().getStringOrNull(sectionJs, "pin");
        return PinOption.fromString(maybePinOption);
    }


    /**
     * Priority: JS width converted to px, then requiredWidth unless null or NaN (returned
     * unconverted), then the screen width from ScreenUtils.
     */
    public static float getJsWidthOrRequiredWidthOrScreenWidth(JSObject jsElement, Float requiredWidth, Context context) {
        final Float jsWidth = getJSWidth(jsElement);

        if (jsWidth != null) {
            return jsWidth;
        }

        if (requiredWidth != null && !requiredWidth.isNaN()) {
            return requiredWidth;
        }

        return ScreenUtils.getScreenSize(context).getWidth();
    }

    /**
     * Same priority as getJsWidthOrRequiredWidthOrScreenWidth, but returns null instead of falling
     * back to the screen width.
     */
    public static Float getJsWidthOrRequiredWidth(JSObject jsElement, Float requiredWidth) {
        final Float jsWidth = getJSWidth(jsElement);

        if (jsWidth != null) {
            return jsWidth;
        }

        if (requiredWidth != null && !requiredWidth.isNaN()) {

            return requiredWidth;
        }

        return null;
    }

    /**
     * With no JS width, a NaN requiredWidth and percentage 0.8, a screen width of 1000 gives 800.
     */
    public static float getWidthOrPercentageOfScreenWidth(JSObject jsElement, Float requiredWidth, Context context, float percentage) {
        final Float jsWidth = getJSWidth(jsElement);

        if (jsWidth != null) {
            return jsWidth;
        }

        if (requiredWidth != null && !requiredWidth.isNaN()) {
            return requiredWidth;
        }

        return ScreenUtils.getScreenSize(context).getWidth() * percentage;
    }

    /**
     * Reads the width of the js element in dp and converts it to px.
     *
     * @param jsElement js element whose size we need
     * @return width of the element in px, or null if not set
     */
    public static Float getJSWidth(JSObject jsElement) {
        // getDoubleOrNull yields null for a missing property, which is passed through as "not
        // set".
        Double width = JSCoreBridge.getInstance().getDoubleOrNull(jsElement, WIDTH);
        if (width == null)
            return null;
        // The double cast unboxes the Double before narrowing it to float for Dp.toPx.
        return Dp.toPx((float) (double) width);
    }

    /**
     * Reads the height of the js element in dp and converts it to px.
     *
     * @return height of the element in px, or null if not set
     */
    public static Float getJSHeight(JSObject jsElement) {
        Double height = JSCoreBridge.getInstance().getDoubleOrNull(jsElement, HEIGHT);
        if (height == null)
            return null;
        return Dp.toPx((float) (double) height);
    }

    public static float getHeightOrScreenHeight(JSObject jsElement, Context context) {
        // Checks presence with has and converts with toNumber, so unlike getJSHeight this always
        // yields a value, falling back to the screen height.
        if (JSCoreBridge.getInstance().has(jsElement, HEIGHT)) {
            JSValue jsHeight = JSCoreBridge.getInstance().get(jsElement, HEIGHT);
            return Dp.toPx(jsHeight.toNumber().floatValue());
        }
        return ScreenUtils.getScreenSize(context).getHeight();
    }

    /**
     * Sets RelativeLayout alignment rules and margins on the section view from its
     * OverlayPlacement; a section without one is left unchanged.
     */
    public static void placeOverlayInParentView(Section section) {

        View overlayView = section.mSectionView;
        OverlayPlacement overlayPlacement = section.getOverlayPlacement();

        if (overlayPlacement != null) {
            Double horizontalOffset = overlayPlacement.getHorizontalOffsetDp();
            Double verticalOffset = overlayPlacement.getVerticalOffsetDp();

            // Without a horizontal alignment the view is centred horizontally and any horizontal
            // offset is ignored.
            if (overlayPlacement.getHorizontalAlignment() != null) {
                HorizontalAlignment horizontalAlignment = overlayPlacement.getHorizontalAlignment();
                switch (horizontalAlignment) {
                    case LEFT:
                        ViewExtKt.alightParentLeftIs(overlayView, true);
                        if (horizontalOffset != null) {
                            ViewExtKt.updateLeftMargin(overlayView, Dp.toPxAsInt(horizontalOffset));
                        }
                        break;
                    case RIGHT:
                        ViewExtKt.alightParentRightIs(overlayView, true);
                        if (horizontalOffset != null) {
                            ViewExtKt.updateRightMargin(overlayView, Dp.toPxAsInt(horizontalOffset));
                        }
                        break;
                    case CENTER:
                        ViewExtKt.alightParentCenterHorizontallyIs(overlayView, true);
                        if (horizontalOffset != null) {

                            // A centred view with an offset needs measured widths, so this waits
                            // for layout, then swaps the centre rule for a left rule plus a
                            // computed margin: parent 1080, view 600 and an offset of 30 px give
                            // (1080 − 600) / 2 + 30 = 270.
                            overlayView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup parentView = (ViewGroup) overlayView.getParent();
                                    if ((overlayView.getWidth() > 0) && (parentView.getWidth() > 0)) {
                                        float onScreenHorizontalOffset = (parentView.getWidth() - overlayView.getWidth()) / 2f;
                                        onScreenHorizontalOffset = onScreenHorizontalOffset + Dp.toPx(horizontalOffset);
                                        ViewExtKt.alightParentCenterHorizontallyIs(overlayView, false);
                                        ViewExtKt.alightParentLeftIs(overlayView, true);
                                        ViewExtKt.updateLeftMargin(overlayView, (int) onScreenHorizontalOffset);
                                    } else {
                                        // Reposts every 50 ms until both the view and its parent
                                        // report a positive width.
                                        overlayView.postDelayed(this, 50);
                                    }
                                }
                            });
                        }
                        break;
                }
            } else {
                ViewExtKt.alightParentCenterHorizontallyIs(overlayView, true);
            }

            // Without a vertical alignment the view is aligned to the parent top and any vertical
            // offset is ignored.
            if (overlayPlacement.getVerticalAlignment() != null) {
                VerticalAlignment verticalAlignment = overlayPlacement.getVerticalAlignment();
                switch (verticalAlignment) {
                    case TOP:
                        ViewExtKt.alightParentTopIs(overlayView, true);
                        if (verticalOffset != null) {
                            ViewExtKt.updateTopMargin(overlayView, Dp.toPxAsInt(verticalOffset));
                        }
                        break;
                    case BOTTOM:
                        ViewExtKt.alightParentBottomIs(overlayView, true);
                        if (verticalOffset != null) {
                            ViewExtKt.updateBottomMargin(overlayView, Dp.toPxAsInt(verticalOffset));
                        }
                        break;
                    case CENTER:
                        ViewExtKt.alightParentCenterVerticallyIs(overlayView, true);
                        if (verticalOffset != null) {
                            overlayView.post(new Runnable() {
                                @Override
                                public void run() {

                                    ViewGroup parentView = (ViewGroup) overlayView.getParent();
                                    if (overlayView.getHeight() > 0 && parentView.getHeight() > 0) {
                                        float onScreenVerticalOffset = (parentView.getHeight() - overlayView.getHeight()) / 2f;
                                        onScreenVerticalOffset = onScreenVerticalOffset + Dp.toPx(verticalOffset);
                                        ViewExtKt.alightParentCenterVerticallyIs(overlayView, false);
                                        ViewExtKt.alightParentTopIs(overlayView, true);
                                        ViewExtKt.updateTopMargin(overlayView, (int) onScreenVerticalOffset);
                                    } else {
                                        // Same deferred centring as the horizontal case, converted
                                        // to a top margin and retried every 100 ms until both
                                        // heights are positive.
                                        overlayView.postDelayed(this, 100);
                                    }

                                }
                            });

                        }
                        break;
                }
            } else {
                ViewExtKt.alightParentTopIs(overlayView, true);
            }
        }
    }

    public void setOverlayPlacement(OverlayPlacement overlayPlacement) {
        this.mOverlayPlacement = overlayPlacement;
    }

    public OverlayPlacement getOverlayPlacement() {
        return mOverlayPlacement;
    }


    /**
     * Padding converts through MiscUtils.dpToPixels and is truncated to int before being applied.
     */
    public void setBottomPaddingDp(float bottomPaddingDp) {
        ViewExtKt.setBottomPaddingPx(mSectionView, (int) MiscUtils.dpToPixels(bottomPaddingDp));
    }

    public void setTopPaddingDp(float topPaddingDp) {
        ViewExtKt.setTopPaddingPx(mSectionView, (int) MiscUtils.dpToPixels(topPaddingDp));
    }

    /**
     * The order matters: the proxy exists before JS configure runs, the pin is read before layout
     * params (whose type depends on it), and refresh comes last so it can pin and apply the
     * configured values.
     */
    public void configure() {
        try {
            mSectionProxy = getProxy(JSCoreBridge.getInstance().context);
            // The proxy is attached to the JS object before JS "configure" is invoked, so it is
            // already in place while that script runs.
            JSCoreBridge.getInstance().setProxy(mJsSection, mSectionProxy);
            JSCoreBridge.getInstance().invoke(mJsSection, "configure");
            readPinProperty();
            updateSectionViewLayoutParams();
            updateSectionViewBackground();
            refresh();
        } catch (JSException e) {
            // A JSException at any step is printed and the remaining steps are skipped, leaving
            // the section partly configured.
            e.printStackTrace();
        }
    }

    /**
     * Overlay and pinned sections get RelativeLayout.LayoutParams, other sections MarginLayoutParams.
     */
    protected void updateSectionViewLayoutParams() {
        // Existing params are reused and mutated in place; new ones, full width and wrap height,
        // are made only when the view has none, as RelativeLayout params for overlay or pinned
        // sections.
        ViewGroup.LayoutParams sectionViewLayoutParams = mSectionView.getLayoutParams();
        ViewGroup.MarginLayoutParams mMarginLP = (ViewGroup.MarginLayoutParams) sectionViewLayoutParams;
        if (mIsOverlay || mPinOption != null) {
            if (sectionViewLayoutParams == null) {
                mMarginLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } else {
            if (sectionViewLayoutParams == null) {
                mMarginLP = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // Users can full define the width, or overwrite what the wrapper passed us as a desired width
        Float jsWidthFloat = getJSWidth(mJsSection);
        // A JS width wins over mRequiredWidth; both are pixel values truncated by intValue, so
        // 150.7 px becomes 150.
        if (jsWidthFloat != null) {
            mMarginLP.width = jsWidthFloat.intValue();
        } else if (mRequiredWidth != null) {
            mMarginLP.width = mRequiredWidth.intValue();
        }
        // User can full define the desired height of a module
        Float jsHeightFloat = getJSHeight(mJsSection);
        // Height is changed only when JS sets one; otherwise the existing or default wrap-content
        // height stays.
        if (jsHeightFloat != null) {
            mMarginLP.height = jsHeightFloat.intValue();
        }

        // Margins are dp values converted through MiscUtils.dpToPixels and truncated; missing
        // margins keep their current values.
        Double topMargin = JSCoreBridge.getInstance().getDoubleOrNull(mJsSection, "topMargin");
        if (topMargin != null) {
            mMarginLP.topMargin = (int) MiscUtils.dpToPixels(topMargin.floatValue());
        }

        Double bottomMargin = JSCoreBridge.getInstance().getDoubleOrNull(mJsSection, "bottomMargin");
        if (bottomMargin != null) {
            mMarginLP.bottomMargin = (int) MiscUtils.dpToPixels(bottomMargin.floatValue());
        }


        // Setting the params back is what makes the view pick up the edited size and margins.
        mSectionView.setLayoutParams(mMarginLP);
    }

    /**
     * A JS backgroundColor wins; a blur style applies only when no colour is set and the style is
     * not "none".
     */
    protected void updateSectionViewBackground() {
        JSValue jsBgColor = JSCoreBridge.getInstance().get(mJsSection, "backgroundColor");
        if (!jsBgColor.isUndefined()) {
            mSectionView.setBackgroundColor(MiscUtils.colorFromString(jsBgColor.toString()));
        }

        String backgroundBlurEffect = JSCoreBridge.getInstance().getStringOrNull(mJsSection, "backgroundBlur");

        // A blur is shown as a plain rounded background colour
        if ((backgroundBlurEffect != null && !backgroundBlurEffect.equals("none")) && jsBgColor.isUndefined()) {
            // Corner radius defaults to 0 dp, giving square corners when JS does not set it.
            float cornerRadiusPx = Dp.toPx(JSCoreBridge.getInstance().getDouble(mJsSection, "backgroundBlurCornerRadius", 0.0));

            int desiredColor;

            switch (backgroundBlurEffect) {
                // The default branch covers every value not listed below, so any unknown blur name
                // gets the default colour.
                default:
                    desiredColor = mSectionView.getContext().getColor(R.color.blur_effect_alternative_bg_color_extra_default);
                    break;
                case "extralight":
                    desiredColor = mSectionView.getContext().getColor(R.color.blur_effect_alternative_bg_color_extra_light);
                    break;
                case "light":
                    desiredColor = mSectionView.getContext().getColor(R.color.blur_effect_alternative_bg_color_light);
                    break;
                case "dark":
                    desiredColor = mSectionView.getContext().getColor(R.color.blur_effect_alternative_bg_color_dark);
                    break;
            }

            GradientDrawable drawable = DrawableManager.INSTANCE.getRoundedDrawable(cornerRadiusPx, desiredColor);
            mSectionView.setBackground(drawable);
        }
    }

    private void readPinProperty() {
        mPinOption = getPinOption(mJsSection);
    }

    /**
     * @param newAlpha value of new alpha
     * @param animated whether the change is animated
     */
    public void setAlphaAnimated(Double newAlpha, Boolean animated) {
        // Comparing the Double to the float alpha unboxes both to numbers, so equal values skip
        // any change or animation.
        if (newAlpha == mSectionView.getAlpha()) {
            // No need to animate same values
            return;
        }

        if (animated) {
            ViewExtKt.animateAlpha(mSectionView, newAlpha.floatValue(), ALPHA_ANIMATION_ANIMATION_DURATION_MILLIS);
        } else {
            mSectionView.setAlpha(newAlpha.floatValue());
        }
    }

    public void setEnabledAnimated(Boolean isEnabled, Boolean animated) {
        // A disabled section is drawn at alpha 0.3, an enabled one at 1.
        float alpha = isEnabled ? 1.f : 0.3f;
        // Returns early only when both enabled state and alpha already match; an enabled view at
        // alpha 0.5 asked to be enabled still moves to 1.
        if (mSectionView.isEnabled() == isEnabled && Float.compare(alpha, mSectionView.getAlpha()) == 0) {
            return;
        }
        mSectionView.setEnabled(isEnabled);
        setAlphaAnimated((double) alpha, animated);

    }

    /**
     * Used by the touch listener to ignore touches on a fully transparent section.
     */
    protected boolean isAlphaZero() {
        return mSectionView.getAlpha() == 0;
    }

    public void attachTapHandler() {
        mTapHandlerAttached = true;
    }

    public void updateDisplay() {
    }


    /**
     * Clears the framework animation on the view and whatever AnimationManager tracks for it.
     */
    public void removeAllAnimations() {
        mSectionView.clearAnimation();
        AnimationManager.INSTANCE.clearAllAnimationsOfView(mSectionView);
    }

    /**
     * Each frame overwrites the transformation matrix with the fixed one given, so
     * interpolatedTime has no effect on the result.
     */
    private class AnimationWithMatrixSupport extends Animation {

        private Matrix mMatrix;

        public AnimationWithMatrixSupport(Matrix matrix) {
            mMatrix = matrix;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            t.getMatrix().set(mMatrix);
        }

    }


    /**
     * Copies transform properties from the JS object onto the view, then notifies JS with
     * "refreshed"; it is skipped entirely when the hosting screen's view is destroyed or the
     * activity is finishing.
     */
    public void refresh() {

        if (mScreen != null && mScreen.mViewDestroyed) {
            LogManager.log("Refresh is called on Section " + this + ", in screen: " + mScreen.mScreenName + ", but the view of the hosting screen is destroyed/is destroying. TopScreen: " + JSSurveyHost.instance.getTopScreenName());
            return;
        }

        Context sectionContext = mSectionView.getContext();

        if (sectionContext instanceof Activity) {

            if (((Activity) sectionContext).isFinishing()) {
                return;
            }
        }

        // Pinning goes through mScreen, so setScreen must have been called for pinned sections.
        if (mPinOption != null) {
            pinMe();
        }

        // While AnimationManager is building an animation, changed values are queued into its set
        // instead of being applied directly.
        boolean accumulateAnimation = AnimationManager.INSTANCE.hasAnimationInTheBuildingPhase();
        // set anchorX and anchorY

        Float anchorX = mJSCoreBridge.getFloatOrNull(mJsSection, "anchorX");
        Float anchorY = mJSCoreBridge.getFloatOrNull(mJsSection, "anchorY");

        // Anchors are fractions of the view size: anchorX 0.5 on a 400 px wide view puts the pivot
        // at 200 px.
        if (anchorX != null || anchorY != null) {

            if (anchorX != null) {
                if (mSectionView.getWidth() > 0) {
                    mSectionView.setPivotX(anchorX * mSectionView.getWidth());
                } else {
                    // Before layout the width is 0, so the pivot is set once it becomes positive,
                    // retrying every 50 ms.
                    mSectionView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSectionView.getWidth() > 0) {
                                mSectionView.setPivotX(anchorX * mSectionView.getWidth());
                            } else mSectionView.postDelayed(this, 50);
                        }
                    });
                }
            }

            if (anchorY != null) {
                if (mSectionView.getHeight() > 0) {
                    mSectionView.setPivotY(anchorY * mSectionView.getHeight());
                } else {
                    mSectionView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSectionView.getHeight() > 0) {
                                mSectionView.setPivotY(anchorY * mSectionView.getHeight());
                            } else mSectionView.postDelayed(this, 50);
                        }
                    });
                }
            }
        }

        // Alpha
        float alpha = mJSCoreBridge.getFloat(mJsSection, "alpha", 1f);
        //======================================
        if (accumulateAnimation) {

            // Only a changed alpha is queued, so unchanged values add nothing to the animation
            // set.
            if (mSectionView.getAlpha() != alpha) {
                AnimationManager.INSTANCE.addAlphaAnimationToAnimationSet(mSectionView, alpha);
            }

        } else {

            mSectionView.setAlpha(alpha);
        }
        // TranslationX and TranslationY
        Float translationXFloat = mJSCoreBridge.getFloat(mJsSection, "translateX", 0.0f);
        Float translationYFloat = mJSCoreBridge.getFloat(mJsSection, "translateY", 0.0f);

        // Translations are given in dp by JS and converted to pixels here; both default to 0.
        float translateX = Dp.toPx(translationXFloat);
        float translateY = Dp.toPx(translationYFloat);


        if (accumulateAnimation) {

            if (mSectionView.getTranslationX() != translateX || mSectionView.getTranslationY() != translateY) {

                AnimationManager.INSTANCE.addTranslationAnimationToAnimationSet(mSectionView, translateX, translateY);
            }

        } else {

            mSectionView.setTranslationX(translateX);
            mSectionView.setTranslationY(translateY);
        }

        // ScaleX and ScaleY

        float scaleX = mJSCoreBridge.getFloat(mJsSection, "scaleX", 1f);
        float scaleY = mJSCoreBridge.getFloat(mJsSection, "scaleY", 1f);
        //==================================

        if (accumulateAnimation) {

            // Scale defaults to 1 for each axis and is queued only when either axis differs from
            // the view.
            if (mSectionView.getScaleX() != scaleX || mSectionView.getScaleY() != scaleY) {

                AnimationManager.INSTANCE.addScaleAnimationToAnimationSet(mSectionView, scaleX, scaleY);
            }
        } else {

            mSectionView.setScaleX(scaleX);
            mSectionView.setScaleY(scaleY);
        }


        // 2D Rot
        float rotZ = (float) Math.toDegrees(mJSCoreBridge.getDouble(mJsSection, "rotation", 0d));

        // JS rotation is in radians and converted to degrees, so π / 2 becomes 90; in the animated
        // path it is queued without the change check used for the other properties.
        if (accumulateAnimation) {

            AnimationManager.INSTANCE.addRotationAnimationToAnimationSet(mSectionView, rotZ);

        } else {

            mSectionView.setRotation(rotZ);
        }


        // 3D Rot

        float rotX = (float) Math.toDegrees(mJSCoreBridge.getDouble(mJsSection, "rotationX", 0d));
        float rotY = (float) Math.toDegrees(mJSCoreBridge.getDouble(mJsSection, "rotationY", 0d));
        //=========================
        if (accumulateAnimation) {

            // rotationX and rotationY follow the same radian-to-degree conversion and are queued
            // only when either differs.
            if (mSectionView.getRotationX() != rotX || mSectionView.getRotationY() != rotY) {

                AnimationManager.INSTANCE.addRotationAnimationToAnimationSet(mSectionView, rotX, rotY);
            }
        } else {

            mSectionView.setRotationX(rotX);
            mSectionView.setRotationY(rotY);
        }

        // "refreshed" is invoked even when the changes were only queued into an animation set.
        mJSCoreBridge.invoke(mJsSection, "refreshed");
    }



    /**
     * Hands this section and its pin option to the screen, which dereferences mScreen.
     */
    private void pinMe() {
        mScreen.pinSection(this, mPinOption);
    }

    /**
     * Invokes the JS section's cleanup and clears the proxy's property names.
     */
    public void cleanUp() {
        // The log line reads mScreen.mScreenName, so setScreen must have been called before
        // cleanUp.
        LogManager.log("Calling .cleanUp on section " + this.getClass().getName() + ", screenName = " + mScreen.mScreenName);
        mJSCoreBridge.invoke(mJsSection, "cleanup");
        mJSCoreBridge.clearPropertyNames(mSectionProxy);
    }

    /**
     * Overridable so subclasses can return a SectionProxy subclass exposing more methods;
     * configure calls it once.
     */
    protected SectionProxy getProxy(JSContext context) throws JSException {
        return new SectionProxy(context);
    }


    /**
     * The UUID written in the constructor identifies the section when present; JS objects without
     * one fall back to equals on the held JSObject.
     */
    public boolean isJsSectionEqualToJSSection(JSObject section) {
        // Compare by section UUID if the other object carries one, otherwise by object equality
        String otherSectionUUID = JSCoreBridge.getInstance().getStringOrNull(section, SECTION_UUID);
        if (otherSectionUUID != null) {
            return otherSectionUUID.equals(mUUID);
        }

        return mJsSection.equals(section);
    }

    /**
     * These methods are the ones passed to proxyMethods in the SectionProxy constructor.
     */
    interface SectionProxyJsExport extends JsExport {
        void setAlphaAnimated(Double alpha, Boolean animated);

        void setEnabledAnimated(Boolean isEnabled, Boolean animated);

        void refresh();

        void removeAllAnimations();

        void attachTapHandler();

    }

    /**
     * Inner class, so each proxy forwards to the Section that created it in getProxy.
     */
    protected class SectionProxy extends JSObject implements SectionProxyJsExport {
        public SectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge.getInstance().proxyMethods(this, SectionProxyJsExport.class);
        }


        /**
         * Forwards to Section.updateDisplay, which does nothing unless a subclass overrides it.
         */
        public void updateDisplay() {
            Section.this.updateDisplay();
        }

        public void setAlphaAnimated(Double alpha, Boolean animated) {
            Section.this.setAlphaAnimated(alpha, animated);
        }

        public void setEnabledAnimated(Boolean isEnabled, Boolean animated) {
            Section.this.setEnabledAnimated(isEnabled, animated);
        }

        public void refresh() {
            Section.this.refresh();
        }

        public void removeAllAnimations() {
            Section.this.removeAllAnimations();
        }

        public void attachTapHandler() {
            Section.this.attachTapHandler();
        }
    }
}
