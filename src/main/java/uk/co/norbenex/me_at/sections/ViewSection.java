/*
 * Represents a section with no content of its own: its root view is an empty Space with
 * wrap-width, wrap-height margin layout params, and configure only runs the base configuration,
 * printing and ignoring any JSException.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;
import android.widget.Space;

import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

public class ViewSection extends Section {
    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float requiredWidth) {
        Space space = new Space(context);
        space.setLayoutParams(createMarginLayoutParamsWrapWidthWrapHeight());

        return space;
    }

    public ViewSection(Context context, JSObject jsSection, Float requiredWidth) {
        super(context, jsSection, requiredWidth);
    }

    @Override
    public void configure() {
        try {
            super.configure();
        } catch (JSException ex) {
            ex.printStackTrace();
        }
    }
}
