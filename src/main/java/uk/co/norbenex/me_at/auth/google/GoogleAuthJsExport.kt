package uk.co.norbenex.me_at.auth.google

import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.sections.JsExport

interface GoogleAuthJsExport : JsExport {

    /**
     * Google auth calls for scripts; accessToken may return null.
     */
    fun accessToken() : String?
    fun logInWithOptions(options: JSValue)
    fun logOut()
}
