/*
 * Maps an animation fraction onto the initial-to-final range by first reshaping it with a supplied
 * Android Interpolator and then handing it to the parent's straight-line mapping.
 */
package jl.animation;

import android.view.animation.Interpolator;

public class FractionToRangeInterpolator extends LinearFractionToRangeInterpolator {
    private static final String LOG_TAG = FractionToRangeInterpolator.class.getSimpleName();;
    private static final int LOGGING_LEVEL = 0;
    private Interpolator mFractionToFractionInterpolator;

    public FractionToRangeInterpolator(float initialValue, float finalValue, Interpolator fractionToFractionInterpolator) {
        super(initialValue, finalValue);
        mFractionToFractionInterpolator = fractionToFractionInterpolator;
    }

    @Override
    public float getIntermediateValue(float fraction) {
        // The curve runs before the linear mapping, so an interpolator returning more than 1 gives
        // a value past the final value.
        fraction = mFractionToFractionInterpolator.getInterpolation(fraction);
        return super.getIntermediateValue(fraction);
    }
}
