/*
 * Contract for mapping an animation fraction onto a value between fixed endpoints.
 */
package jl.animation;

public interface IFractionToRangeInterpolator {
    public float getInitialValue();
	public float getIntermediateValue(float fraction);
	public float getFinalValue();
}
