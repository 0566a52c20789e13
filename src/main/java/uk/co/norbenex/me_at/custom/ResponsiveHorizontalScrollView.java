/*
 * Tells a listener when horizontal scrolling has come to rest after the finger lifts, by sampling
 * scrollX every 100 ms until two samples match. It uses ResponsiveScrollView's listener type.
 */
package uk.co.norbenex.me_at.custom;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ResponsiveHorizontalScrollView extends HorizontalScrollView {

    private final int delayMS = 100; // milliseconds

    private int mInitialPositionX;

    private ResponsiveScrollView.OnScrollStoppedListener onScrollStoppedListener;

    public ResponsiveHorizontalScrollView(Context context) {
        super(context);
        setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) { //When they stop pressing
                startScrollerTask();
            }
            // Returning false leaves the scroll view's own touch handling, including flings, in
            // place.
            return false;
        });
    }

    public void setOnScrollStoppedListener(ResponsiveScrollView.OnScrollStoppedListener onScrollStoppedListener){
        this.onScrollStoppedListener = onScrollStoppedListener;
    }

    /**
     * Fires the listener once if scrollX is unchanged since the last sample; otherwise it stores
     * the new value and checks again. Samples 0, 120, 120 fire on the second check.
     */
    private Runnable scrollerTask = () -> {
        int currentPositionX = getScrollX();
        if (mInitialPositionX - currentPositionX == 0) {//has stopped

            if (onScrollStoppedListener!=null) {
                onScrollStoppedListener.onScrollStopped();
            }
        } else {
            mInitialPositionX = getScrollX();

            postDelayed(this.scrollerTask, delayMS);
        }
    };

    public void startScrollerTask() {
        mInitialPositionX = getScrollX();

        postDelayed(scrollerTask, delayMS);
    }
}
