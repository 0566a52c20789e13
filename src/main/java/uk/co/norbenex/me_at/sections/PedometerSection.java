/*
 * Section with no visible content: its root view is a plain empty View, and everything else is
 * inherited unchanged from Section.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;

import org.liquidplayer.webkit.javascriptcore.JSObject;

public class PedometerSection extends Section {
    @Override
    View createRootSectionView(Context context, JSObject section, Float requriedWdith) {
        return new View(context);
    }

    public PedometerSection(Context context, JSObject section, Float requriedWdith) {
        super(context, section, requriedWdith);
    }
}
