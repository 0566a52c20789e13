/*
 * Shows JS-defined sub-sections in a vertically scrolling view whose only child is a vertical
 * LinearLayout. configure sizes the scroll view, builds that inner layout, routes the
 * scroll-stopped callback to the JS "scrollingDidEnd" method and then fills the layout from the JS
 * "processedSections" array. The JS-side proxy's updateContents repeats that fill and then hands
 * the scroll-reset settings and the layout animation time to onContentUpdated. Scroll offsets are
 * kept in pixels on the view, and the proxy converts them to and from dp for JS. A touch-up event
 * starts the scroller task that detects the end of scrolling.
 */
package uk.co.norbenex.me_at.sections;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.custom.ResponsiveScrollView;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.Px;

public class ScrollableVerticalGroup extends ContainerSection implements Scrollable {
    /**
     * Names the JS method that is invoked once scrolling stops; the listener in configure passes
     * the same string as a literal.
     */
    public static final String SCROLLING_DID_END = "scrollingDidEnd";
    /**
     * Inner column that holds the sub-section views; it is created in configure, so cleanUp and
     * addOrUpdateSubSections need configure to have run first.
     */
    private LinearLayout mContainerLayout;
    private final JSCoreBridge mJSCoreBridge = JSCoreBridge.getInstance();
    /**
     * Pixel width worked out in configure; sub-sections whose layout params have no positive width
     * are given this width.
     */
    private float mWidthToUse;
    /**
     * Kept on the scroll view so updateContents can read its CHANGING and CHANGE_APPEARING
     * durations; the inner column gets a separate transition of its own.
     */
    private LayoutTransition mLayoutTransition;

    /**
     * The super constructor has already produced the scroll view through createRootSectionView, so
     * getSectionView can be used here.
     */
    public ScrollableVerticalGroup(Context context, JSObject jsSectionDef, Float requiredWidth) {
        super(context, jsSectionDef, requiredWidth);
        mLayoutTransition = new LayoutTransition();
        getSectionView().setLayoutTransition(mLayoutTransition);
    }

    @Override
    View createRootSectionView(Context context, JSObject mJsSection, Float mRequiredWidth) {
        return new ScrollableVerticalGroupSectionView(context);
    }

    @Override
    public ScrollableVerticalGroupSectionView getSectionView() {
        return (ScrollableVerticalGroupSectionView) super.getSectionView();
    }

    @Override
    public ContainerSection.ContainerSectionDirection getScrollResetHandlerOrientation() {
        return ContainerSection.ContainerSectionDirection.VERTICAL;
    }

    public float getScrollOffsetYInDp() {
        return Px.toDp(getScrollOffsetYInPx());
    }

    /**
     * Raw vertical scroll position of the view in pixels; getScrollOffsetYInDp converts this
     * value.
     */
    public float getScrollOffsetYInPx() {
        return getSectionView().getScrollY();
    }

    /**
     * Jumps at once to a pixel offset and keeps the current horizontal position.
     */
    public void setScrollOffsetY(int offset) {
        getSectionView().scrollTo(getSectionView().getScrollX(), offset);
    }

    /**
     * Same as setScrollOffsetY, but the scroll view animates the move.
     */
    public void setSmoothScrollOffsetY(int offset) {
        getSectionView().smoothScrollTo(getSectionView().getScrollX(), offset);
    }


