/*
 * Base RelativeLayout for section views, which decides touch interception through three hooks
 * implemented by subclasses. It takes every touch away from its children while it is fully
 * transparent or has a tap handler attached; otherwise RelativeLayout's default decides.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import uk.co.norbenex.me_at.managers.LogManager;

abstract class RelativeLayoutBase extends RelativeLayout {

    /**
     * Each shorter constructor delegates with null attributes and zero style values.
     */
    public RelativeLayoutBase(Context context) {
        this(context, null);
    }

    public RelativeLayoutBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayoutBase(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public RelativeLayoutBase(Context context, AttributeSet attrs, int defStyle1, int defStyle2) {
        super(context, attrs, defStyle1, defStyle2);
    }

    abstract boolean isAlphaZero();

    abstract boolean isTapHandlerAttached();

    abstract String getInstanceDebugId();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting while invisible stops transparent children from receiving taps.
        if (isAlphaZero()) {
            LogManager.log("Section.onInterceptTouchEvent!" + getInstanceDebugId() + " will return true to intercept the event, it's alpha is zero");
            return true;
        }

        if (isTapHandlerAttached()) return true;

        return super.onInterceptTouchEvent(ev);
    }
}
