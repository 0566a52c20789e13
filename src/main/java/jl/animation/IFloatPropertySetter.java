package jl.animation;

/**
 * IFloatPropertySetter 
 * for property animation
 */
public interface IFloatPropertySetter {
    /**
     * Receives each animated value to apply to the target.
     */
    public void fpsSetValue(float value);
}
