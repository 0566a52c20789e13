package uk.co.norbenex;

import android.view.animation.TranslateAnimation;

/**
 * RebalanceListener is used so that {@link RebalanceActivity#mStepsView} can move
 * in unison with the body animation.
 */
public interface RebalanceListener {

    /**
     * Called when the body moves with an animation.
     *
     * @param animation the {@link TranslateAnimation} for the body.
     */
    void bodyDidMoveWithAnimation(TranslateAnimation animation);
}
