/*
 * Shows a horizontally scrolling container section whose settings and sub-sections come from a
 * JavaScript section object read through JSCoreBridge. configure builds either a paging scroll
 * view or a plain responsive one, depending on "paging". It puts a LinearLayout of sub-sections
 * inside it, then posts readPagerRelatedAttributes so that the page count can use the container's
 * laid-out width. In paging mode, ResponsivePagerScrollView handles the finger release itself: it
 * picks a page from the release velocity or the projected position, then polls scrollX until
 * movement stops and emits events back to JS. The page geometry fields and mCurrentPageIndex are
 * shared state, read and written by the touch handler, the indicator dots and the polling task
 * alike.
 */
package uk.co.norbenex.me_at.sections;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.Theme;
import uk.co.norbenex.me_at.custom.ResponsiveHorizontalScrollView;
import uk.co.norbenex.me_at.custom.ResponsiveScrollView;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.CrashlyticsManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.Px;

public class ScrollableHorizontalGroup extends ContainerSection implements Scrollable {

    // Object Fields
    public static final String SCROLLING_DID_END = "scrollingDidEnd";
    /**
     * SCROLL_OFFSET_CHANGED and PAGE_CHANGED are passed as event names to the JS section's "emit"
     * method, whereas SCROLLING_DID_END is invoked on the section directly as a method name.
     */
    public static final String SCROLL_OFFSET_CHANGED = "scrollOffsetChanged";
    public static final String PAGE_CHANGED = "pageChanged";

    /**
     * Set on the root section view in the constructor. updateContents also reads its CHANGING and
     * CHANGE_APPEARING durations and passes them on to onContentUpdated.
     */
    private final LayoutTransition mLayoutTransition = new LayoutTransition();

    // View Fields
    private HorizontalScrollView mScrollView;
    /**
     * Holds the sub-section views inside the scroll view. When JS gives no "totalPages", the page
     * count is derived from this layout's width.
     */
    private LinearLayout mContainerLayout;

    // Pager View Fields
    private LinearLayout mPagerIndicator;
    private GradientDrawable mPagerIndicatorDrawableSelected;
    /**
     * Created lazily by getPagerIndicatorCircle and then shared by every indicator dot, so each
     * dot's background is one of these two instances.
     */
    private GradientDrawable mPagerIndicatorDrawableNonSelected;

    //Pager props
    private Boolean mPaging = false;
    /**
     * Pager geometry in px, left null until the posted readPagerRelatedAttributes runs. Page
     * arithmetic unboxes these values, so it depends on that runnable having run first.
     */
    private Float mPageSize = null;
    private Float mPageGap = null;
    private Float mPageInitialOffset = null;
    private Float mPagerScale = null;
    private Float mPagerOffsetY = null;
    /**
     * Taken from JS "totalPages" or computed from the container width; it bounds the page index in
     * the next/prev helpers and in scrollToPageInFocus.
     */
    private Integer mTotalPages = null;
    /**
     * The page that touch releases, dot taps and the end detector all agree on; it is the value
     * sent with the pageChanged event.
     */
    private int mCurrentPageIndex = 0;

    public ScrollableHorizontalGroup(Context context, JSObject jSection, Float parentGroupAccountedWidth) {
        super(context, jSection, parentGroupAccountedWidth);

        // Makes child additions and size changes of the root view animate.
        getSectionView().setLayoutTransition(mLayoutTransition);
    }

    @Override
    View createRootSectionView(Context context, JSObject jSection, Float parentGroupAccountedWidth) {
        // The root is a RelativeLayout-based view, so the scroll view and the pager indicator can
        // later be positioned against each other with relative rules.
        ScrollableHorizontalGroupSectionView v = new ScrollableHorizontalGroupSectionView(context);
        v.setLayoutParams(createMarginLayoutParamsMatchWidthWrapHeight());
        return v;
    }

    @Override
    public ScrollableHorizontalGroup.ScrollableHorizontalGroupSectionView getSectionView() {
        return (ScrollableHorizontalGroup.ScrollableHorizontalGroupSectionView) super.getSectionView();
    }

