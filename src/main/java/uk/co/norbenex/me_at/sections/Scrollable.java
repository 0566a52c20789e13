/*
 * Lets an implementer hand out the view that scrolls its content.
 */
package uk.co.norbenex.me_at.sections;

import android.view.View;

public interface Scrollable {
    public View getScrollView();
}
