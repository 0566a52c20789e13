/*
 * A select-one section that relies on OptionRowsProxySection for all of its behaviour, with the
 * previous-answer step overridden to do nothing.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;

import org.liquidplayer.webkit.javascriptcore.JSObject;

public class SelectOneSection extends OptionRowsProxySection {

    public SelectOneSection(Context context, JSObject jsSectionDef, Float requiredWidth) {
        super(context, jsSectionDef, requiredWidth);
    }

    @Override
    public void configure() {
        super.configure();
    }

    @Override
    protected void setPreviousAnswer() {

    }
}