    @Override
    public void configure() {
        super.configure();
        try {
            mWidthToUse = getJsWidthOrRequiredWidthOrScreenWidth(mJsSection, mRequiredWidth, getContext());
            float heightToUse = getHeightOrScreenHeight(mJsSection, getContext());
            ScrollableVerticalGroupSectionView viewToUse = getSectionView();

            // The scroll view gets a fixed size with both values truncated to whole pixels, and is
            // centred in a LinearLayout parent.
            LinearLayout.LayoutParams scrollableParams =
                new LinearLayout.LayoutParams((int) mWidthToUse, (int) heightToUse);
            scrollableParams.gravity = Gravity.CENTER_HORIZONTAL;
            viewToUse.setLayoutParams(scrollableParams);
            mContainerLayout = new LinearLayout(getContext());
            mContainerLayout.setLayoutTransition(new LayoutTransition());
            mContainerLayout.setOrientation(LinearLayout.VERTICAL);
            // -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height: the column fills the
            // scroll view's width and grows with its content, which is what makes it scrollable.
            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            viewToUse.addView(mContainerLayout, containerLayoutParams);
            // The view calls this listener once a scroll has settled; the check is started by
            // startScrollerTask from handleTouchEvent.
            viewToUse.setOnScrollStoppedListener(() -> {
                 LogManager.log("scrollingDidEnd called");
                 JSCoreBridge.getInstance().invoke(mJsSection, "scrollingDidEnd");
            });
            addOrUpdateSubSections();

        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * The JS "processedSections" array is fetched again on every call. ContainerSection's helper
     * refreshes sub-sections that already exist and uses the handler below to lay out new ones.
     */
    private void addOrUpdateSubSections() {
        JSBaseArray subSections =
            mJSCoreBridge.invoke(mJsSection, "processedSections").toJSArray();
        addOrUpdateSubViewsWithHandler(subSections, mContainerLayout, new SubSectionCreationAndUpdatingHandler() {
            @Override
            public void refreshSubSection(Section subSection) {
                subSection.refresh();
            }

            @Override
            public ViewGroup.LayoutParams getNewSubSectionLayoutParams(Section newSubSection, Integer index) {
                // The sub-section's own params are reused when present, and the cast expects
                // LinearLayout.LayoutParams. A width of 0, -1 or -2 becomes mWidthToUse (e.g. 720
                // px). A non-positive height, including MATCH_PARENT, becomes WRAP_CONTENT.
                LinearLayout.LayoutParams paramsToUse =
                    (LinearLayout.LayoutParams) newSubSection.getSectionView().getLayoutParams();
                if (paramsToUse != null) {
                    if (paramsToUse.width <= 0) { paramsToUse.width = (int)mWidthToUse; }
                    if (paramsToUse.height <= 0) { paramsToUse.height = -2; }
                } else {
                    paramsToUse = new LinearLayout.LayoutParams((int) mWidthToUse, -2);
                }
                paramsToUse.gravity = Gravity.CENTER_HORIZONTAL;
                return paramsToUse;
            }

            @Override
            public Float getNewSubSectionRequiredWidth(JSObject subsectionJsDefinition, Integer index) {
                // No required width is passed down, whatever the definition or index.
                return null;
            }
        });
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // The inner column is emptied before the scroll view drops it.
        mContainerLayout.removeAllViews();
        getSectionView().removeAllViews();
    }

    @Override
    protected SectionProxy getProxy(JSContext ctx) throws JSException {
        return new ScrollableVerticalGroupSectionProxy(ctx);
    }

    @Override
    public View getScrollView() {
        return getSectionView();
    }

    /**
     * The Section constructor sets its own touch listener after the scroll view's, replacing it;
     * the end of scrolling is watched from here instead, as the scroll view's listener did.
     */
    @Override
    protected Boolean handleTouchEvent(MotionEvent event) {
        // Only ACTION_UP has an effect; null is returned for every event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            getSectionView().startScrollerTask();
        }
        return null;
    }

    @Override
    public boolean isScrollableContainerSection() {
        return true;
    }

    /**
     * Methods that JS can call on this section; the proxy registers them through proxyMethods.
     */
    interface ScrollableVerticalGroupSectionJsExport extends JsExport {
        float scrollOffset();
        void setScrollOffset(float value);
        void updateContents();
    }

    class ScrollableVerticalGroupSectionProxy extends SectionProxy
                                                      implements ScrollableVerticalGroupSectionJsExport{
        public ScrollableVerticalGroupSectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            JSCoreBridge.getInstance().proxyMethods(this, ScrollableVerticalGroupSectionJsExport.class);
        }

        @Override
        public void updateContents() {
            LogManager.log("ScrollableVerticalGroupSection.updateContents is called for view " + this);
            // Reset behaviour defaults to "none", and the offset is given in dp (default 0) and
            // converted to pixels.
            String scrollResetBehaviourDefinition =
                mJSCoreBridge.getString(mJsSection, "scrollResetBehaviour", "none");

            ScrollResetBehavior scrollResetBehaviour = ScrollResetBehavior.getFromString(scrollResetBehaviourDefinition);
            int scrollResetOffset= Dp.toPxAsInt(mJSCoreBridge.getFloat(mJsSection, "scrollResetOffset", 0f));
            // The contents are rebuilt before the reset settings are handed on. The longer of the
            // two transition durations goes with them, e.g. max(300, 300) = 300 ms.
            addOrUpdateSubSections();
            long animationDuration =
                Math.max(
                    mLayoutTransition.getDuration(LayoutTransition.CHANGING),
                    mLayoutTransition.getDuration(LayoutTransition.CHANGE_APPEARING));

            onContentUpdated(scrollResetBehaviour, scrollResetOffset, animationDuration);
        }

        @Override
        public float scrollOffset() {
            return getScrollOffsetYInDp();
        }

        @Override
        public void setScrollOffset(float value) {
            // Converts dp to pixels and truncates, e.g. 10.6 px becomes 10.
            setScrollOffsetY((int) MiscUtils.dpToPixels(value));
        }
    }

    /**
     * A ResponsiveScrollView that takes every touch away from its children while the section's
     * alpha is zero or a tap handler is attached, and otherwise uses normal scroll interception.
     */
    class ScrollableVerticalGroupSectionView extends ResponsiveScrollView {
        public ScrollableVerticalGroupSectionView(Context context) {
            super(context);
        }

        boolean isAlphaZero() {
            return ScrollableVerticalGroup.this.isAlphaZero();
        }

        String getInstanceDebugId() {
            return ScrollableVerticalGroup.this.getInstanceDebugId();
        }

        boolean isTapHandlerAttached() {
            return ScrollableVerticalGroup.this.mTapHandlerAttached;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (isAlphaZero()) {
                LogManager.log("Section.onInterceptTouchEvent!" +
                    getInstanceDebugId() + " will return true to intercept the event, it's alpha is zero");
                return true;
            }
            if (isTapHandlerAttached()) {
                return true;
            }
            return super.onInterceptTouchEvent(ev);
        }
    }
}
