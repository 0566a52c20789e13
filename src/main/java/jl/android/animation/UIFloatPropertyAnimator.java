package jl.android.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import jl.animation.IFloatPropertySetter;
import jl.animation.IFractionToRangeInterpolator;
import jl.animation.LinearFractionToRangeInterpolator;

/**
 * Animates a float property on the UI thread: every frame the elapsed fraction of the duration is
 * mapped linearly from the initial to the final value and handed to the setter. Must be started on
 * a thread with a Looper (normally the main thread).
 */
public class UIFloatPropertyAnimator {
	/**
	 * Told once when the animation has reached its final value.
	 */
	public interface IListener {
		public void fpaOnAnimationEnd(UIFloatPropertyAnimator animator);
	}

	private final IFractionToRangeInterpolator mInterpolator;
	private final IFloatPropertySetter mSetter;
	private final ValueAnimator mValueAnimator;
	private IListener mListener;

	public UIFloatPropertyAnimator(long durationMillis, float initialValue, float finalValue, IFloatPropertySetter setter) {
		mInterpolator = new LinearFractionToRangeInterpolator(initialValue, finalValue);
		mSetter = setter;
		mValueAnimator = ValueAnimator.ofFloat(0f, 1f);
		mValueAnimator.setDuration(durationMillis);
		mValueAnimator.setInterpolator(new LinearInterpolator());
		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mSetter.fpsSetValue(mInterpolator.getIntermediateValue(animation.getAnimatedFraction()));
			}
		});
		mValueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (mListener != null) {
					mListener.fpaOnAnimationEnd(UIFloatPropertyAnimator.this);
				}
			}
		});
	}

	public void setListener(IListener listener) {
		mListener = listener;
	}

	public void start() {
		mValueAnimator.start();
	}
}
