/*
 * Keeps the child sections of a container view in a map keyed by Android view id and brings them
 * in line with a JavaScript array of sub-section objects. Each array entry is matched to an
 * existing child and refreshed, or created through SectionsFactory and tagged with a fresh view id
 * written back to the JS object. Children not seen in that pass are cleaned up and detached. After
 * content changes, onContentUpdated picks the nearest scroller: the section itself, a matching
 * scrollable ancestor, or the screen. It then applies a ScrollResetBehavior through
 * ScrollResetBehaviourHandler.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.fragments.Screen;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.BitmapManager;
import uk.co.norbenex.me_at.managers.LogManager;

/**
 * Subclasses supply the scroll-reset direction and whether they scroll. A subclass that also
 * implements Scrollable is its own scroller in getNearestScrollingResetHandler.
 */
public abstract class ContainerSection extends Section {

    public static final String
            PROCESSED_SECTIONS = "processedSections";

    /**
     * JS property name written onto each newly created sub-section object in
     * addOrUpdateSubViewsWithHandler. getSectionOfSubJSSection reads it back as a fallback key
     * into mSubSectionsMap.
     */
    public static final String
            ANDROID_VIEW_ID = "androidViewId";

    /**
     * Chooses which scrollers may serve a reset. HORIZONTAL accepts only horizontal groups,
     * VERTICAL accepts vertical groups and the screen, ANY accepts all of them, and NONE turns
     * resets off.
     */
    public enum ContainerSectionDirection {
        VERTICAL,
        HORIZONTAL,
        ANY,
        NONE;

        /**
         * Decides whether the screen may act as the fallback scroller, since the screen is only
         * scrolled on the Y axis.
         */
        public boolean isVerticalOrAny() {
            return this == VERTICAL || this == ANY;
        }
    }

    /**
     * Performs scroll resets on a scrollable section or, if there is none, on the screen.
     */
    static class ScrollResetBehaviourHandler {

        /**
         * getNearestScrollingResetHandler sets exactly one of these two scroller fields to
         * non-null. When the scrollable section is set, every branch of handleScrollingIfNeeded
         * uses it instead of the screen.
         */
        Scrollable mScrollableSection;
        Screen mScreen;
        ContainerSectionDirection mContainerSectionDirection;

        private boolean hasValidScroller() {
            return mScrollableSection != null || mScreen != null;
        }

        public ScrollResetBehaviourHandler(
                Scrollable scrollableSection,
                Screen screen,
                ContainerSectionDirection containerSectionDirection) {
            mScrollableSection = scrollableSection;
            mScreen = screen;
            mContainerSectionDirection = containerSectionDirection;
        }

