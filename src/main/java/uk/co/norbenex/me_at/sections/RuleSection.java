/*
 * Draws a horizontal rule one dp high, with left and right margins and an optional color read from
 * the script section.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.utils.MiscUtils;

public class RuleSection extends Section {
    @Override
    View createRootSectionView(
            Context context,
            JSObject jsScreen,
            Float viewWidth) {

        View view = new View(context);
        ViewGroup.LayoutParams layoutParams = createMarginLayoutParamsWrapWidthWrapHeight();
        view.setLayoutParams(layoutParams);

        return view;
    }

    public RuleSection(Context context, JSObject jsScreen, Float width) {
        super(context, jsScreen, width);
    }

    @Override
    public void configure() {
        try {
            super.configure();
            // The margins are truncated to whole dp before the pixel conversion, so 2.5 becomes
            // 2dp. The base configuration runs first, and the margins, height and color are
            // applied after it.
            int leftMargin = (int) MiscUtils.dpToPixels(JSCoreBridge.getInstance().get(mJsSection, "leftMargin").toNumber().intValue());
            int rightMargin = (int) MiscUtils.dpToPixels(JSCoreBridge.getInstance().get(mJsSection, "rightMargin").toNumber().intValue());

            ViewExtKt.updateLeftAndRightMargin(mSectionView, leftMargin, rightMargin);
            ViewExtKt.updateHeight(mSectionView, (int) MiscUtils.dpToPixels(1.0f));
            Integer color = MiscUtils.colorFromJSObject(mJsSection, "color");
            // A missing or unparsed color leaves the background unchanged.
            if (color != null) { mSectionView.setBackgroundColor(color); }
        } catch (JSException e) {
            e.printStackTrace();
        }
    }
}
