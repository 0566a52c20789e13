/*
 * Caps the scroll view's height by replacing whatever height the parent offers with an AT_MOST
 * spec of dpToPixels(300), so the view fits shorter content but never exceeds that cap; the width
 * spec passes through unchanged.
 */
package uk.co.norbenex.me_at.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import uk.co.norbenex.me_at.utils.MiscUtils;

/**
 * Used to restrict the height of the rich text
 * box to 300dp.
 */
public class CustomScrollView extends NestedScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MiscUtils.dpToPixels(300)), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
