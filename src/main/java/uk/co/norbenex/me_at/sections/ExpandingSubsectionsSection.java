/*
 * Turns the inherited check-many options into expand/collapse rows: each row's tick image becomes
 * a collapse arrow when the option is checked and an expand arrow when not. configure sets the
 * first arrows from JavaScript's optionIsCheckedWithIndex after the superclass has built the rows.
 * setCheckedAt keeps the arrows in step with later changes.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;

public class ExpandingSubsectionsSection extends CheckManyWithSubsectionsSection {

    public ExpandingSubsectionsSection(Context context, JSObject section, Float notchSize) {
        super(context, section, notchSize);
    }

    @Override
    public void configure() {
        super.configure();

        // set the arrow (initial)
        for (int i=0; i<optionsArray.size(); i++) {
            boolean selected = JSCoreBridge.getInstance().invoke(mJsSection, "optionIsCheckedWithIndex", i).toBoolean();
            if (selected) {
                ImageView tickImage = (ImageView) (optionsArray.get(i).findViewById(R.id.tickImage));
                tickImage.setImageResource(R.drawable.collapsearrow);
            } else {
                ImageView tickImage = (ImageView) (optionsArray.get(i).findViewById(R.id.tickImage));
                tickImage.setImageResource(R.drawable.expandarrow);
            }
            View v = optionsArray.get(i).findViewById(R.id.tickImage);
            v.setVisibility(View.VISIBLE);
            v.invalidate();
        }
    }

    /**
     * Does not call the superclass version; for the given index it only swaps the arrow image and
     * invalidates the view so it redraws.
     */
    @Override protected void setCheckedAt(boolean checked, int index) {

        ImageView tickImage = (ImageView) (optionsArray.get(index).findViewById(R.id.tickImage));

        if (checked) {
            tickImage.setImageResource(R.drawable.collapsearrow);
        } else {
            tickImage.setImageResource(R.drawable.expandarrow);
        }

        tickImage.invalidate();
    }
}