        /**
         * TOP and ORIGIN act at once and jump without animation. BOTTOM and FIT run in a runnable
         * posted on the section view after processingTimeDelay plus 100 ms and animate. In those
         * two, positions and sizes are read when the runnable runs, not at call time.
         */
        public void handleScrollingIfNeeded(
                ScrollResetBehavior scrollResetBehavior,
                float originPosition,
                ContainerSection containerSection,
                long processingTimeDelay
        ) {

            if (scrollResetBehavior == null || scrollResetBehavior == ScrollResetBehavior.NONE) {
                return;
            }

            if (containerSection == null) {
                return;
            }

            // Past this check, if mScrollableSection is null then mScreen is non-null, so the
            // screen branches can dereference it.
            if (!hasValidScroller()) {
                return;
            }

            // TOP aligns the container's leading edge with the scroller's leading edge by adding
            // the on-screen gap to the current offset. Example: scroller top at y=200, container
            // at y=650, offset 300 gives a delta of 450 and a new offset of 750.
            if (scrollResetBehavior == ScrollResetBehavior.TOP) {
                if (mScrollableSection != null) {
                    Pair<Integer, Integer> containerSectionPosition = ViewExtKt.getLocationOnScreen(containerSection.getSectionView());
                    Pair<Integer, Integer> scrollableViewPosition = ViewExtKt.getLocationOnScreen((View) mScrollableSection);
                    float deltaY;
                    // Vertical groups are aligned on Y and horizontal groups on X, so for a
                    // horizontal group TOP means the left edges line up.
                    if (mScrollableSection instanceof ScrollableVerticalGroup) {
                        float targetY = (float) scrollableViewPosition.getSecond();
                        deltaY = containerSectionPosition.getSecond() - targetY;
                        // The float sum is cast to int, which truncates any fraction toward zero.
                        int scrollOffsetY = (int) (((ScrollableVerticalGroup) mScrollableSection).getScrollOffsetYInPx() + deltaY);
                        ((ScrollableVerticalGroup) mScrollableSection).setScrollOffsetY(scrollOffsetY);
                    } else if (mScrollableSection instanceof ScrollableHorizontalGroup) {
                        float targetX = (float) scrollableViewPosition.getFirst();
                        float deltaX = containerSectionPosition.getFirst() - targetX;
                        int scrollOffsetX = (int) (((ScrollableHorizontalGroup) mScrollableSection).getContentOffsetXInPx() + deltaX);
                        ((ScrollableHorizontalGroup) mScrollableSection).setContentOffsetXAnimated(scrollOffsetX, false);
                    }
                } else {
                    View screenView = mScreen.getScrollView();
                    if (screenView == null) {
                        LogManager.log("Screen can't handle scroll reset behavior with value ScrollResetBehavior.TOP, because the scroll view is null!");
                        return;
                    }
                    float targetY = (float) ViewExtKt.getLocationOnScreen(screenView).getSecond();
                    float deltaY = (float) ViewExtKt.getLocationOnScreen(containerSection.getSectionView()).getSecond() - targetY;
                    int scrollOffsetY = (int) (mScreen.getScrollOffsetYInPx() + deltaY);
                    mScreen.setScrollOffsetYInPxAnimated(scrollOffsetY, false);
                }
            } else if (scrollResetBehavior == ScrollResetBehavior.BOTTOM) {
                // BOTTOM aligns the container's trailing edge with the scroller's trailing edge.
                // Example: container at y=900 with height 300 ends at 1200, and the scroller at
                // y=100 with height 800 ends at 900. The delta is 300, so an offset of 50 becomes
                // 350.
                containerSection.getSectionView().postDelayed(() -> {
                    if (mScrollableSection != null) {
                        Pair<Integer, Integer> parentScrollableSectionPosition = ViewExtKt.getLocationOnScreen((View) mScrollableSection);
                        Pair<Integer, Integer> containerSectionPosition = ViewExtKt.getLocationOnScreen(containerSection.getSectionView());
                        // Both the bottom and the right edge are computed, but each branch below
                        // uses only the one for its own axis.
                        float targetY = (float) containerSectionPosition.getSecond() + containerSection.getSectionView().getHeight();
                        float targetX = (float) containerSectionPosition.getFirst() + containerSection.getSectionView().getWidth();

                        float deltaY, deltaX;
                        if (mScrollableSection instanceof ScrollableVerticalGroup) {
                            deltaY = targetY - ((float) parentScrollableSectionPosition.getSecond() + ((ScrollableVerticalGroup) mScrollableSection).getSectionView().getHeight());
                            int scrollOffsetY = (int) (((ScrollableVerticalGroup) mScrollableSection).getScrollOffsetYInPx() + deltaY);
                            ((ScrollableVerticalGroup) mScrollableSection).setSmoothScrollOffsetY(scrollOffsetY);
                        } else if (mScrollableSection instanceof ScrollableHorizontalGroup) {
                            deltaX = targetX - ((float) parentScrollableSectionPosition.getFirst() + ((ScrollableHorizontalGroup) mScrollableSection).getSectionView().getWidth());
                            int scrollOffsetX = (int) (((ScrollableHorizontalGroup) mScrollableSection).getContentOffsetXInPx() + deltaX);
                            ((ScrollableHorizontalGroup) mScrollableSection).setContentOffsetXAnimated(scrollOffsetX, true);
                        }
                    } else {
                        // The screen is asked for its scroll view again inside the runnable, so a
                        // view set or cleared during the delay is what counts here.
                        View screenView = mScreen.getScrollView();
                        if (screenView == null) {
                            LogManager.log("Screen can't handle scroll reset behavior with value ScrollResetBehavior.BOTTOM, because the scroll view is null!");
                            return;
                        }
                        float targetY = (float) ViewExtKt.getLocationOnScreen(containerSection.getSectionView()).getSecond() + containerSection.getSectionView().getHeight();
                        float deltaY = targetY - ((float) ViewExtKt.getLocationOnScreen(screenView).getSecond() + screenView.getHeight());
                        int scrollOffsetY = (int) (mScreen.getScrollOffsetYInPx() + deltaY);
                        mScreen.setScrollOffsetYInPxAnimated(scrollOffsetY, true);
                    }
                }, processingTimeDelay + 100);
            }
            // FIT scrolls only when the container sticks out past either edge of the scroller, and
            // then centres it. A container that already fits entirely is left where it is.
            if (scrollResetBehavior == ScrollResetBehavior.FIT) {
                containerSection.getSectionView().postDelayed(() -> {
                    if (mScrollableSection != null) {
                        Pair<Integer, Integer> parentScrollableSectionPosition = ViewExtKt.getLocationOnScreen((View) mScrollableSection);
                        Pair<Integer, Integer> containerSectionPosition = ViewExtKt.getLocationOnScreen(containerSection.getSectionView());
                        float containerSectionTopY = (float) containerSectionPosition.getSecond();
                        float containerSectionBottomY = containerSectionTopY + containerSection.getSectionView().getHeight();
                        float containerSectionLeftX = (float) containerSectionPosition.getFirst();
                        float containerSectionRightX = containerSectionLeftX + containerSection.getSectionView().getWidth();
                        float deltaY, deltaX;
                        if (mScrollableSection instanceof ScrollableVerticalGroup) {
                            float scrollableSectionTopY = (float) parentScrollableSectionPosition.getSecond();
                            float scrollableSectionBottomY = scrollableSectionTopY + ((ScrollableVerticalGroup) mScrollableSection).getSectionView().getHeight();

                            if (containerSectionTopY < scrollableSectionTopY || containerSectionBottomY > scrollableSectionBottomY) {
                                // Shifts the container's top to the scroller's centre minus half
                                // the container height. Example: scroller top 100, height 800;
                                // container top 950, height 200. The delta is 950 - (100 + 400 -
                                // 100) = 550, which puts the container at 400 to 600, centred on
                                // 500.
                                deltaY = containerSectionTopY - (scrollableSectionTopY + ((ScrollableVerticalGroup) mScrollableSection).getSectionView().getHeight() / 2f - containerSection.getSectionView().getHeight() / 2f);
                                int scrollOffsetY = (int) (((ScrollableVerticalGroup) mScrollableSection).getScrollOffsetYInPx() + deltaY);
                                ((ScrollableVerticalGroup) mScrollableSection).setSmoothScrollOffsetY(scrollOffsetY);
                            }
                        } else if (mScrollableSection instanceof ScrollableHorizontalGroup) {
                            float scrollableSectionLeftX = (float) parentScrollableSectionPosition.getFirst();
                            float scrollableSectionRightX = scrollableSectionLeftX + ((ScrollableHorizontalGroup) mScrollableSection).getSectionView().getWidth();

                            if (containerSectionLeftX < scrollableSectionLeftX || containerSectionRightX > scrollableSectionRightX) {
                                // This is the same centring rule applied on X. A container wider
                                // than the scroller still gets centred and so overflows both
                                // sides.
                                deltaX = containerSectionLeftX - (scrollableSectionLeftX + ((ScrollableHorizontalGroup) mScrollableSection).getSectionView().getWidth() / 2f - containerSection.getSectionView().getWidth() / 2f);
                                int scrollOffsetX = (int) (((ScrollableHorizontalGroup) mScrollableSection).getContentOffsetXInPx() + deltaX);
                                ((ScrollableHorizontalGroup) mScrollableSection).setContentOffsetXAnimated(scrollOffsetX, true);
                            }
                        }
                    } else {
                        View screenView = mScreen.getScrollView();
                        if (screenView == null) {
                            LogManager.log("Screen can't handle scroll reset behavior with value ScrollResetBehavior.FIT, because the scroll view is null!");
                            return;
                        }
                        float topY = (float) ViewExtKt.getLocationOnScreen(containerSection.getSectionView()).getSecond();
                        float bottomY = topY + containerSection.getSectionView().getHeight();
                        float y = (float) ViewExtKt.getLocationOnScreen(screenView).getSecond();
                        float y2 = y + screenView.getHeight();
                        // Here y and y2 are the screen scroll view's top and bottom on screen, and
                        // the same FIT rule applies as for a vertical group.
                        if (topY < y || bottomY > y2) {
                            float deltaY = topY - (y + screenView.getHeight() / 2f - containerSection.getSectionView().getHeight() / 2f);
                            int scrollOffsetY = (int) (mScreen.getScrollOffsetYInPx() + deltaY);
                            mScreen.setScrollOffsetYInPxAnimated(scrollOffsetY, true);
                        }
                    }
                }, processingTimeDelay + 100);
            }
            // ORIGIN only ever scrolls back toward originPosition when the current offset is past
            // it, and never scrolls forward. Example: with origin 0, an offset of 500 resets to 0,
            // while an offset of 0 is left alone.
            if (scrollResetBehavior == ScrollResetBehavior.ORIGIN) {
                if (mScrollableSection != null) {
                    if (mScrollableSection instanceof ScrollableVerticalGroup) {
                        if (((ScrollableVerticalGroup) mScrollableSection).getScrollOffsetYInPx() > originPosition) {
                            ((ScrollableVerticalGroup) mScrollableSection).setScrollOffsetY((int) originPosition);
                        }
                    } else if (mScrollableSection instanceof ScrollableHorizontalGroup) {
                        if (((ScrollableHorizontalGroup) mScrollableSection).getContentOffsetXInPx() > originPosition) {
                            ((ScrollableHorizontalGroup) mScrollableSection).setContentOffsetXAnimated((int) originPosition, false);
                        }
                    }
                } else {
                    // Only the presence of the screen's scroll view is checked here, because the
                    // screen's own offset methods do the scrolling and no view position is read.
                    if (mScreen.getScrollView() == null) {
                        LogManager.log("Screen can't handle scroll reset behavior with value ScrollResetBehavior.ORIGIN, because the scroll view is null!");
                        return;
                    }
                    if (mScreen.getScrollOffsetYInPx() > originPosition) {
                        mScreen.setScrollOffsetYInPxAnimated((int) originPosition, false);
                    }

                }
            }
        }
    }

