/*
 * An abstract countdown driven by messages on a Handler; it calls onTick roughly every interval
 * and onFinish once the stop time passes. start sets the stop time and posts the first message.
 * pause records the remaining time and makes the handler drop messages, ending the chain. resume
 * recomputes the stop time from that remainder and posts again.
 */
package uk.co.norbenex.me_at.custom;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimerWithPause {

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private long mPauseTime;
    private boolean mCancelled = false;
    private boolean mPaused = false;
    private boolean mStarted = false;

    public CountDownTimerWithPause(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public final void cancel() {
        mHandler.removeMessages(MSG);
        mCancelled = true;
    }

    /**     * Start the countdown.
     */
    public synchronized final CountDownTimerWithPause start() {
        if (mMillisInFuture <= 0) {
            // A non-positive duration finishes at once, without posting a message or marking the
            // timer started.
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        mCancelled = false;
        mPaused = false;
        mStarted = true;
        return this;
    }

    /**
     * pause the countdown
     */
    public long pause() {
        long millis = mStopTimeInFuture - SystemClock.elapsedRealtime();
        // Queued messages are not removed; handleMessage returns early while paused, so no further
        // message is posted.
        mPauseTime = millis;
        mPaused = true;
        return millis;
    }

    /**
     * resume the countdown
     */
    public long resume() {
        mStopTimeInFuture = mPauseTime + SystemClock.elapsedRealtime();
        mPaused = false;
        mHandler.removeMessages(MSG);
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return mPauseTime;
    }

    /**     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private static final int MSG = 1;


    /**
     * The no-argument Handler binds to the looper of the thread constructing the timer, so
     * callbacks run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimerWithPause.this) {
                if (mPaused){
                    return;
                }
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // With less than one interval left no tick is sent; the next message arrives
                    // at the stop time and calls onFinish.
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
                    while (delay < 0) delay += mCountdownInterval;
                    // Checked here because onTick may call cancel, and a message not yet posted
                    // cannot be removed.
                    if (!mCancelled) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
