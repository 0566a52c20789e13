/*
 * Supplies a radial gradient view with the calm inner and outer colour resources, applied by
 * initialise after the superclass constructor returns in each of the three constructors, including
 * inflation from layout attributes.
 */
package com.norbenex.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.norbenex.R;

/**
 * Calm-coloured radial gradient background view.
 */
public class CalmBackgroundView extends RadialGradientView {
    private static final String LOG_TAG = "CalmBackgroundView";

    /**
     * Passes the inner colour resource first and the outer second; both are resource ids, not
     * colour values.
     */
    private void initialise() {
        setColourResources(R.color.calm_background_inner_colour, R.color.calm_background_outer_colour);
    }

    public CalmBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }

    public CalmBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public CalmBackgroundView(Context context) {
        super(context);
        initialise();
    }
}
