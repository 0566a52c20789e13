/*
 * Maps a fraction linearly between two fixed endpoints, and offers static helpers for one-off
 * weighted blends of any two values.
 */
package jl.animation;

public class LinearFractionToRangeInterpolator implements
		IFractionToRangeInterpolator {
	private static final int LOGGING_LEVEL = 0;
	private static final String LOG_TAG = LinearFractionToRangeInterpolator.class.getSimpleName();
	protected float mInitialValue;
	private float mFinalValue;
	/**
	 * Cached at construction, so each lookup costs one multiply-add.
	 */
	protected float mDifference;

	/**
	 * Returns a (linearly) interpolated value
	 */
	public static float getInterpolatedValue(float startValue, float endValue,
			float fraction) {
		// The start weight is 1 - fraction: start 10, end 30, fraction 0.25 gives 0.75*10 +
		// 0.25*30 = 15.
		return getInterpolatedValue(startValue, endValue, fraction, 1.f
				- fraction);
	}

	public LinearFractionToRangeInterpolator(float initialValue, float finalValue) {
		this.mInitialValue = initialValue;
		this.mFinalValue = finalValue;
		this.mDifference = this.mFinalValue - this.mInitialValue;
	}

	/**
	 * @return the mInitialValue
	 */
	@Override
	public float getInitialValue() {
		return mInitialValue;
	}

	/**
	 * @see jl.animation.IFractionToRangeInterpolator#getIntermediateValue(float)
	 */
	@Override
	public float getIntermediateValue(float fraction) {
		// With initial 10 and final 30, fraction 0.25 gives 10 + 0.25*20 = 15; fractions outside
		// 0..1 extrapolate beyond the endpoints.
		return this.mInitialValue + fraction * this.mDifference;
	}

	/**
	 * @return the mFinalValue
	 */
	@Override
	public float getFinalValue() {
		return mFinalValue;
	}

	/**
	 * Weighted sum of the start and end values.
	 */
	public static float getInterpolatedValue(float startValue, float endValue,
			float fraction, float startWeight) {
		// The two weights are not normalised, so the caller sets how much of each value goes into
		// the sum.
		return startWeight * startValue + fraction * endValue;
	}
}
