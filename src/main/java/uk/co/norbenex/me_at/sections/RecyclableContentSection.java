/*
 * Shows a vertical column of sub-sections, built from the JavaScript section's "processedSections"
 * array, and rebuilds that column whenever JavaScript calls replaceSectionsAnimated on the proxy.
 * A replacement either swaps the column at once, cross-fades old and new columns together when
 * scrollResetBehaviour is "none", or fades the old column out over half the duration before
 * building and fading in the new one. The methods share the current holder layout, its section
 * list, the two animator sets, mHideAnimatorState and mCleaningUp, and animation callbacks check
 * these before acting. configure must run first, because it creates the initial holder that later
 * replacements remove.
 */
package uk.co.norbenex.me_at.sections;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.app.AppExecutors;
import uk.co.norbenex.me_at.async.ActionCallback;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.BitmapManager;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;

public class RecyclableContentSection extends ContainerSection {
    /**
     * Sections shown in the current holder; a swap assigns a new list here, and
     * removeOldSubsections empties the old one in place.
     */
    private List<Section> mSubSectionsInsideViewHolder = new ArrayList<>();
    /**
     * Holder currently treated as on screen; configure creates the first one, and each replacement
     * points this at a layout from createSubSections.
     */
    private LinearLayout mLinearLayoutViewsHolder;
    private AnimatorSet mHideAnimator;
    private AnimatorSet mShowAnimator;
    /**
     * State of the latest hide animation; callbacks compare it with STARTED or ENDED to tell a
     * finished hide from one that was cancelled or replaced.
     */
    private AnimateState mHideAnimatorState = AnimateState.UNDEFINED;
    /**
     * Set by cleanUp so that animation callbacks firing afterwards return early; cleared again by
     * configure and replaceSectionsAnimated.
     */
    private boolean mCleaningUp = false;

    public RecyclableContentSection(Context context, JSObject jsSection, Float requiredWidth) {
        super(context, jsSection, requiredWidth);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float requiredWidth) {
        return new RecyclableContentSectionView(context);
    }

    @Override
    public void configure() {
        int widthPixels = (int) Section.getJsWidthOrRequiredWidthOrScreenWidth(mJsSection, mRequiredWidth, getContext());
        ViewGroup.LayoutParams layoutParams = createMarginLayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        getSectionView().setLayoutParams(layoutParams);

        /* For storing Subsections */
        mLinearLayoutViewsHolder = new LinearLayout(getContext());
        mLinearLayoutViewsHolder.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams linearLayoutViewsHolderLayoutParams = new RelativeLayout.LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLinearLayoutViewsHolder.setLayoutParams(linearLayoutViewsHolderLayoutParams);
        getSectionView().addView(mLinearLayoutViewsHolder);

        // Reset so that callbacks of animations started after a reconfigure are not ignored
        // because of an earlier cleanUp.
        mCleaningUp = false;
        super.configure();
    }

    @Override
    public RecyclableContentSectionView getSectionView() {
        return (RecyclableContentSectionView) super.getSectionView();
    }

