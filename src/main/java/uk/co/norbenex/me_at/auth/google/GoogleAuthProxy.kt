/*
 * Lets scripts running in a JavaScriptCore context sign in with Google, read the access token and
 * log out, with each call passed on to GoogleAuthManager. Sign-in finishes later, so its outcome
 * reaches the script through the callback given in the options, as a status object. The access
 * token and logout go straight through with no callback.
 */
package uk.co.norbenex.me_at.auth.google

import org.liquidplayer.webkit.javascriptcore.JSContext
import org.liquidplayer.webkit.javascriptcore.JSObject
import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.app.Constants
import uk.co.norbenex.me_at.auth.AuthManager
import uk.co.norbenex.me_at.javascript.JSCoreBridge

class GoogleAuthProxy(jsContext : JSContext) : JSObject(jsContext), GoogleAuthJsExport {

    /**
     * Answers through options.callback with an object holding "status" plus "error" or "token".
     */
    override fun logInWithOptions(options: JSValue) {

        GoogleAuthManager.log("Calling GoogleAuthProxy.logInWithOptions...")

        val activity = App.instance.topActivity

        val optionsObject = options.toObject()

        // The callback is read up front, so every outcome branch below calls the same function.
        val callbackObject = optionsObject.property(AuthManager.LOGIN_OPTIONS_CALLBACK).toObject()

        // The object is made in the options' context so the receiving script can read it. One
        // object serves whichever outcome arrives.
        val statusObject = JSObject(optionsObject.context)

        // Sign-in needs an activity to host it; without one the error goes straight to the callback.
        if(activity == null) {

            statusObject.property(AuthManager.LOGIN_OPTIONS_STATUS, AuthManager.LOGIN_OPTIONS_STATUS_ERROR)
            statusObject.property(AuthManager.LOGIN_OPTIONS_ERROR, "We can't start the sign-in process without a top visible activity!")

            // The callback gets a null this and the status object as its only argument. Every
            // branch below calls it in the same way.
            JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)

        } else {

            GoogleAuthManager.logInWithOptions(activity, object : GoogleAuthManager.LoginCallback {

                override fun onCancel() {

                    statusObject.property(AuthManager.LOGIN_OPTIONS_STATUS, AuthManager.LOGIN_OPTIONS_STATUS_CANCELLED)

                    JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)
                }

                override fun onError(exception: Exception) {

                    statusObject.property(AuthManager.LOGIN_OPTIONS_STATUS, AuthManager.LOGIN_OPTIONS_STATUS_ERROR)
                    // An exception without a message falls back to Constants.UNKNOWN_ERROR, so the
                    // error field always holds a string.
                    statusObject.property(AuthManager.LOGIN_OPTIONS_ERROR, exception.message?: Constants.UNKNOWN_ERROR)

                    JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)
                }

                override fun onSuccess(token: String) {

                    statusObject.property(AuthManager.LOGIN_OPTIONS_STATUS, AuthManager.LOGIN_OPTIONS_STATUS_SUCCESS)
                    statusObject.property(AuthManager.LOGIN_OPTIONS_TOKEN, token)

                    JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)
                }
            })
        }
    }

    override fun accessToken(): String? {

        // Whatever GoogleAuthManager returns, null included, reaches the script unchanged.
        return GoogleAuthManager.getAccessToken()
    }

    override fun logOut() {

        GoogleAuthManager.logout()
    }
}
