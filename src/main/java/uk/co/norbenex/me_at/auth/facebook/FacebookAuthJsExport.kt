/*
 * Facebook login calls exposed to JavaScript: read the current token, start a login from an
 * options object, and log out.
 */
package uk.co.norbenex.me_at.auth.facebook

import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.sections.JsExport

interface FacebookAuthJsExport : JsExport {

    fun accessToken() : String?
    fun logInWithOptions(options: JSValue)
    fun logOut()
}
