/*
 * Base for clickable text spans drawn without an underline; subclasses supply only the click
 * handling.
 */
package uk.co.norbenex.me_at.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class UnUnderlinedClickableSpan extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false); // Disable underline
	}

}
