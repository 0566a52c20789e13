/*
 * Nested scroll view that notifies a listener once scrolling has settled after a touch ends. On
 * ACTION_UP it records both scroll offsets and rechecks them every 100 ms. It calls the listener
 * when neither axis has moved between two checks.
 */
package uk.co.norbenex.me_at.custom;

import android.content.Context;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class ResponsiveScrollView extends NestedScrollView {

    /**
     * Also used by ResponsiveHorizontalScrollView; called from a runnable posted to the view, so
     * it runs on the main thread.
     */
    public interface OnScrollStoppedListener{
        void onScrollStopped();
    }

    private final int delayMS = 100; // milliseconds

    private int mInitialPositionY, mInitialPositionX;

    private OnScrollStoppedListener onScrollStoppedListener;

    public ResponsiveScrollView(Context context) {
        super(context);
        setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) { //When they stop pressing
                startScrollerTask();
            }
            return false;
        });
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener onScrollStoppedListener){
        this.onScrollStoppedListener = onScrollStoppedListener;
    }

    private Runnable scrollerTask = () -> {
        int currentPositionY = getScrollY();
        int currentPositionX = getScrollX();
        // Both axes must be still; movement on either one schedules another check against fresh
        // baselines.
        if (mInitialPositionY - currentPositionY == 0 && mInitialPositionX - currentPositionX == 0) {//has stopped

            if (onScrollStoppedListener!=null) {
                onScrollStoppedListener.onScrollStopped();
            }
        } else {
            mInitialPositionY = getScrollY();
            mInitialPositionX = getScrollX();

            postDelayed(this.scrollerTask, delayMS);
        }
    };

    /**
     * Can also be called directly, for example after a programmatic scroll; each call posts its
     * own chain of checks.
     */
    public void startScrollerTask() {
        mInitialPositionY = getScrollY();
        mInitialPositionX = getScrollX();

        postDelayed(scrollerTask, delayMS);
    }
}