    public enum ScrollResetBehavior {
        NONE,
        ORIGIN,
        TOP,
        BOTTOM,
        FIT;

        /**
         * Matching is exact and case-sensitive against lowercase names, and any other string gives
         * NONE. A null value makes the String switch throw NullPointerException.
         */
        public static ScrollResetBehavior getFromString(String value) {
            switch (value) {
                case "origin":
                    return ORIGIN;
                case "top":
                    return TOP;
                case "bottom":
                    return BOTTOM;
                case "fit":
                    return FIT;
                default:
                    return NONE;
            }
        }
    }

    /**
     * Keys must equal the id of the sub-section's view, because cleanSubSections removes entries
     * by getSectionView().getId(). addOrUpdateSubViewsWithHandler keeps the two equal by setting
     * the generated id on the view.
     */
    protected Map<Integer, Section> mSubSectionsMap = new HashMap<>();

    public ContainerSection(
            Context context,
            JSObject jsSection,
            Float requiredWidth
    ) {
        super(context, jsSection, requiredWidth);

    }

    public abstract boolean isScrollableContainerSection();

    /**
     * Registers the child both in the map and in the view tree. With HashMap.put, a second call
     * with the same id replaces the map entry.
     */
    public void addSubSection(Section subSection, Integer viewId, ViewGroup parentView) {

        mSubSectionsMap.put(viewId, subSection);
        parentView.addView(subSection.getSectionView());
    }