    /**
     * Passes alpha, debug-id and tap-handler queries through to the owning section, so the base
     * view can consult section state.
     */
    class ScrollableHorizontalGroupSectionView extends RelativeLayoutBase {

        public ScrollableHorizontalGroupSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return ScrollableHorizontalGroup.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return ScrollableHorizontalGroup.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return ScrollableHorizontalGroup.this.mTapHandlerAttached;
        }
    }

    /**
     * Registering through proxyMethods makes the ScrollableHorizontalGroupSectionJsExport methods
     * callable from the JS side.
     */
    class HorizontalScrollingSectionProxy extends SectionProxy implements ScrollableHorizontalGroupSectionJsExport {
        HorizontalScrollingSectionProxy(JSContext jsContext) {
            super(jsContext);
            mJSCoreBridge.proxyMethods(this, ScrollableHorizontalGroupSectionJsExport.class);
        }

        @Override
        public float contentOffset() {
            // Converts the scroll view's scrollX from px to dp, so JS always works in dp.
            return getContentOffsetXInDp();
        }

        @Override
        public void setContentOffsetAnimated(float contentOffsetX, Boolean animated) {
            // JS supplies dp; the value is turned into whole px before it reaches the scroll view.
            int newOffsetX = Dp.toPxAsInt(contentOffsetX);
            setContentOffsetXAnimated(newOffsetX, animated);
        }

        @Override
        public void updateContents() {
            LogManager.log("ScrollableHorizontalGroupSectionExport.updateContents is called for view " + this.toString());

            // read the scroll reset behaviour and offset
            ScrollResetBehavior scrollResetBehavior = ScrollResetBehavior.getFromString(mJSCoreBridge.getString(mJsSection, "scrollResetBehaviour", "none"));
            // Converted to whole px and then widened back to float, so any fraction of a pixel is
            // dropped.
            final float scrollResetOffset = Dp.toPxAsInt(mJSCoreBridge.getFloat(mJsSection, "scrollResetOffset", 0f));

            // Sub-sections are rebuilt before the reset so that the reset acts on the new content.
            addOrUpdateSubSections();
            // The longer of the two transition durations is handed to onContentUpdated along with
            // the reset behaviour and offset.
            final long maxDuration = Math.max(mLayoutTransition.getDuration(LayoutTransition.CHANGING), mLayoutTransition.getDuration(LayoutTransition.CHANGE_APPEARING));
            onContentUpdated(scrollResetBehavior, scrollResetOffset, maxDuration);
        }
    }

    @Override
    protected Section.SectionProxy getProxy(JSContext jsContext) throws JSException {
        return new ScrollableHorizontalGroup.HorizontalScrollingSectionProxy(jsContext);
    }

    @Override
    public ContainerSectionDirection getScrollResetHandlerOrientation() {
        // The scroll reset handling for this container works along the horizontal axis.
        return ContainerSectionDirection.HORIZONTAL;
    }

    /**
     * mScrollView exists only after configure, so this method and the offset setter must not be
     * called earlier.
     */
    public float getContentOffsetXInPx() {
        return mScrollView.getScrollX();
    }

    public float getContentOffsetXInDp() {
        return Px.toDp(getContentOffsetXInPx());
    }

    /**
     * animated is unboxed here, so it must not be null. smoothScrollTo animates the move, while
     * scrollTo jumps straight there.
     */
    public void setContentOffsetXAnimated(int contentOffsetX, Boolean animated) {
        if (animated) {
            mScrollView.smoothScrollTo(contentOffsetX, 0);
        } else {
            mScrollView.scrollTo(contentOffsetX, 0);
        }
    }

    @Override
    public void configure() {
        // Read paging related conf from js.
        mPaging = mJSCoreBridge.getBoolean(mJsSection, "paging", false);

        // One listener is shared by both scroll view kinds; when scrolling stops it calls the JS
        // section's scrollingDidEnd.
        final ResponsiveScrollView.OnScrollStoppedListener onScrollStoppedListener = () -> {
            LogManager.log(SCROLLING_DID_END + " is called");
            JSCoreBridge.getInstance().invoke(mJsSection, SCROLLING_DID_END);
        };

        // Only the pager variant snaps to pages and emits the offset and page events.
        if (mPaging) {
            mScrollView =  new ScrollableHorizontalGroup.ResponsivePagerScrollView(getContext());
            ((ResponsivePagerScrollView) mScrollView).setOnScrollStoppedListener(onScrollStoppedListener);
        } else {
            mScrollView = new ResponsiveHorizontalScrollView(getContext());
            ((ResponsiveHorizontalScrollView) mScrollView).setOnScrollStoppedListener(onScrollStoppedListener);
        }

        // A generated id lets the pager indicator later be aligned against this view with a
        // RelativeLayout rule.
        mScrollView.setId(View.generateViewId());
        mScrollView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ));
        mScrollView.setHorizontalScrollBarEnabled(false);
        // The scroll view must be added to the root before the indicator, which is placed relative
        // to it.
        getSectionView().addView(mScrollView);

        // Add the container layout to scrollview
        mContainerLayout = new LinearLayout(getContext());
        mContainerLayout.setLayoutParams(new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // A HorizontalScrollView hosts a single direct child, so every sub-section goes into
        // mContainerLayout rather than straight into the scroll view.
        mScrollView.addView(mContainerLayout);

        // This runnable should run after view render.
        getSectionView().post(this::readPagerRelatedAttributes);

        // Sub-sections are added while the container is still empty. The posted runnable therefore
        // measures the filled container once layout has happened.
        addOrUpdateSubSections();

        // The base configuration runs last, after the scroll view and sub-sections exist.
        super.configure();
    }

    /**
     * Runs through the post in configure, so mContainerLayout.getWidth() reflects the laid-out
     * content and is not 0.
     */
    private void readPagerRelatedAttributes() {
        // This is an assignment, not a comparison: paging is read again, stored, and tested.
        if (mPaging = mJSCoreBridge.getBoolean(mJsSection, "paging", false)) {
            mPageSize = mJSCoreBridge.getFloatOrNull(mJsSection, "pageSize");
            // With no "pageSize", one page is as wide as the section itself.
            if (mPageSize == null) {
                // Fall back to the section's own width
                mPageSize = getJsWidthOrRequiredWidthOrScreenWidth(mJsSection, mRequiredWidth, getContext());
            } else {
                // treat it as dp
                mPageSize = Dp.toPx(mPageSize);
            }
            // Gap and initial offset default to 0 dp and are stored in px.
            mPageGap = Dp.toPx(mJSCoreBridge.getFloatOrNull(mJsSection, "pageGap", (float)0.0));
            mPageInitialOffset = Dp.toPx(mJSCoreBridge.getFloatOrNull(mJsSection, "pageInitialOffset", (float)0.0));

            final Float totalPagesF = mJSCoreBridge.getFloatOrNull(mJsSection, "totalPages");
            if (totalPagesF != null) {
                mTotalPages = totalPagesF.intValue();
            } else {
                // Example: container 970 px, initial offset 40, page 300, gap 20 gives 930/320 =
                // 2.9, which rounds up to 3 pages. A partly visible last page still counts as a
                // page.
                mTotalPages = (int)Math.ceil((mContainerLayout.getWidth() - mPageInitialOffset) / (mPageSize + mPageGap));
            }

            // With "hidePager" true, no indicator is built and mPagerIndicator stays null.
            if (!mJSCoreBridge.getBoolean(mJsSection, "hidePager", false)) {
                // Get scale / offset from js
                mPagerScale = mJSCoreBridge.getFloatOrNull(mJsSection, "pagerScale");

                // Defaults to 30 dp. Math.abs makes a negative offset give the same bottom padding
                // as a positive one.
                mPagerOffsetY = mJSCoreBridge.getFloatOrNull(mJsSection, "pagerOffsetY", 30f);
                mPagerOffsetY = Math.abs(Dp.toPx(mPagerOffsetY));

                addPagerIndicatorView();
            }
        }
    }


    // Scrollable functions
    private void addPagerIndicatorView() {

        // Indicator dimensions in px
        int pagerIndicatorRadius = Dp.toPxAsInt(8.0);
        // pagerIndicatorRadius is used as each dot's full width and height. The gap is split into
        // equal left and right margins, so neighbouring dots end up 14 dp apart.
        int pagerIndicatorVerticalGap = Dp.toPxAsInt(14.0);

        mPagerIndicator = new LinearLayout(getContext());

        // Give an id to pager indicator object layout.
        mPagerIndicator.setId(View.generateViewId());

        // Set pagerIndicator's layout params as WRAP_CONTENT
        mPagerIndicator.setLayoutParams( new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // The indicator is added to the root before the relative rules are applied to it.
        getSectionView().addView(mPagerIndicator);

        // Constrain to bottom of the content scroll view
        ViewExtKt.alightParentCenterHorizontallyIs(mPagerIndicator, true);
        // The indicator's bottom lines up with the scroll view's bottom. The bottom padding set
        // next reserves that strip, so the dots sit under the content rather than on top of it.
        ViewExtKt.bottomToBottomOf(mPagerIndicator, mScrollView);

        // Pad the mScrollView against pagerIndicator
        mScrollView.setPadding(
                mScrollView.getPaddingLeft(),
                mScrollView.getPaddingTop(),
                mScrollView.getPaddingRight(),
                (int)(float)mPagerOffsetY
        );
        // Draws the indicator above the scroll view, which shares the same parent.
        mPagerIndicator.bringToFront();

        // Create indicator view-s with an index tag
        for (int i = 0; i < mTotalPages; i++) {
            View view = new View(getContext());

            // Create layout params with px dimens.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(pagerIndicatorRadius, pagerIndicatorRadius);
            lp.setMargins(pagerIndicatorVerticalGap / 2, 0, pagerIndicatorVerticalGap / 2, 0);

            mPagerIndicator.addView(view, lp);
            // The tag stores the dot's index, and the click handler parses it back.
            view.setTag(i);

            // A tap scrolls and updates the selection at once. It does not start the end detector,
            // so no pageChanged event is emitted for it.
            view.setOnClickListener(tappedView -> {
                final int selectPageIndex = Integer.parseInt(view.getTag().toString());
                scrollToPage(selectPageIndex);
                mCurrentPageIndex = selectPageIndex;
                selectPagerIndicatorCircle(selectPageIndex);
            });
        }

        // Scaling is around the view's pivot, so the dots shrink or grow without changing the
        // laid-out size.
        if (mPagerScale != null) {
            mPagerIndicator.setScaleX(mPagerScale);
            mPagerIndicator.setScaleY(mPagerScale);
        }

        // Marks the current page, which is 0 on a first build.
        selectPagerIndicatorCircle(mCurrentPageIndex);
    }


    private int getNextPageIndex() {
        // Clamped to the last page: with 4 pages, index 3 stays 3.
        return Math.min(mCurrentPageIndex + 1, mTotalPages - 1);
    }

    private int getPrevPageIndex() {
        // Clamped at 0, so a backward flick on the first page keeps it there.
        return Math.max(mCurrentPageIndex - 1, 0);
    }

    /**
     * Colours are read from Theme on first use only. Later colour changes do not reach drawables
     * that were already created.
     */
    private GradientDrawable getPagerIndicatorCircle(boolean isActive) {

        // Get the initialised colors.
        final int selectedColor = Theme.sAccentColor;
        final int nonSelectedColor = Theme.sFadedColor;

        if (mPagerIndicatorDrawableSelected == null) {
            mPagerIndicatorDrawableSelected = MiscUtils.createCircleDrawable(selectedColor, selectedColor, 0);
        }
        if (mPagerIndicatorDrawableNonSelected == null) {
            mPagerIndicatorDrawableNonSelected = MiscUtils.createCircleDrawable(nonSelectedColor, nonSelectedColor, 0);
        }

        return isActive ? mPagerIndicatorDrawableSelected : mPagerIndicatorDrawableNonSelected;
    }

    private float getOffsetOfPage(int pageIndex) {
        // Example: initial offset 40, page 300, gap 20 puts page 2 at 40 + 2 × 320 = 680 px.
        return mPageInitialOffset + pageIndex * (mPageSize + mPageGap);
    }

    private void scrollToPage(int pageIndex) {
        float offset = getOffsetOfPage(pageIndex);
        // The offset is truncated to whole pixels before the animated scroll.
        mScrollView.smoothScrollTo((int)offset, 0);
    }

    private void selectPagerIndicatorCircle(int pageIndex) {

        // Select the correct circle.
        if (mPagerIndicator != null) {
            for (int i = 0; i < mPagerIndicator.getChildCount(); i++) {
                mPagerIndicator
                        .getChildAt(i)
                        .setBackground(getPagerIndicatorCircle(i == pageIndex));
            }
        }
    }

    /**
     * A JSException is printed and swallowed, which leaves the existing sub-section views as they
     * were.
     */
    private void addOrUpdateSubSections() {
        try {
            JSBaseArray sections = mJSCoreBridge.invoke(mJsSection, "processedSections").toJSArray();
            // "sectionWidths" is indexed in parallel with "processedSections"; entries may be
            // missing or null.
            final JSBaseArray subSectionsWidths = mJSCoreBridge.get(mJsSection, "sectionWidths").toJSArray();

            addOrUpdateSubViewsWithHandler(sections, mContainerLayout, new SubSectionCreationAndUpdatingHandler() {
                @Override
                public void refreshSubSection(Section subSection) {
                    subSection.refresh();
                }

                @Override
                public ViewGroup.LayoutParams getNewSubSectionLayoutParams(Section subSection, Integer indexInParent) {
                    // An existing view's layout params are reused and must be MarginLayoutParams,
                    // because of the cast. Otherwise new wrap-content params are made.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) subSection.getSectionView().getLayoutParams();
                    if (lp == null) {
                        lp = new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }
                    Float width = getNewSubSectionRequiredWidth(subSection.mJsSection, indexInParent);
                    // Only the width is overridden; a null width keeps whatever width the params
                    // already had.
                    if (width != null) {
                        lp.width = (int) (float) width;
                    }
                    return (ViewGroup.LayoutParams) lp;
                }


                @Override
                public Float getNewSubSectionRequiredWidth(JSObject jSection, Integer indexInParent) {
                    JSValue value;
                    // An index past the end of the widths array is treated like a null entry,
                    // giving no fixed width.
                    if (indexInParent < subSectionsWidths.size()) {
                        value = (JSValue) subSectionsWidths.get(indexInParent);
                    } else {
                        value = mJSCoreBridge.jsNull();
                    }
                    if (value.isNull() || value.isUndefined()) {
                        return null;
                    } else {
                        // Width values from JS are in dp and are converted to px here.
                        return Dp.toPx(value.toNumber().floatValue());
                    }
                }
            });
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();

        // The sub-sections are removed from the container first, then the scroll view and
        // indicator are removed from the root.
        mContainerLayout.removeAllViews();
        getSectionView().removeAllViews();
    }

    @Override
    public View getScrollView() {
        return mScrollView;
    }

    @Override
    public boolean isScrollableContainerSection() {
        return true;
    }

    /**
     * A HorizontalScrollView that takes over finger release, so that each gesture lands exactly on
     * a page offset.
     */
    class ResponsivePagerScrollView extends HorizontalScrollView {
        private ResponsiveScrollView.OnScrollStoppedListener onScrollStoppedListener;

        /**
         * Obtained in the constructor and in onAttachedToWindow, recycled and nulled on detach,
         * and recreated on ACTION_MOVE if null.
         */
        private VelocityTracker mVelocityTracker;

        // Scrolling end detection
        private int mInitialPositionX;
        /**
         * Milliseconds between scroll position checks when looking for the end of a scroll.
         */
        private final int delayToDetectScrollingEnd = 50;

        public ResponsivePagerScrollView(Context context) {

            super(context);
            mVelocityTracker = VelocityTracker.obtain();

            setOnTouchListener((view, event) -> {
                // A new gesture drops the previous gesture's samples, so the velocity reflects
                // only this gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mVelocityTracker != null) {
                    //reset
                    mVelocityTracker.clear();
                    mVelocityTracker.addMovement(event);
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A units value of 1 gives velocity in px per millisecond.
                    mVelocityTracker.computeCurrentVelocity(1 /* px/ms */);
                    final float velocityX = mVelocityTracker.getXVelocity();

                    // A release faster than 0.9 px/ms counts as a flick and moves exactly one
                    // page. A negative velocity means the finger moved left, so the next page is
                    // chosen.
                    if (Math.abs(velocityX) > 0.9) {
                        if (velocityX < 0) {
                            final int nextPageIndex = getNextPageIndex();
                            scrollToPage(nextPageIndex);
                            mCurrentPageIndex = nextPageIndex;
                        } else {
                            final int prevPageIndex = getPrevPageIndex();
                            scrollToPage(prevPageIndex);
                            mCurrentPageIndex = prevPageIndex;
                        }
                    } else {
                        // A slower release snaps to whichever page the projected position is
                        // nearest.
                        scrollToPageInFocus(velocityX);
                    }

                    startScrollerEndDetectorTask();
                    // Returning true consumes the release, so the base view's own fling does not
                    // run; moves return false, so normal dragging still works.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }

                    mVelocityTracker.addMovement(event);
                }
                return false;
            });
        }

        /**
         * Every 50 ms, emits the offset in dp and compares scrollX with the last sample. When the
         * two are equal, scrolling has stopped; otherwise the task reschedules itself.
         */
        private Runnable scrollerTask = () -> {

            int currentX = getScrollX();
            final Float contentOffsetX = Px.toDp((float) currentX);
            JSCoreBridge.getInstance().invoke(mJsSection, "emit", SCROLL_OFFSET_CHANGED, contentOffsetX);

            if (mInitialPositionX - currentX == 0) {
                //has stopped, do something
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                    // Indicator update and pageChanged happen only when a stop listener has been
                    // set.
                    selectPagerIndicatorCircle(mCurrentPageIndex);
                    JSCoreBridge.getInstance().invoke(mJsSection, "emit", PAGE_CHANGED, mCurrentPageIndex);
                }
            } else {
                // Records this sample for the next comparison.
                mInitialPositionX = getScrollX();
                postDelayed(this.scrollerTask, delayToDetectScrollingEnd);
            }
        };

        public void setOnScrollStoppedListener(ResponsiveScrollView.OnScrollStoppedListener listener) {
            onScrollStoppedListener = listener;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Recycling returns the tracker to the system pool, and nulling it lets attach or move
            // create a fresh one.
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }

        public void startScrollerEndDetectorTask() {
            // The starting position is captured so that the first check, 50 ms later, can detect
            // any movement.
            mInitialPositionX = getScrollX();
            postDelayed(scrollerTask, delayToDetectScrollingEnd);
        }

        private void scrollToPageInFocus(float velocityX) {
            // Project the scroll position ahead by this many milliseconds of velocity.
            final float scrollMultiplier = 30;
            // Example: at -2 px/ms, the target lands 60 px right of the current position.
            final float newXOffset = getScrollX() - (velocityX * scrollMultiplier);

            float pageIndexF = 0f;

            try {
                // Any exception raised here is printed and reported through CrashlyticsManager,
                // and pageIndexF then stays 0, which selects page 0.
                pageIndexF = (newXOffset - mPageInitialOffset) / (mPageSize + mPageGap);
            } catch (Exception e) {
                e.printStackTrace();
                CrashlyticsManager.INSTANCE.logException(e);
            }

            int pageIndex = 0;
            // If it is closer to higher page, go to higher page.
            // Otherwise, select the lower page.
            if  (Math.ceil(pageIndexF) - pageIndexF < 0.5) {
                pageIndex = Math.min((int) Math.ceil(pageIndexF), mTotalPages - 1);
            } else {
                pageIndex = Math.max((int) Math.floor(pageIndexF), 0);
            }

            scrollToPage(pageIndex);
            mCurrentPageIndex = pageIndex;
        }
    }
}
