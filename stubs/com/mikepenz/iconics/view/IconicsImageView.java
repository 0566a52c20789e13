// Stand-in for com.mikepenz.iconics.view.IconicsImageView (iconics-views, not served at 5.3.0): an
// ImageView; the callers give it its IconicsDrawable with setImageDrawable.
package com.mikepenz.iconics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class IconicsImageView extends ImageView {
    public IconicsImageView(Context context) {
        super(context);
    }

    public IconicsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