    /**
     * Same as the other overload, except the layout params are applied as the view is added rather
     * than afterwards.
     */
    public void addSubSection(Section subSection, Integer viewId, ViewGroup parentView, ViewGroup.LayoutParams layoutParams) {
        mSubSectionsMap.put(viewId, subSection);
        parentView.addView(subSection.getSectionView(), layoutParams);
    }

    public void clearSubSectionsMap() {
        mSubSectionsMap.clear();
    }

    /**
     * Depth-first search. Each direct child is compared with the JS object, and a nested container
     * is searched before the next sibling. HashMap order is unspecified, so with several matches
     * the one returned is not fixed. Each nested call also runs its own androidViewId fallback, so
     * a nested map can answer before this container's later siblings are checked.
     */
    public Section getSectionOfSubJSSection(JSObject jsObject) {
        for (Map.Entry<Integer, Section> entry : mSubSectionsMap.entrySet()) {
            Section subSection = entry.getValue();
            if (subSection.isJsSectionEqualToJSSection(jsObject)) {
                return subSection;
            } else {
                if (subSection instanceof ContainerSection) {
                    Section foundSection = ((ContainerSection) subSection).getSectionOfSubJSSection(jsObject);
                    if (foundSection != null) {
                        return foundSection;
                    }
                }
            }
        }
        // If no sub section matches, the given JS object's androidViewId is tried as a key into
        // this container's sub section map. Without that property the result is null.
        if (!jsObject.hasProperty(ANDROID_VIEW_ID)) {
            return null;
        }

        // The JS property is read as a number and narrowed to int, matching the int id from
        // View.generateViewId that was stored earlier.
        int viewId = jsObject.property(ANDROID_VIEW_ID).toNumber().intValue();
        return mSubSectionsMap.get(viewId);
    }

