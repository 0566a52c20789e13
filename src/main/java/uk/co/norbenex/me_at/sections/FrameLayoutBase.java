package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import uk.co.norbenex.me_at.managers.LogManager;

/**
 * A wrapper around Android's FrameLayout which returns `true` in `onInterceptTouchEvent` if:
 * - section is setup to capture touches, @see: isTapHandlerAttached()
 * - or its alpha is 0, indicating it's animating away and hence should be intercepting touches.
 */
abstract class FrameLayoutBase extends FrameLayout {

    public FrameLayoutBase(Context context) {
        this(context, null);
    }

    public FrameLayoutBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameLayoutBase(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FrameLayoutBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Interception hands the whole gesture to this layout's own onTouchEvent, so child views
     * receive none of it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Checked first so a zero-alpha section consumes touches, and logs, even without a tap
        // handler.
        if(isAlphaZero()) {
            LogManager.log("Section.onInterceptTouchEvent!" + getInstanceDebugId() + " will return true to intercept the event," +
                    " it's alpha is zero");
            return true;
        }
        if(isTapHandlerAttached()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Implemented by each section view by delegating to its owning Section.
     */
    abstract String getInstanceDebugId();

    abstract boolean isAlphaZero();

    abstract boolean isTapHandlerAttached();
}