    /**
     * Three paths: not animated swaps immediately; animated with a scroll-reset behaviour of NONE
     * cross-fades over the full duration; any other behaviour fades out for half the duration,
     * swaps, and then fades in for the other half.
     */
    void replaceAllViews(Boolean animated) {
        final String scrollResetBehaviourStringConstant = mJSCoreBridge.getString(mJsSection, "scrollResetBehaviour", "none");
        final ScrollResetBehavior scrollResetBehavior = ScrollResetBehavior.getFromString(scrollResetBehaviourStringConstant);
        final float scrollResetOffsetPx = Dp.toPxAsInt(mJSCoreBridge.getFloat(mJsSection, "scrollResetOffset", 0.0f));

        if (animated) {
            // JavaScript gives seconds; the default 0.333 becomes 333 ms, with the cast truncating
            // any fraction.
            long animationDurationMillis = (long) (mJSCoreBridge.getFloat(mJsSection, "transitionDuration", 0.333f) * 1000);
            LogManager.log("replaceAllViews is called, screen = " + mScreen.mScreenName + " ,animated = true, scrollResetBehaviour = " + scrollResetBehaviourStringConstant + ", animationDurationMillis = " + animationDurationMillis + ", mUUID = " + mUUID);
            if (scrollResetBehavior == ScrollResetBehavior.NONE) {
                // Android calls onAnimationEnd after onAnimationCancel, so the state is set to
                // CANCELLED first; the earlier success callback then returns, while the earlier
                // cancel callback still installs its pending layout.
                if (mHideAnimatorState == AnimateState.STARTED && mHideAnimator != null) {
                    // If the hide or show is proceeding, cancel that operation and go ahead with new animation
                    mHideAnimatorState = AnimateState.CANCELLED;
                    mHideAnimator.cancel();
                    if (mShowAnimator != null) {
                        mShowAnimator.cancel();
                    }
                }

                // The new layout is added to the section view at alpha 0 on top of the current
                // one, so both exist during the cross-fade.
                Pair<LinearLayout, List<Section>> pairSubSections = createSubSections();
                final LinearLayout linearLayout = pairSubSections.first;
                // Runs when the hide ends, but only swaps if the hide is still STARTED, meaning
                // nothing cancelled or superseded it.
                final ActionCallback successCallback = () -> {
                    if (mCleaningUp) return;
                    if (mHideAnimatorState != AnimateState.STARTED) return;
                    mHideAnimatorState = AnimateState.ENDED;
                    removeOldSubsections();
                    mLinearLayoutViewsHolder = linearLayout;
                    mSubSectionsInsideViewHolder = pairSubSections.second;
                    dispatchDidFinishAnimating(scrollResetBehavior, scrollResetOffsetPx);
                };

                // Even when cancelled, the pending layout becomes current and fully opaque, so a
                // following replacement hides that layout rather than the stale one.
                ActionCallback cancelCallback = () -> {
                    if (mCleaningUp) return;
                    mHideAnimatorState = AnimateState.CANCELLED;
                    removeOldSubsections();
                    mLinearLayoutViewsHolder = linearLayout;
                    mSubSectionsInsideViewHolder = pairSubSections.second;
                    showParentAndSubSections(mLinearLayoutViewsHolder);
                };

                // The hide and the show run concurrently over the same full duration, which
                // produces the cross-fade; only the hide carries the swap callbacks.
                mHideAnimator = hideParentAndSubSections(mLinearLayoutViewsHolder, animationDurationMillis, successCallback, cancelCallback);
                mHideAnimatorState = AnimateState.STARTED;
                mShowAnimator = showParentAndSubSections(linearLayout, animationDurationMillis, null);
            } else {
                // A prior show animation is left running here; only the hide is cancelled.
                if (mHideAnimatorState == AnimateState.STARTED && mHideAnimator != null) { // Cancel the old animation
                    mHideAnimatorState = AnimateState.CANCELLED;
                    mHideAnimator.cancel();
                }

                // For example, 333 ms becomes 166 ms per half, because of integer division.
                long halfAnimationDurationMillis = animationDurationMillis / 2;// divide it by two, so that remove old section and show new section on half animation duration
                // The new sub-sections are created only after the old ones finish fading, so the
                // swap happens at the midpoint with nothing overlapping.
                mHideAnimator = hideParentAndSubSections(mLinearLayoutViewsHolder, halfAnimationDurationMillis, () -> {
                    if (mCleaningUp) return;
                    // A cancelled hide still reaches onAnimationEnd; the old holder is made opaque
                    // again instead of being swapped.
                    if (mHideAnimatorState != AnimateState.STARTED) { // Animation was cancelled, Show old sub sections
                        showParentAndSubSections(mLinearLayoutViewsHolder);
                        return;
                    }
                    mHideAnimatorState = AnimateState.ENDED;
                    removeOldSubsections();

                    Pair<LinearLayout, List<Section>> pairSubSections = createSubSections();
                    mLinearLayoutViewsHolder = pairSubSections.first;
                    mSubSectionsInsideViewHolder = pairSubSections.second;

                    mShowAnimator = showParentAndSubSections(mLinearLayoutViewsHolder, halfAnimationDurationMillis, new ActionCallback() {
                        @Override
                        public void onAction() {
                            // didFinishAnimating is sent only if no later call has changed the
                            // state since this hide ended.
                            if (mCleaningUp || mHideAnimatorState != AnimateState.ENDED) return;
                            dispatchDidFinishAnimating(scrollResetBehavior, scrollResetOffsetPx);
                        }
                    });
                }, null);
                mHideAnimatorState = AnimateState.STARTED;
            }
        } else {
            LogManager.log("replaceAllViews is called, screen = " + mScreen.mScreenName + " ,animated = false , mUUID" + mUUID);
            // Cancelling here runs any pending cancel callback synchronously, which may install
            // its layout; removeOldSubsections below then removes that layout too.
            if (mHideAnimatorState == AnimateState.STARTED && mHideAnimator != null) {
                mHideAnimatorState = AnimateState.CANCELLED;
                mHideAnimator.cancel();
                if (mShowAnimator != null) {
                    mShowAnimator.cancel();
                }
            }
            // UNDEFINED makes late success and show-end callbacks return early, since they require
            // STARTED and ENDED.
            mHideAnimatorState = AnimateState.UNDEFINED;

            removeOldSubsections();
            Pair<LinearLayout, List<Section>> linearLayoutListPair = createSubSections();
            mLinearLayoutViewsHolder = linearLayoutListPair.first; // First is linearLayout
            mSubSectionsInsideViewHolder = linearLayoutListPair.second; // Second is subSections
            // createSubSections leaves the new layout at alpha 0, so it must be made visible
            // explicitly.
            showParentAndSubSections(mLinearLayoutViewsHolder);

            // Force a redraw of the new sub sections
            mLinearLayoutViewsHolder.invalidate();

            // Notify that the content was updated, after a small delay
            onContentUpdated(scrollResetBehavior, scrollResetOffsetPx, 100);
        }
    }