    @Override
    public void cleanUp() {

        // Children are cleaned before the map is cleared, so nested containers release their own
        // children first. Each nested ContainerSection also repeats the bitmap clearing and the
        // garbage collection call below.
        for (Section subSection : mSubSectionsMap.values()) {
            subSection.cleanUp();
        }
        clearSubSectionsMap();

        BitmapManager.INSTANCE.clearRecycledBitmaps();

        // Passes the JSCoreBridge instance to App.instance.garbageCollectLocked once the child
        // sections have been cleaned up.
        App.instance.garbageCollectLocked(JSCoreBridge.getInstance());
    }

    /**
     * Cleans the given sections and drops their map entries by view id. It does not detach their
     * views from any parent and does not make the JS garbage collection call that cleanUp makes.
     */
    public void cleanSubSections(List<Section> subSections) {
        for (Section subSection : subSections) {
            subSection.cleanUp();
            mSubSectionsMap.remove(subSection.getSectionView().getId());
        }

        BitmapManager.INSTANCE.clearRecycledBitmaps();
    }

    protected void removeSectionsNotInList(ViewGroup parentView, List<Integer> possibleUnremovedViewsId) {


        // Ids are collected first and removed in a second loop, because removing from the map
        // while iterating its key set would throw ConcurrentModificationException.
        List<Integer> mapIdsToRemove = new ArrayList<>();
        Set<Integer> mapIds = mSubSectionsMap.keySet();

        for (Integer mapId : mapIds) {
            // List.contains is a linear scan, so this step costs the map size times the list
            // length.
            if (!possibleUnremovedViewsId.contains(mapId)) {
                mapIdsToRemove.add(mapId);
            }
        }

        for (Integer mapIdToRemove : mapIdsToRemove) {
            Section sectionToClean = mSubSectionsMap.get(mapIdToRemove);

            // Guards against an id that no longer maps to a section. The view is detached and the
            // entry dropped only after the section's own cleanUp.
            if (sectionToClean != null) {

                sectionToClean.cleanUp();
                parentView.removeView(sectionToClean.getSectionView());
                mSubSectionsMap.remove(mapIdToRemove);
            }
        }
    }

    /**
     * Reconciles children with the JS array in one pass. Matched children are refreshed, unmatched
     * entries get new sections, and then every child whose id was not recorded is removed. An
     * empty array therefore removes every child.
     */
    protected void addOrUpdateSubViewsWithHandler(
            JSBaseArray<JSValue> subSectionsJsList,
            ViewGroup parentView,
            SubSectionCreationAndUpdatingHandler handler
    ) {

        List<Integer> addedSubSectionsViewsIds = new ArrayList<>();

        for (int i = 0; i < subSectionsJsList.size(); i++) {
            JSObject subSectionJs = subSectionsJsList.get(i).toObject();
            Section oldSubSection = this.getSectionOfSubJSSection(subSectionJs);

            // A match can come from a nested container's map, but its view id is still recorded so
            // this container keeps it.
            if (oldSubSection != null) {
                addedSubSectionsViewsIds.add(oldSubSection.getSectionView().getId());

                handler.refreshSubSection(oldSubSection);

                // bringChildToFront moves the child to the end of the child list, and new children
                // are appended at the end too. Taken in array order, this leaves the LinearLayout
                // in JS order. Example: children [A,B] and array [B,C,A] give [A,B], then [A,B,C],
                // then [B,C,A].
                if (parentView instanceof LinearLayout) {
                    parentView.bringChildToFront(oldSubSection.getSectionView());
                }
            } else {
                // The width is requested before creation because SectionsFactory needs it to build
                // the section.
                Float viewWidth = handler.getNewSubSectionRequiredWidth(subSectionJs, i);

                Section createdSubSection = SectionsFactory.sectionForJSValue(
                        getContext(),
                        mScreen,
                        mScreen.mJsScreen,
                        subSectionJs,
                        viewWidth
                );

                // The generated id is stamped on both the view and the JS object, so the next pass
                // can find this section through the androidViewId fallback even if JS equality
                // fails.
                int viewId = View.generateViewId();
                createdSubSection.getSectionView().setId(viewId);
                subSectionJs.property(ANDROID_VIEW_ID, viewId);
                addedSubSectionsViewsIds.add(viewId);

                // This overload adds the view without params, so the params from the handler
                // replace whatever the parent assigned on add.
                addSubSection(createdSubSection, viewId, parentView);

                ViewGroup.LayoutParams layoutParams = handler.getNewSubSectionLayoutParams(createdSubSection, i);
                createdSubSection.getSectionView().setLayoutParams(layoutParams);
            }
        }

        // Children present before this pass but absent from the array are cleaned up and detached
        // here.
        removeSectionsNotInList(parentView, addedSubSectionsViewsIds);
    }

