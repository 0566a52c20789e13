/*
 * Section whose root view is an empty plain View; it overrides nothing else, so configuration and
 * the JavaScript proxy come from Section.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;

import org.liquidplayer.webkit.javascriptcore.JSObject;

public class GPSLocationSection extends Section {

    @Override
    View createRootSectionView(Context context, JSObject p, Float notchSize) {
        return new View(context);
    }

    public GPSLocationSection(Context context, JSObject section, Float notchSize) {
        super(context, section, notchSize);
    }

}
