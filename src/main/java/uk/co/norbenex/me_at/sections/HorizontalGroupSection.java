/*
 * Lays out subsections side by side in a horizontal LinearLayout that is rebuilt from the
 * JavaScript section object on each configure. configure reads the scroll-reset settings, the
 * processedSections list, a parallel sectionWidths array and alignItems. It passes
 * addOrUpdateSubViewsWithHandler a handler that refreshes subsections and builds their
 * LinearLayout params: a fixed width when one is given at that index, otherwise an equal share of
 * the leftover space. It then reports the content update with the longer of two durations from the
 * same LayoutTransition that the constructor attaches to the view, so the reported time matches
 * the animations that run.
 */
package uk.co.norbenex.me_at.sections;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.utils.Dp;

public class HorizontalGroupSection extends ContainerSection {
    /**
     * One transition per section: it animates the children and supplies the durations that
     * dispatchOnContentUpdated reports.
     */
    private final LayoutTransition layoutTransition = new LayoutTransition();

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float densityFactor) {
        HorizontalGroupSectionView layout = new HorizontalGroupSectionView(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    @Override
    public HorizontalGroupSectionView getSectionView() {
        // The cast relies on the section view being the HorizontalGroupSectionView that
        // createRootSectionView builds.
        return (HorizontalGroupSectionView)super.getSectionView();
    }

    public HorizontalGroupSection(Context context,
                                  JSObject jsSection,
                                  Float densityFactor){
        super(context, jsSection, densityFactor);
        HorizontalGroupSectionView layout = getSectionView();
        // Attaching the transition makes child additions, removals and size changes animate.
        layout.setLayoutTransition(layoutTransition);
    }

    @Override
    public ContainerSection.ContainerSectionDirection getScrollResetHandlerOrientation() {
        return ContainerSection.ContainerSectionDirection.HORIZONTAL;
    }

    @Override
    public void configure() {
        super.configure();
        // A missing key falls back to "none".
        ScrollResetBehavior scrollResetBehaviour = ScrollResetBehavior.getFromString(mJSCoreBridge.getString(mJsSection,
                "scrollResetBehaviour",
                "none"));
        // The offset is given in dp and converted to whole pixels; it defaults to 0.
        float scrollResetOffset = Dp.toPxAsInt(mJSCoreBridge.getFloat(mJsSection,
                "scrollResetOffset",
                0.0F));

        try {
            // processedSections is called as a JavaScript function, and its result supplies the
            // subsections in display order.
            JSBaseArray processedSections = mJSCoreBridge.invoke(mJsSection,
                    "processedSections").toJSArray();

            // The widths are matched to subsections by index; an entry may be null or undefined,
            // meaning no fixed width.
            JSBaseArray subSectionsWidths = mJSCoreBridge.get(mJsSection,
                    "sectionWidths").toJSArray();
            // align is read once and captured by the handler below; any value other than "start"
            // or "center" bottom-aligns the children.
            String align = mJSCoreBridge.getStringOrNull(mJsSection,
                    "alignItems",
                    "start");

            addOrUpdateSubViewsWithHandler(processedSections,
                    getSectionView(),
                    new SubSectionCreationAndUpdatingHandler() {
                        @Override
                        public void refreshSubSection(Section section) {
                            section.refresh();
                        }

                        @Override
                        public ViewGroup.LayoutParams getNewSubSectionLayoutParams(Section section, Integer targetSectionIndex) {
                            // Reuses the params already on the subsection view when there are any,
                            // so only width, weight and gravity change; the cast assumes they are
                            // LinearLayout params.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)section
                                    .getSectionView()
                                    .getLayoutParams();
                            if (params == null) {
                                params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                            }
                            Float requiredWidth = getNewSubSectionRequiredWidth(section.mJsSection, targetSectionIndex);
                            // With sectionWidths [100, null, null], the first child is fixed at
                            // 100 dp in pixels with weight 0, and the other two each get weight 1,
                            // so they split the remaining width equally.
                            if (requiredWidth != null) {
                                params.weight = 0;
                                params.width = requiredWidth.intValue();
                            }
                            else {
                                // If width is not specified, then give equal widths
                                params.weight = 1;
                                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            }
                            // Alignment
                            if (align.equals("start")) {
                                params.gravity = Gravity.TOP;
                            }
                            else if (align.equals("center")) {
                                params.gravity = Gravity.CENTER_VERTICAL;
                            }
                            else {
                                params.gravity = Gravity.BOTTOM;
                            }
                            return params;
                        }
                        @Override
                        public Float getNewSubSectionRequiredWidth(JSObject newSection, Integer targetSubsectionIndex) {
                            Float requiredWidth;
                            // An index past the end of the array is treated as null; with
                            // sectionWidths [50] and three subsections, indices 1 and 2 get no
                            // fixed width.
                            JSValue requiredWidthJSV = targetSubsectionIndex < subSectionsWidths.size()
                                    ? (JSValue) subSectionsWidths.get(targetSubsectionIndex)
                                    : mJSCoreBridge.jsNull();
                            if (requiredWidthJSV.isNull() || requiredWidthJSV.isUndefined()) {
                                requiredWidth = null;
                            } else {
                                // Widths come from JavaScript in dp and are converted to pixels.
                                requiredWidth =
                                        Dp.toPx(requiredWidthJSV.toNumber().floatValue());
                            }
                            return requiredWidth;
                        }
                    });
            // Dispatched only after every subsection has been added or updated.
            dispatchOnContentUpdated(scrollResetBehaviour, scrollResetOffset);
        } catch (JSException e) {
            // A JavaScript error is only printed, and then no content-updated event is sent for
            // this configure.
            e.printStackTrace();
        }
    }

    /**
     * Calculates the duration of the LayoutTransition animation and
     * sends it in the onContentUpdated event
     *
     */
    private void dispatchOnContentUpdated(ScrollResetBehavior scrollResetBehaviour, float scrollResetOffset) {
        // Takes the longer of the resize and appear animation durations, so listeners wait for
        // whichever finishes last; for 300 ms and 250 ms it reports 300.
        long animationDuration = Math.max(layoutTransition.getDuration(
                LayoutTransition.CHANGING),
                layoutTransition.getDuration(LayoutTransition.CHANGE_APPEARING));
        onContentUpdated(scrollResetBehaviour, scrollResetOffset, animationDuration);
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Child views are detached after the base cleanup runs.
        getSectionView().removeAllViews();
    }

    /**
     * HorizontalGroupSection is not a scrollable container
     *
     * @return false
     */
    @Override
    public boolean isScrollableContainerSection() {
        return false;
    }

    /**
     * The internal layout component that contains all the children (subsections) that are aligned horizontally,
     * side-by side (in a row)
     *
     */
    private class HorizontalGroupSectionView extends LinearLayoutBase {
        public HorizontalGroupSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            // The inner view's hooks read the enclosing section's state, so the view's behaviour
            // follows the section.
            return HorizontalGroupSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return HorizontalGroupSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return HorizontalGroupSection.this.mTapHandlerAttached;
        }
    }
}
