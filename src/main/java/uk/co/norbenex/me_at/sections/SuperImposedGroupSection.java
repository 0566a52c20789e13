/*
 * Builds a container whose sub-sections, described by the script, are overlaid on one another, and
 * grows the container's height to fit them. configure sets the container's width and a
 * wrap-content height, runs the base configuration, and then builds the children from the script's
 * "processedSections" list. An entry with a "driver" property is itself a section: it is pinned
 * top-centre at its topMargin, and a layout listener raises the shared mMaxHeight as it lays out.
 * Any other entry wraps a "section" whose placement the entry describes. mMaxHeight starts at the
 * script's minHeight and only goes up after that.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.view.HorizontalAlignment;
import uk.co.norbenex.me_at.view.VerticalAlignment;

public class SuperImposedGroupSection extends ContainerSection {

    /**
     * Tallest container height seen so far, in pixels. It is seeded from minHeight, raised by
     * children's bottomMargin values, and read and written by every driver child's layout
     * listener.
     */
    private int mMaxHeight;

    /**
     * The base layout's queries for alpha, debug id and tap-handler state are answered by the
     * enclosing section.
     */
    private class SuperImposedGroupSectionView extends RelativeLayoutBase {
        public SuperImposedGroupSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return SuperImposedGroupSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return SuperImposedGroupSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return SuperImposedGroupSection.this.mTapHandlerAttached;
        }
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float requiredWidth) {
        return new SuperImposedGroupSectionView(context);
    }

    @Override
    public SuperImposedGroupSectionView getSectionView() {
        return (SuperImposedGroupSectionView) super.getSectionView();
    }

    public SuperImposedGroupSection(Context context, JSObject jsSection, Float requiredWidth) {
        super(context, jsSection, requiredWidth);
    }

    @Override
    public ContainerSectionDirection getScrollResetHandlerOrientation() {
        return ContainerSectionDirection.VERTICAL;
    }

    @Override
    public void configure() {
        // Width comes from the script's width, else the required width, else the screen width.
        // Height wraps content until a minimum or a child's height sets it explicitly.
        int width = (int) Section.getJsWidthOrRequiredWidthOrScreenWidth(mJsSection, mRequiredWidth, getContext());
        final ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        getSectionView().setLayoutParams(layoutParams);
        super.configure();
        createAndAddSubSections();
    }

    private void createAndAddSubSections() {
        // Uses the same width fallback as the container. Children whose width is not positive get
        // this width further down.
        float requiredWidth = Section.getJsWidthOrRequiredWidthOrScreenWidth(mJsSection, mRequiredWidth, getContext());
        //noinspection resource
        final JSBaseArray sections = mJSCoreBridge.invoke(mJsSection, "processedSections").toJSArray();


        // minHeight is in dp and converted to pixels. With the default of 0, the check below
        // leaves the height as WRAP_CONTENT.
        mMaxHeight = Dp.toPxAsInt(mJSCoreBridge.getFloat(mJsSection, "minHeight", 0f));

        final SuperImposedGroupSectionView sectionView = getSectionView();
        if (mMaxHeight > 0) {
            ViewExtKt.updateHeight(sectionView, mMaxHeight);
        }
        for (int i = 0; i < sections.size(); i++) {
            //noinspection resource
            final JSObject jsSection = ((JSValue) sections.get(i)).toObject();
            Section section;
            OverlayPlacement overlayPlacement;
            if (jsSection.hasProperty("driver")) {
                section = SectionsFactory.sectionForJSValue(getContext(), mScreen, mScreen.mJsScreen, jsSection, true, requiredWidth);
                View view = section.getSectionView();
                // The tag records whether the child came from a driver entry: it is false here and
                // true in the other branch.
                view.setTag(R.id.section_without_driver, false);
                if(section instanceof ViewSection) {
                    // For a ViewSection child, bottomMargin (in dp) is used as a height candidate.
                    // For example, 50 dp at density 2 gives 100 px, which replaces an mMaxHeight
                    // of 80. This only updates the field, which then becomes the bar the layout
                    // listener must beat.
                    Double height = JSCoreBridge.getInstance().getDoubleOrNull(section.mJsSection, "bottomMargin");
                    if(height != null) {
                        int heightPixels = (int) MiscUtils.dpToPixels(height.floatValue());
                        if(heightPixels > mMaxHeight) {
                            mMaxHeight = heightPixels;
                        }
                    }
                }
                // Missing topMargin defaults to 0, so the child sits flush with the container's
                // top edge.
                Double topMargin = JSCoreBridge.getInstance().getDoubleOrNull(jsSection, "topMargin", 0d);
                overlayPlacement = new OverlayPlacement(
                        HorizontalAlignment.CENTER,
                        VerticalAlignment.TOP,
                        0.0,
                        topMargin
                );
                // This listener runs on every layout pass while the view is attached. For example, a
                // 120 px child with a 16 px top margin gives 136 px, and the container grows only
                // if that beats mMaxHeight. It never shrinks.
                final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) (view.getLayoutParams());
                    int total = view.getHeight() + marginLayoutParams.topMargin;
                    if(total > mMaxHeight) {
                        mMaxHeight = total;
                        ViewExtKt.updateHeight(sectionView, total);
                    }
                };
                // The listener is registered now if the view is already attached. The attach
                // listener then adds it on each attach and removes it on each detach, so a
                // window's observer only holds it while the view is in that window.
                if (view.isAttachedToWindow()) {
                    view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                });
            } else {
                //noinspection resource
                JSObject sectionObj = mJSCoreBridge.get(jsSection, "section").toObject();
                section = SectionsFactory.sectionForJSValue(getContext(), mScreen, mScreen.mJsScreen, sectionObj, true, requiredWidth);
                section.getSectionView().setTag(R.id.section_without_driver, true);
                // The placement for a wrapped section is read from the entry itself, not from the
                // inner section.
                overlayPlacement = Section.OverlayPlacement.fromJSValue(mJSCoreBridge, jsSection);
            }

            // The generated id is written back to the script as androidViewId and also used to
            // register the sub-section.
            int id = View.generateViewId();
            View subSectionView = section.getSectionView();
            subSectionView.setId(id);

            jsSection.property("androidViewId", id);

            addSubSection(section, subSectionView.getId(), sectionView);

            // Placement must be set before placeOverlayInParentView, which positions the view from
            // it.
            section.setOverlayPlacement(overlayPlacement);
            Section.placeOverlayInParentView(section);

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) subSectionView.getLayoutParams();
            // A width of 0 or MATCH_PARENT (-1) is replaced by requiredWidth, while WRAP_CONTENT
            // (-2) is kept. For example, MATCH_PARENT becomes requiredWidth pixels.
            if (marginLayoutParams.width <= 0 && marginLayoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                marginLayoutParams.width = (int) requiredWidth;
            }

            // Setting the params again applies the width change, and the container is asked to lay
            // out again for each added child.
            subSectionView.setLayoutParams(marginLayoutParams);
            sectionView.requestLayout();
        }
    }

    @Override
    public boolean isScrollableContainerSection() {
        return false;
    }
}
