/*
 * Apple sign-in calls exposed to JavaScript: start a login from an options object, and check
 * whether sign-in is available.
 */
package uk.co.norbenex.me_at.auth.apple

import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.sections.JsExport

interface AppleAuthJsExport : JsExport {

    fun logInWithOptions(options: JSValue)
    fun signInAvailable(): Boolean
}
