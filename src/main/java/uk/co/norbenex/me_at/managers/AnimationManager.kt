/*
 * Collects property animations declared while a script function runs and plays them as one Android
 * AnimatorSet. animate wraps the function and its options in an AnimationWrapper, records it in
 * the active list, marks it as the wrapper in the building phase and starts it at once.
 * startAnimation calls the script function first; add…Animation calls made while the
 * building-phase slot points at a wrapper append ObjectAnimators to it, and calls made while the
 * slot is empty are dropped. The slot is then cleared, the collected animators play together with
 * the parsed options, and the wrapper leaves the active list when the set ends.
 */
package uk.co.norbenex.me_at.managers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.BaseInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import org.liquidplayer.webkit.javascriptcore.JSFunction
import org.liquidplayer.webkit.javascriptcore.JSObject
import uk.co.norbenex.me_at.async.ActionCallback
import uk.co.norbenex.me_at.ext.isDefined
import uk.co.norbenex.me_at.javascript.JSCoreBridge

object AnimationManager {

    /**
     * Non-null from the moment animate stores a new wrapper until that wrapper's startAnimation
     * has run its script function; the add methods read it to know where new animators go.
     */
    private var animationWrapperInTheBuildingPhase: AnimationWrapper? = null

    fun hasAnimationInTheBuildingPhase(): Boolean {
        return animationWrapperInTheBuildingPhase != null
    }


    /**
     * Wrappers whose AnimatorSet has not yet reported its end; clearAllAnimationsOfView walks this
     * list.
     */
    private var allActiveAnimationWrappers: MutableList<AnimationWrapper> = mutableListOf()


    fun addAlphaAnimationToAnimationSet(view: View, alphaEnd: Float) {
        // The animator is created even when no wrapper is being built; the ?. call then simply
        // discards it.
        val alpha = ObjectAnimator.ofFloat(view, "alpha", alphaEnd)
        animationWrapperInTheBuildingPhase?.addAnimation(alpha)
    }

    fun addTranslationAnimationToAnimationSet(
        view: View,
        translationXEnd: Float,
        translationYEnd: Float
    ) {
        // Returns before creating anything when no wrapper is in the building phase.
        if (animationWrapperInTheBuildingPhase == null) return

        // X and Y become two separate ObjectAnimators, which playTogether in startAnimation runs
        // in parallel.
        val translationX = ObjectAnimator.ofFloat(view, "translationX", translationXEnd)
        animationWrapperInTheBuildingPhase?.addAnimation(translationX)

        val translationY = ObjectAnimator.ofFloat(view, "translationY", translationYEnd)
        animationWrapperInTheBuildingPhase?.addAnimation(translationY)
    }

    fun addScaleAnimationToAnimationSet(view: View, scaleXEnd: Float, scaleYEnd: Float) {
        if (animationWrapperInTheBuildingPhase == null) return

        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", scaleXEnd)
        animationWrapperInTheBuildingPhase?.addAnimation(scaleX)

        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", scaleYEnd)
        animationWrapperInTheBuildingPhase?.addAnimation(scaleY)
    }

    fun addRotationAnimationToAnimationSet(view: View, rotationEnd: Float) {
        if (animationWrapperInTheBuildingPhase == null) return

        val rotation = ObjectAnimator.ofFloat(view, "rotation", rotationEnd)
        animationWrapperInTheBuildingPhase?.addAnimation(rotation)
    }

    /**
     * Overload with two end values that animates rotationX and rotationY, the 3D tilt around the
     * horizontal and vertical axes, instead of plain rotation.
     */
    fun addRotationAnimationToAnimationSet(
        view: View,
        rotationXEnd: Float,
        rotationYEnd: Float
    ) {
        if (animationWrapperInTheBuildingPhase == null) return

        val rotationX = ObjectAnimator.ofFloat(view, "rotationX", rotationXEnd)
        animationWrapperInTheBuildingPhase?.addAnimation(rotationX)

        val rotationY = ObjectAnimator.ofFloat(view, "rotationY", rotationYEnd)
        animationWrapperInTheBuildingPhase?.addAnimation(rotationY)
    }