    /**
     * Callbacks for refreshing existing sub sections and creating new ones.
     */
    interface SubSectionCreationAndUpdatingHandler {
        /**
         * Called once for each array entry that matched an existing sub-section.
         */
        void refreshSubSection(Section oldSubSection);

        /**
         * childIndex is the entry's position in the JS array. This method and
         * getNewSubSectionLayoutParams are called only for entries that get a new section.
         */
        Float getNewSubSectionRequiredWidth(JSObject subSection, Integer childIndex);

        ViewGroup.LayoutParams getNewSubSectionLayoutParams(Section subSection, Integer childIndex);
    }

    /**
     * Scrolls the content if needed.
     *
     * @param scrollResetBehavior the behavior of the scrolling reset behavior of the containing object
     * @param originPosition      the origin position of the container
     */
    protected void onContentUpdated(ScrollResetBehavior scrollResetBehavior, float originPosition, long processingTimeDelay) {

        if (scrollResetBehavior == null || scrollResetBehavior == ScrollResetBehavior.NONE) {
            return;
        }

        // A null handler means no scroller fits this container's direction, and the reset is
        // skipped silently.
        ScrollResetBehaviourHandler behaviourHandler = getNearestScrollingResetHandler();

        if (behaviourHandler == null) {
            return;
        }

        behaviourHandler.handleScrollingIfNeeded(scrollResetBehavior, originPosition, this, processingTimeDelay);
    }

    /**
     * Gets a handler for the containing section itself (if it's scrollable), the nearest scrollable container,
     * or the screen (for vertical directions).
     *
     * @return the handler, or null if none applies
     */
    private ScrollResetBehaviourHandler getNearestScrollingResetHandler() {
        // Precedence is the section itself if it is Scrollable, then the nearest matching
        // scrollable ancestor, then the screen for VERTICAL or ANY. A HORIZONTAL section with no
        // horizontal ancestor therefore gets no handler.
        ContainerSectionDirection direction = this.getScrollResetHandlerOrientation();

        if (direction == null || direction == ContainerSectionDirection.NONE) {
            return null;
        }

        // Any direction other than NONE lets a scrollable section handle its own reset; the
        // direction is not checked against its axis.
        if (this instanceof Scrollable) {
            return new ScrollResetBehaviourHandler((Scrollable) this, null, direction);
        }

        View sectionView = this.getSectionView();
        Scrollable upwardScrollableSection = findScrollableSectionUpward(sectionView, direction);

        if (upwardScrollableSection != null) {
            return new ScrollResetBehaviourHandler(upwardScrollableSection, null, direction);
        }

        if (direction.isVerticalOrAny()) {
            return new ScrollResetBehaviourHandler(null, mScreen, direction);
        }

        return null;
    }

    /**
     * Finds the nearest scrollable section.
     *
     * @param view      the view
     * @param direction the orientation
     * @return the nearest scrollable section
     */
    private Scrollable findScrollableSectionUpward(View view, ContainerSectionDirection direction) {
        // The walk starts at the parent, not the view itself, and stops with null once a parent is
        // not a View, such as the root of the view tree or a detached view.
        ViewParent parent = view.getParent();
        if (!(parent instanceof View)) {
            return null;
        }

        // The horizontal test comes before the vertical one, so with ANY the first matching
        // ancestor of either kind wins.
        if (parent instanceof ScrollableHorizontalGroup && (direction == ContainerSectionDirection.HORIZONTAL || direction == ContainerSectionDirection.ANY)) {
            return (Scrollable) parent;
        }

        if (parent instanceof ScrollableVerticalGroup && (direction == ContainerSectionDirection.VERTICAL || direction == ContainerSectionDirection.ANY)) {
            return (Scrollable) parent;
        }

        // Each recursion climbs one level, so the depth is bounded by the height of the view tree.
        return findScrollableSectionUpward((View) parent, direction);
    }

    /**
     * Returning null or NONE disables scroll resets for this container.
     */
    public abstract ContainerSectionDirection getScrollResetHandlerOrientation();
}
