/*
 * Gives a radial gradient view the gradient background inner and outer colour resources, set
 * through initialise from each of the three constructors once the superclass constructor has run.
 */
package com.norbenex.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.norbenex.R;

public class GradientBackgroundView extends RadialGradientView {
    private static final String LOG_TAG = "BeginBackgroundView";

    /**
     * Inner colour resource comes first and outer second, the same order the calm background view
     * uses.
     */
    private void initialise() {
        setColourResources(R.color.gradient_background_inner_colour, R.color.gradient_background_outer_colour);
    }

    public GradientBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }

    public GradientBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public GradientBackgroundView(Context context) {
        super(context);
        initialise();
    }
}
