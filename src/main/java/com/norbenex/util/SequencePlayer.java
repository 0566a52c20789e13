package com.norbenex.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * SequencePlayer
 *
 * Finite-state machine for running a sequence of animation steps.
 * 
 */
public class SequencePlayer implements Runnable {
    private static final String LOG_TAG = "SequencePlayer";

    /**
     * A step returns true when it finished synchronously, so the next step runs at once. Returning
     * false stops the loop until the sequence is resumed, as TweenAnimationStep does from
     * onAnimationEnd.
     */
    public static abstract class AStep {
        private long mStartDelayMillis;

        public AStep(long startDelayMillis) {
            mStartDelayMillis = startDelayMillis;
        }

        public AStep() {
            this(0);
        }

        public long getStartDelayMillis() {
            return mStartDelayMillis;
        }

        /**
         * The player sets this to 0 once the delay has been waited out, so each delay applies only
         * once.
         */
        public AStep setStartDelayMillis(long delayMillis) {
            mStartDelayMillis = delayMillis;
            return this;
        }

        public abstract boolean onPlayCompletedImmediately(SequencePlayer player);
    }

    public static class TweenAnimationStep extends AStep implements Animation.AnimationListener {
        private View mView;
        private Animation mAnimation;
        private long mDurationMillis;

        private SequencePlayer mSequencePlayer;

        public TweenAnimationStep(View view, Animation animation, long durationMillis) {
            mView = view;
            mAnimation = animation;
            mDurationMillis = durationMillis;
        }

        public TweenAnimationStep(View view, Animation animation) {
            // Passing -1 keeps the Animation's own duration, because only a positive duration
            // overrides it.
            this(view, animation, -1);
        }

        @Override
        public boolean onPlayCompletedImmediately(SequencePlayer player) {
            // The player is kept so that onAnimationEnd can resume the sequence.
            mSequencePlayer = player;

            mAnimation.setAnimationListener(this);

            mView.setVisibility(View.VISIBLE);
            if (mDurationMillis > 0) {
                mAnimation.setDuration(mDurationMillis);
            }
            mView.startAnimation(mAnimation);

            return false;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mSequencePlayer.onContinueSequence();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    public static class SetTextStep extends AStep {
        private TextView mTextView;
        private CharSequence mText;

        public SetTextStep(TextView textView, CharSequence text) {
            mTextView = textView;
            mText = text;
        }

        public SetTextStep(Context context, TextView textView, int stringResId) {
            // A resource id of 0 gives empty text instead of a string lookup.
            this(textView, stringResId != 0 ? context.getString(stringResId) : "");
        }

        @Override
        public boolean onPlayCompletedImmediately(SequencePlayer player) {
            mTextView.setText(mText);
            return true;
        }
    }

    public static class SetVisibilityStep extends AStep {
        private View mView;
        private int mVisibility;

        public SetVisibilityStep(View view, int visibility) {
            mView = view;
            mVisibility = visibility;
        }

        @Override
        public boolean onPlayCompletedImmediately(SequencePlayer player) {
            mView.setVisibility(mVisibility);
            return true;
        }
    }

    private Context mContext;
    private LinkedList<AStep> mStepLinkedList;
    private Handler mHandler;
    private boolean mSequenceHasStarted;

    /**
     * Constructor.
     *
     * @param context
     */
    public SequencePlayer(Context context) {
        mContext = context;
        mStepLinkedList = new LinkedList<AStep>();
    }

    @Override
    public void run() {
        onContinueSequence();
    }

    private void verifyUnstarted() {
        if (mSequenceHasStarted) {
            throw new IllegalStateException("Sequence player has already been started previously");
        }
    }

    /**
     * Add an animation step to the sequence.
     *
     * @param step The AnimationStep to add to the sequence.
     *
     * @return This, to chain add animation calls.
     */
    public SequencePlayer addStep(AStep step) {
        // Steps can only be added before onPlay.
        verifyUnstarted();
        mStepLinkedList.add(step);
        return this;
    }

    /*
     * onContinueSequence()
     *
     * Called after a delay to continue the animation sequence
     * from last paused state.
     */
    private void onContinueSequence() {
        AStep step;
        do {
            // poll removes the step. An empty list ends the loop, which is also how a cancelled
            // sequence stops.
            step = mStepLinkedList.poll();
            if (step == null) {
                break;
            }

            long startDelay = step.getStartDelayMillis();
            if (startDelay > 0) {
                // reset startDelay to zero, add current animation
                // to the head of the list for continue, then request
                // that time be interleaved before continuing the loop
                step.setStartDelayMillis(0);
                // The step goes back to the head with its delay cleared, so when the Handler calls
                // run() it executes at once instead of waiting again.
                mStepLinkedList.addFirst(step);
                // This needs mHandler from onPlay. run() re-enters this method on the Handler's
                // thread.
                mHandler.postDelayed(this, startDelay);
                break;
            }
        } while (step.onPlayCompletedImmediately(this));
    }

    /**
     * onPlay(Handler handler)
     *
     * Start playing the animation sequence.
     *
     * @param handler The Handler to use for scheduling delayed animation steps
     *                and process any resumption of such.
     */
    public void onPlay(Handler handler) {
        verifyUnstarted();
        // This is set before the first step runs, so addStep and a second onPlay throw from here
        // on.
        mSequenceHasStarted = true;
        mHandler = handler;
        onContinueSequence();
    }

    /**
     * onCancel()
     *
     * Cancels the animation sequence.
     *
     * @return The number of outstanding steps cancelled from the sequence.
     */
    public int onCancel() {
        // Only queued steps are removed. A pending delayed run() or a running animation still
        // calls back later and then finds the list empty.
        int cancelledSteps = mStepLinkedList.size();
        mStepLinkedList.clear();
        return cancelledSteps;
    }
}
