/*
 * Declares the single JavaScript-exported call returning the emotions section's selected emotions.
 */
package uk.co.norbenex.me_at.sections;

import org.liquidplayer.webkit.javascriptcore.JSArray;

@SuppressWarnings({"CanBeFinal", "unused"})
interface EmotionSectionJsExport extends JsExport {
    JSArray emotionsData();
}