    /**
     * Hands the current sections to the base cleanup, empties the holder and the list, and
     * detaches the holder; the caller must then assign a new holder and list.
     */
    void removeOldSubsections() {
        cleanSubSections(mSubSectionsInsideViewHolder);
        mLinearLayoutViewsHolder.removeAllViews();
        mSubSectionsInsideViewHolder.clear();
        ViewExtKt.removeFromParent(mLinearLayoutViewsHolder);
    }

    void updateAlphaOfParentAndSubSections(ViewGroup parentView, float alpha) {
        // The parent itself is included, so every view in the tree gets the same absolute alpha.
        for (View childView : ViewExtKt.getAllChildrenIncludingParent(parentView)) {
            childView.setAlpha(alpha);
        }
    }

    void hideParentAndSubSections(ViewGroup parentView) {
        updateAlphaOfParentAndSubSections(parentView, 0.0f);
    }

    void showParentAndSubSections(ViewGroup parentView) {
        updateAlphaOfParentAndSubSections(parentView, 1.0f);
    }

    /**
     * Animates each view in the tree to alpha 0 individually. Either listener may be null. When
     * the set is cancelled, Android calls onAnimationCancel and then onAnimationEnd, so the end
     * listener runs on cancellation too, and callers tell the cases apart through
     * mHideAnimatorState.
     */
    AnimatorSet hideParentAndSubSections(ViewGroup parentView, long animationDurationMillis, final ActionCallback animationEndListener, final ActionCallback animationCancelListener) {
        AnimatorSet animatorSet = new AnimatorSet();
        List<View> allViews = ViewExtKt.getAllChildrenIncludingParent(parentView);
        List<Animator> animators = new ArrayList<>();
        for (View view : allViews)
            animators.add(ObjectAnimator.ofFloat(view, "alpha", 0.0f));
        animatorSet.playTogether(animators);
        animatorSet.setDuration(animationDurationMillis);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animationEndListener != null) animationEndListener.onAction();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                LogManager.log("onAnimationCancel of hide is called!");
                if (animationCancelListener != null) animationCancelListener.onAction();
            }
        });
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Fades each view in the tree to alpha 1; there is no cancel hook, so a cancelled show still
     * runs the end listener.
     */
    AnimatorSet showParentAndSubSections(ViewGroup parentView, long animationDurationMillis, final ActionCallback animationEndListener) {
        AnimatorSet animatorSet = new AnimatorSet();
        List<View> views = ViewExtKt.getAllChildrenIncludingParent(parentView);
        List<Animator> animators = new ArrayList<>();
        for (View view : views)
            animators.add(ObjectAnimator.ofFloat(view, "alpha", 1.0f));
        animatorSet.playTogether(animators);
        animatorSet.setDuration(animationDurationMillis);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animationEndListener != null) animationEndListener.onAction();
            }
        });
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Passes a 100 ms delay to the content-update notification, and calls the JavaScript
     * didFinishAnimating on the main thread after the same delay.
     */
    void dispatchDidFinishAnimating(ScrollResetBehavior scrollResetBehavior, float scrollResetOffsetPx) {
        LogManager.log("didFinishAnimating is called");
        onContentUpdated(scrollResetBehavior, scrollResetOffsetPx, 100);
        AppExecutors.INSTANCE.executeOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                JSCoreBridge.getInstance().invoke(mJsSection, "didFinishAnimating");
            }
        }, 100);
    }

    /**
     * Asks JavaScript for "processedSections", builds one section per entry with the factory, and
     * places them in a new vertical layout attached to the section view. An entry that throws
     * JSException is printed and skipped, so the returned list can be shorter than the array.
     */
    Pair<LinearLayout, List<Section>> createSubSections() {
        JSBaseArray processedSectionsJSBaseArray = mJSCoreBridge.invoke(mJsSection, "processedSections").toJSArray();
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams linearLayoutViewsHolderLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearLayoutViewsHolderLayoutParams);
        // Starts invisible so that every caller can fade it in or set it opaque.
        linearLayout.setAlpha(0.0f);
        getSectionView().addView(linearLayout);

        float jsWidthOrRequiredWidthOrScreenWidth = Section.getJsWidthOrRequiredWidthOrScreenWidth(mJsSection, mRequiredWidth, getContext());
        List<Section> subSections = new ArrayList<>();
        for (int i = 0; i < processedSectionsJSBaseArray.size(); i++) {
            JSObject jsSectionData = ((JSValue) processedSectionsJSBaseArray.get(i)).toObject();
            try {
                Section section = SectionsFactory.sectionForJSValue(getContext(), mScreen, mScreen.mJsScreen, jsSectionData);
                subSections.add(section);
                int id = View.generateViewId();
                section.getSectionView().setId(id);
                // Records the generated id on the JavaScript object, so script code can refer to
                // this sub-section's native view.
                jsSectionData.property("androidViewId", id);
                addSubSection(section, section.getSectionView().getId(), linearLayout);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) section.getSectionView().getLayoutParams();
                // MATCH_PARENT (-1), WRAP_CONTENT (-2), and 0 are all replaced by the resolved
                // section width; for example, a width of -2 becomes that width in pixels.
                if (layoutParams.width <= 0) {
                    layoutParams.width = (int) jsWidthOrRequiredWidthOrScreenWidth;
                }
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                section.getSectionView().setLayoutParams(layoutParams);
            } catch (JSException e) {
                e.printStackTrace();
            }
        }

        return new Pair<>(linearLayout, subSections);
    }

    @Override
    public ContainerSection.ContainerSectionDirection getScrollResetHandlerOrientation() {
        return ContainerSection.ContainerSectionDirection.VERTICAL;
    }

    @Override
    protected SectionProxy getProxy(JSContext context) throws JSException {
        return new RecyclableContentSectionProxy(context);
    }

    /**
     * The flag is set before the animators are cancelled, so the cancel and end callbacks that
     * fire synchronously return without swapping in layouts.
     */
    @Override
    public void cleanUp() {
        super.cleanUp();

        LogManager.log("Clean up of RecyclableContentSection is called for uuid = " + mUUID);
        mCleaningUp = true;
        if (mHideAnimator != null) mHideAnimator.cancel();
        if (mShowAnimator != null) mShowAnimator.cancel();
        mHideAnimatorState = AnimateState.UNDEFINED;

        if (mLinearLayoutViewsHolder != null) {
            mLinearLayoutViewsHolder.removeAllViews();
            mSubSectionsInsideViewHolder.clear();
        }

        // Removes every other child of the section view, such as a layout still pending from a
        // cross-fade; the current holder stays attached but empty. Each child is cast to
        // ViewGroup.
        final List<View> viewsToRemove = new ArrayList<>();
        final RecyclableContentSectionView sectionView = getSectionView();
        for (int i = 0; i < sectionView.getChildCount(); i++) {
            final ViewGroup viewGroup = (ViewGroup) sectionView.getChildAt(i);
            if (!viewGroup.equals(mLinearLayoutViewsHolder)) viewsToRemove.add(viewGroup);
        }
        for (View view : viewsToRemove) sectionView.removeView(view);

        BitmapManager.INSTANCE.clearRecycledBitmaps();
    }

    @Override
    public boolean isScrollableContainerSection() {
        return false;
    }

    enum AnimateState {
        UNDEFINED, STARTED, CANCELLED, ENDED
    }

    /**
     * Exposes replaceSectionsAnimated to JavaScript through the bridge's method proxying.
     */
    class RecyclableContentSectionProxy extends SectionProxy implements RecyclableContentSectionJsExport {
        public RecyclableContentSectionProxy(JSContext ctx) throws JSException {
            super(ctx);
            mJSCoreBridge.proxyMethods(this, RecyclableContentSectionJsExport.class);
        }

        @Override
        public void replaceSectionsAnimated(Boolean animated) {
            final Context context = RecyclableContentSection.this.getContext();
            // No rebuild while the hosting activity is finishing.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing()) return;
            }

            // Clears a flag left by an earlier cleanUp, so the new animation's callbacks are not
            // skipped.
            mCleaningUp = false;
            try {
                replaceAllViews(animated);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Root view that routes the touch-interception hooks to the outer section's state.
     */
    private class RecyclableContentSectionView extends RelativeLayoutBase {
        public RecyclableContentSectionView(Context context) {
            super(context);
        }

        @Override
        boolean isAlphaZero() {
            return RecyclableContentSection.this.isAlphaZero();
        }

        @Override
        String getInstanceDebugId() {
            return RecyclableContentSection.this.getInstanceDebugId();
        }

        @Override
        boolean isTapHandlerAttached() {
            return mTapHandlerAttached;
        }
    }
}
