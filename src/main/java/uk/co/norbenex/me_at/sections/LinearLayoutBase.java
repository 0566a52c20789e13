/*
 * Decides, for each touch, whether this layout takes the event away from its children: it
 * intercepts while the subclass reports zero alpha or an attached tap handler, and otherwise
 * defers to LinearLayout. Every constructor chains to the four-argument one.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import uk.co.norbenex.me_at.managers.LogManager;

abstract class LinearLayoutBase extends LinearLayout {

    public LinearLayoutBase(Context context) {
        this(context, null);
    }

    public LinearLayoutBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutBase(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LinearLayoutBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    abstract String getInstanceDebugId();

    abstract boolean isAlphaZero();

    abstract boolean isTapHandlerAttached();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A fully transparent layout still swallows touches, so children beneath it never receive
        // them.
        if(isAlphaZero()) {
            LogManager.log("Section.onInterceptTouchEvent!" + getInstanceDebugId() + " will return true to intercept the event, it's alpha is zero");
            return true;
        }
        if(isTapHandlerAttached()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
