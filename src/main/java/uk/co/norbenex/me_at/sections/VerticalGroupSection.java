/*
 * Lays out child sections from a JavaScript section object in a vertical LinearLayout. After the
 * base configuration, addOrUpdateSubViews reads the JS processedSections array, sizes the group,
 * and hands the shared container routine callbacks that give each child wrap-content height,
 * horizontal margins from paddingLeft and paddingRight, and a gravity from alignItems. A
 * LayoutTransition with CHANGING enabled is kept in a field, left off at construction and attached
 * one second after each rebuild. JavaScript calls updateContents through the proxy to rebuild the
 * children and then start scroll-reset handling timed to the transition.
 */
package uk.co.norbenex.me_at.sections;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.MiscUtils;
import uk.co.norbenex.me_at.utils.ScreenUtils;

public class VerticalGroupSection extends ContainerSection {
    /**
     * Transition attached to the group view only through the delayed runnable in
     * addOrUpdateSubViews, never directly in the constructor.
     */
    LayoutTransition mLayoutTransition;

    public VerticalGroupSection(Context context, JSObject jsSection, Float requiredWidth) {
        super(context, jsSection, requiredWidth);
        mLayoutTransition = new LayoutTransition();
        mLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        VerticalGroupSectionView verticalGroupSectionView = getSectionView();
        // Children may draw outside the group's bounds and into its padding, so animated or offset
        // children are not cut off.
        verticalGroupSectionView.setClipChildren(false);
        verticalGroupSectionView.setClipToPadding(false);
        // No transition at first, so the initial population of children is not animated;
        // addOrUpdateSubViews attaches it after a delay.
        verticalGroupSectionView.setLayoutTransition(null);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float requiredWidth) {
        VerticalGroupSectionView verticalGroupSectionView = new VerticalGroupSectionView(context);
        verticalGroupSectionView.setOrientation(LinearLayout.VERTICAL);
        return verticalGroupSectionView;
    }

    @Override
    public VerticalGroupSectionView getSectionView() {
        return (VerticalGroupSectionView) super.getSectionView();
    }

    @Override
    public ContainerSection.ContainerSectionDirection getScrollResetHandlerOrientation() {
        return ContainerSectionDirection.VERTICAL;
    }

