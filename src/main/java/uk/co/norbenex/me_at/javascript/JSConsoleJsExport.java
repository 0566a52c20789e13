/*
 * Declares the single console method, log, with ten fixed JSValue parameters that JSConsole binds
 * through proxyMethods.
 */
package uk.co.norbenex.me_at.javascript;

import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.sections.JsExport;

interface JSConsoleJsExport extends JsExport {
    void log(
            JSValue arg0,
            JSValue arg1,
            JSValue arg2,
            JSValue arg3,
            JSValue arg4,
            JSValue arg5,
            JSValue arg6,
            JSValue arg7,
            JSValue arg8,
            JSValue arg9);
}
