/*
 * JavaScript object that bridges Facebook login to FacebookAuthManager. A login call reads
 * permission names and a callback function from the options object and converts the names to
 * FacebookPermissions. It then reports the outcome to the callback as a status object that holds a
 * status plus either a token or an error. If no top activity exists, it reports an error at once
 * and never starts the SDK login. Token lookup and logout pass straight through to the manager.
 */
package uk.co.norbenex.me_at.auth.facebook

import org.liquidplayer.webkit.javascriptcore.JSContext
import org.liquidplayer.webkit.javascriptcore.JSObject
import org.liquidplayer.webkit.javascriptcore.JSValue

import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.app.Constants
import uk.co.norbenex.me_at.javascript.JSCoreBridge

class FacebookAuthProxy(jsContext : JSContext) : JSObject(jsContext), FacebookAuthJsExport {

    override fun logInWithOptions(options: JSValue) {

        FacebookAuthManager.log("Calling FacebookAuthProxy.logInWithOptions...")

        val activity = App.instance.topActivity

        val optionsObject = options.toObject()

        val permissionsJSArray = optionsObject.property("permissions").toJSArray()
        val permissions = arrayListOf<FacebookPermissions>()

        // Unknown names are skipped without error, so ["email", "friends"] yields only EMAIL; an
        // empty result still starts a login.
        for(permission in permissionsJSArray) {

            FacebookPermissions.getByCommonName(permission.toString())?.let {

                permissions.add(it)
            }
        }

        val callbackObject = optionsObject.property("callback").toObject()

        // One status object per call, filled in by whichever single outcome fires and then passed
        // to the callback.
        val statusObject = JSObject(optionsObject.context)

        if(activity == null) {

            statusObject.property("status", "error")
            statusObject.property("error", "We can's start the logging process without a top visible activity!")

            JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)

        } else {

            FacebookAuthManager.logInWithOptions(activity, permissions, object : LoginCallback {

                override fun onCancel() {

                    statusObject.property("status", "cancelled")

                    JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)
                }

                override fun onError(exception: Exception) {

                    statusObject.property("status", "error")
                    // Falls back to the shared unknown-error text when the exception has no
                    // message.
                    statusObject.property("error", exception.message?: Constants.UNKNOWN_ERROR)

                    JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)
                }

                override fun onSuccess(token: String) {

                    statusObject.property("status", "success")
                    statusObject.property("token", token)

                    JSCoreBridge.getInstance().call(callbackObject.toFunction(), null, statusObject)
                }

            })
        }
    }

    override fun accessToken(): String? {

        return FacebookAuthManager.getAccessToken()
    }

    override fun logOut() {

        FacebookAuthManager.logout()
    }
}
