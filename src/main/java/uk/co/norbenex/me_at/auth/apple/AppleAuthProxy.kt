/*
 * JavaScript object that answers Apple sign-in calls on Android. Every login attempt reports an
 * error status to the callback from the options, and signInAvailable always returns false.
 */
package uk.co.norbenex.me_at.auth.apple

import org.liquidplayer.webkit.javascriptcore.JSContext
import org.liquidplayer.webkit.javascriptcore.JSObject
import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.javascript.JSCoreBridge
import uk.co.norbenex.me_at.managers.LogManager

class AppleAuthProxy(jsContext : JSContext) : JSObject(jsContext), AppleAuthJsExport {

    override fun logInWithOptions(options: JSValue) {

        // Exceptions raised while reading the options or calling back are logged and not rethrown,
        // so the JavaScript caller never sees them; in that case the callback may not run.
        try {

            val optionsObject = options.toObject()

            val callbackObject = optionsObject.property("callback").toObject()

            // The status object is built in the options object's own context, so the callback
            // receives a value from the same context.
            val statusObject = JSObject(optionsObject.context)
            statusObject.property("status", "error")
            statusObject.property("error", "Authentication using Apple isn't supported on Android!")

            JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)

        } catch (exception : Exception) {

            LogManager.logException(exception)
        }
    }

    override fun signInAvailable(): Boolean = false
}
