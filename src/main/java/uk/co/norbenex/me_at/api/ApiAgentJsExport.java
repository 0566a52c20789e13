/*
 * Declares the single request method that JavaScript calls with an options object and a callback.
 */
package uk.co.norbenex.me_at.api;

import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.sections.JsExport;

public interface ApiAgentJsExport extends JsExport {
    void performRequest(JSValue requestOptions, JSValue callback);
}