    fun clearAllAnimationsOfView(view: View) {
        // Only edits each wrapper's animationList, so it affects animators not yet handed to an
        // AnimatorSet and does not cancel sets already started.
        for (animationWrapper in allActiveAnimationWrappers) {
            animationWrapper.removeAllAnimationsOfView(view)
        }
    }

    fun animate(
        jsCoreBridge: JSCoreBridge,
        animationFunction: JSFunction,
        animationOptions: JSObject
    ): AnimationWrapper {
        val animationWrapper = AnimationWrapper(jsCoreBridge, animationFunction, animationOptions)
        allActiveAnimationWrappers.add(animationWrapper)
        // Flags the script-visible object as tracked in the Java list; the end listener sets
        // removedFromCacheListInJava as the counterpart.
        animationWrapper.property("addedToCacheListInJava", true)
        // Set before startAnimation so that add calls made while the script function runs land in
        // this wrapper.
        animationWrapperInTheBuildingPhase = animationWrapper
        animationWrapper.startAnimation()
        return animationWrapper
    }

    /**
     * A JavaScript object, created in the bridge singleton's context, that holds one animation's
     * parsed options, the animators gathered for it and the AnimatorSet that plays them.
     */
    class AnimationWrapper(
        // normal properties
        var jsCoreBridge: JSCoreBridge,
        var animationFunction: JSFunction,
        var animationOptions: JSObject
    ) :
        JSObject(JSCoreBridge.getInstance().context) {

        // animation properties

        private var animationDuration: Long? = null
        /**
         * Built only when the options carry an onFinish value; it calls that function with no
         * arguments.
         */
        private var onAnimationEndCallback: ActionCallback? = null
        private var animationStartDelay: Long? = null
        private var animationInterpolator: BaseInterpolator? = null
        private var animationAutoReverse: Boolean = false
        private var animationRepeat: Boolean = false
        /**
         * Null when the options have no interactable value; only true has an effect, at animation
         * start.
         */
        private var viewsInteractableWhileAnimating: Boolean? = null

        // animation wrapper properties

        private var animatorSet: AnimatorSet? = null

        private var animationList: MutableList<ValueAnimator> = mutableListOf()

        /**
         * Guards the onFinish callback so that a repeated onAnimationEnd does not run it twice.
         */
        private var animationEndCallbackCalled: Boolean = false


        init {
            // default animation duration in milliseconds
            this.animationDuration = 500L


            // check for a callback in the options
            val onFinish = animationOptions.property("onFinish")
            if (onFinish != null && onFinish.isDefined()) {
                onAnimationEndCallback = object : ActionCallback {
                    override fun onAction() {
                        this@AnimationWrapper.jsCoreBridge.call(onFinish.toFunction(), *arrayOf())
                    }
                }
            }


            // check if the options contain a duration value
            val duration = this.jsCoreBridge.getFloatOrNull(this.animationOptions, "duration")
            if (duration != null) {
                // Options give seconds and Android wants milliseconds: duration 0.25 becomes 250
                // ms, and truncation turns 0.0005 into 0.
                this.animationDuration = (duration * 1000).toLong()

            }

            // check if the options contain a delay value
            val delay = this.jsCoreBridge.getFloatOrNull(this.animationOptions, "delay")
            if (delay != null) {
                // Same seconds-to-milliseconds conversion; with no delay value the field stays
                // null and the set's start delay is left unchanged.
                this.animationStartDelay = (delay * 1000).toLong()
            }

            // check if the options contain a easing value
            val easingValueFloat =
                this.jsCoreBridge.getFloatOrNull(this.animationOptions, "easing", 0f)
            if (easingValueFloat != null) {
                // The fraction is truncated before matching: 2.7 gives 2 and so
                // DecelerateInterpolator, while 0 or any value outside 1 to 3 gives
                // AccelerateDecelerateInterpolator.
                val easingValueInt = easingValueFloat.toInt()
                this.animationInterpolator = when (easingValueInt) {
                    1 -> AccelerateInterpolator()
                    2 -> DecelerateInterpolator()
                    3 -> LinearInterpolator()
                    else -> AccelerateDecelerateInterpolator()
                }
            }

            // check if the options contain a autoreverse value
            val autoreverse =
                this.jsCoreBridge.getBoolean(this.animationOptions, "autoreverse", false)
            if (autoreverse != null) {
                this.animationAutoReverse = autoreverse
            }


            // check if the options contain a repeat value
            val repeat = this.jsCoreBridge.getBoolean(this.animationOptions, "repeat", false)
            if (repeat != null) {
                this.animationRepeat = repeat
            }

            val interactableNullable =
                this.jsCoreBridge.getBooleanOrNull(this.animationOptions, "interactable")
            if (interactableNullable != null) {
                this.viewsInteractableWhileAnimating = interactableNullable
            }

        }

        /**
         * Matches only ObjectAnimators whose target is this exact view; plain ValueAnimators and
         * animators of other views stay in the list.
         */
        internal fun removeAllAnimationsOfView(view: View) {
            this.animationList.removeAll { animation ->
                (animation as? ObjectAnimator)?.target as? View == view
            }
        }

        internal fun addAnimation(valueAnimator: ValueAnimator) {
            animationList.add(valueAnimator)
        }

        /**
         * Calling this again builds a new AnimatorSet from the same animationList and starts it
         * too.
         */
        fun startAnimation() {
            // call the animation method
            JSCoreBridge.getInstance().call(this.animationFunction, *arrayOf())


            // at this point the start state is chosen
            if (this == animationWrapperInTheBuildingPhase) {
                // Compared before clearing, so a different wrapper that has since taken the slot
                // is not cut off.
                animationWrapperInTheBuildingPhase = null
            }
            animatorSet = AnimatorSet()
            // The cast holds because ValueAnimator extends Animator; every gathered animator
            // starts at the same moment.
            animatorSet!!.playTogether(animationList as Collection<Animator>)


            // Duration and interpolator set on an AnimatorSet are passed to each child when it
            // runs, so the animators need no values of their own.
            this.animationDuration?.let { animatorSet!!.duration = it }
            this.animationStartDelay?.let { animatorSet!!.startDelay = it }
            this.animationInterpolator?.let { animatorSet!!.interpolator = it }

            // now we got as many animations as we want as long as we have not started the animator
            if (this.animationRepeat) {
                // Repeat is set on each child, not on the set; autoreverse only takes effect
                // together with repeat, because REVERSE is applied inside this branch.
                for (animation in this.animationList) {
                    animation.repeatCount = ObjectAnimator.INFINITE
                    if (this.animationAutoReverse) {
                        animation.repeatMode = ObjectAnimator.REVERSE
                    }
                }
            }

            animatorSet!!.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // With infinite repeat this point is reached only after the set is cancelled;
                    // from then on clearAllAnimationsOfView no longer reaches this wrapper.
                    allActiveAnimationWrappers.remove(this@AnimationWrapper)
                    property("removedFromCacheListInJava", true)

                    if (!animationEndCallbackCalled) {
                        animationEndCallbackCalled = true
                        onAnimationEndCallback?.onAction()
                    }

                }

                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    this@AnimationWrapper.viewsInteractableWhileAnimating?.run {
                        if (this) {
                            // Enables the target view of each ObjectAnimator; false or an absent
                            // value leaves views as they are.
                            for (animation1 in animationList) {
                                val view = (animation1 as? ObjectAnimator)?.target as? View ?: continue
                                view.isEnabled = true
                            }
                        }
                    }
                }
            })

            animatorSet!!.start()
        }

        fun stopAnimation() {
            LogManager.log("stopAnimation called animatorSet = $animatorSet")
            // Does nothing before startAnimation has created the set; cancelling a running set
            // also leads to onAnimationEnd, which does the cleanup and runs onFinish.
            animatorSet?.cancel()
        }
    }
}