    @Override
    public void configure() {
        // A JSException from either step is printed and swallowed, leaving the section in whatever
        // state it had reached.
        try {
            super.configure();
            addOrUpdateSubViews();
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    private void addOrUpdateSubViews() {
        JSCoreBridge jsCoreBridge = mJSCoreBridge;
        // Calls the JS object's processedSections function and treats the result as the list of
        // child section objects.
        JSBaseArray processedSections = jsCoreBridge.invoke(mJsSection, "processedSections").toJSArray();
        // Null when neither the JS width nor the required width is set; that case falls to the
        // screen-width branch below.
        final Float width = getJsWidthOrRequiredWidth(mJsSection, mRequiredWidth);
        final VerticalGroupSectionView sectionView = getSectionView();
        float paddingLeft = 0;
        if (mJsSection.hasProperty("paddingLeft")) {
            paddingLeft = MiscUtils.dpToPixels(mJsSection.property("paddingLeft").toNumber().floatValue());
        }
        float paddingRight = 0;
        if (mJsSection.hasProperty("paddingRight")) {
            // paddingRight keeps fractional dp before conversion, like paddingLeft.
            paddingRight = MiscUtils.dpToPixels(mJsSection.property("paddingRight").toNumber().floatValue());
        }

        // A known width is truncated to int; with no width, the view takes the full screen width
        // unless its layout params already ask for MATCH_PARENT.
        if (width != null) {
            ViewExtKt.updateWidth(sectionView, width.intValue());
        } else if (sectionView.getLayoutParams().width != LinearLayout.LayoutParams.MATCH_PARENT) {
            ViewExtKt.updateWidth(sectionView, ScreenUtils.getScreenSize(getContext()).getWidth());
        }

        String alignItemsKey = null;
        if (mJsSection.hasProperty("alignItems")) {
            alignItemsKey = mJsSection.property("alignItems").toString();
        }

        final String _alignItemsKey = alignItemsKey;
        final float _paddingLeft = paddingLeft;
        final float _paddingRight = paddingRight;

        // The shared routine creates or refreshes each child and uses these three callbacks for
        // refreshing, layout params and width.
        addOrUpdateSubViewsWithHandler(processedSections, sectionView, new SubSectionCreationAndUpdatingHandler() {
            @Override
            public void refreshSubSection(Section existingSubSection) {
                existingSubSection.refresh();
            }

            @Override
            public ViewGroup.LayoutParams getNewSubSectionLayoutParams(Section subSection, Integer sectionCount) {
                ViewGroup.LayoutParams lop = subSection.getSectionView().getLayoutParams();
                // Any non-positive height, including MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0,
                // becomes WRAP_CONTENT, so children never stretch to the group's height.
                if (lop.height <= 0) {
                    lop.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                if (lop instanceof  LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) lop;
                    // Group padding is added to the child's existing margins, truncated to whole
                    // pixels, e.g. 10.6 px becomes 10.
                    mlp.leftMargin += (int)_paddingLeft;
                    mlp.rightMargin += (int)_paddingRight;

                    // Case-sensitive mapping: "start" gives START, "end" gives END, and a missing
                    // or any other value such as "Start" or "center" gives CENTER_HORIZONTAL.
                    String gravKey = _alignItemsKey;
                    if (gravKey == null) {
                        mlp.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if (gravKey.equals("start")) {
                        mlp.gravity = Gravity.START;
                    } else if (_alignItemsKey.equals("end")) {
                        mlp.gravity = Gravity.END;
                    } else {
                        mlp.gravity = Gravity.CENTER_HORIZONTAL;
                    }
                }

                return lop;
            }

            @Override
            public Float getNewSubSectionRequiredWidth(JSObject subsection, Integer sectionCount) {
                // Uses the child's own width, falling back to the group's required width; null is
                // passed through so the child picks its own size.
                Float w = getJsWidthOrRequiredWidth(subsection, mRequiredWidth);
                if (w == null) {
                    return null;
                }
                // Leaves room for both margins, e.g. width 400 with padding 20 and 10 gives 370.
                return w - _paddingLeft - _paddingRight;
            }
        });

        final VerticalGroupSectionView _sectionView = sectionView;
        // Every call posts another runnable; each one sets the same transition, so repeated
        // rebuilds only re-attach it.
        _sectionView.postDelayed(new Runnable() {
            @Override
            public void run() {
                _sectionView.setLayoutTransition(mLayoutTransition);
            }
        }, 1000);
    }

    /**
     * Rebuilds from scratch: clears the subsection map and all views, then adds each child with
     * the group's width, wrap-content height and centre gravity; a child whose creation throws
     * JSException is skipped.
     */
    private void addSubViewsDeprecated() {
        clearSubSectionsMap();
        getSectionView().removeAllViews();

        JSBaseArray processedSections = mJSCoreBridge.invoke(mJsSection, "processedSections").toJSArray();

        float requiredWidth = getJsWidthOrRequiredWidthOrScreenWidth(mJsSection, mRequiredWidth, getContext());

        for (int i = 0; i < processedSections.size(); i++) {
            JSObject subsection = ((JSValue)processedSections.get(i)).toObject();

            try {
                Section subSectionObj = SectionsFactory.sectionForJSValue(getContext(), mScreen, mScreen.mJsScreen, subsection);
                subSectionObj.getSectionView().setId(View.generateViewId());

                LinearLayout.LayoutParams lop = new LinearLayout.LayoutParams((int) requiredWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                lop.gravity = Gravity.CENTER_HORIZONTAL;

                addSubSection(subSectionObj, subSectionObj.getSectionView().getId(), getSectionView(), lop);
            } catch (JSException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Base cleanup runs first, then every child view is detached from the group.
        getSectionView().removeAllViews();
    }

    @Override
    protected SectionProxy getProxy(JSContext context) throws JSException {
        return new VerticalGroupSectionProxy(context);
    }

    @Override
    public boolean isScrollableContainerSection() {
        return false;
    }

    class VerticalGroupSectionProxy extends SectionProxy implements VerticalGroupSectionJsExport {
        public VerticalGroupSectionProxy(JSContext c) throws JSException {
            super(c);

            // Exposes the VerticalGroupSectionJsExport methods of this proxy to the JavaScript
            // context.
            JSCoreBridge.getInstance().proxyMethods(this, VerticalGroupSectionJsExport.class);
        }

        @Override
        public void updateContents() {
            LogManager.log("VerticalGroupSection.updateContents is called for view " + this);

            // Missing scrollResetBehaviour defaults to "none" and a missing scrollResetOffset to
            // 0.
            ScrollResetBehavior srb = ScrollResetBehavior.getFromString(
                    mJSCoreBridge.getString(mJsSection, "scrollResetBehaviour", "none"));
            // Convert the supplied offset from dp to pixels.
            int offset = Dp.toPxAsInt(mJSCoreBridge.getFloat(mJsSection, "scrollResetOffset", 0f));
            // Children are rebuilt before the reset handling so it acts on the new content.
            addOrUpdateSubViews();

            // Longest of the changing and appearing layout transition durations.
            long layoutTransitionDuration = Math.max(mLayoutTransition.getDuration(LayoutTransition.CHANGING),
                    mLayoutTransition.getDuration(LayoutTransition.APPEARING));

            onContentUpdated(srb, offset, layoutTransitionDuration);
        }
    }

    /**
     * Answers the base layout's queries about alpha, debug id and tap handler by asking the
     * enclosing section.
     */
    private class VerticalGroupSectionView extends LinearLayoutBase {
        public VerticalGroupSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return VerticalGroupSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return VerticalGroupSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return VerticalGroupSection.this.mTapHandlerAttached;
        }
    }
}
