/*
 * Declares the package-private global functions given to scripts: timers, an error listener,
 * alerts and require. Timer ids are Doubles because JavaScript numbers are doubles.
 */
package uk.co.norbenex.me_at.javascript;

import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.sections.JsExport;

interface JsGlobalJsExport extends JsExport {
    /**
     * The Double returned here is the id that clearTimeout takes to cancel the timer.
     */
    Double setTimeout(JSFunction function, Double delay);

    void clearTimeout(Double timeoutId);

    void setGlobalErrorListener(JSFunction listener);

    void alert(String message, JSObject optionsObject);

    JSValue require(String library);
}
