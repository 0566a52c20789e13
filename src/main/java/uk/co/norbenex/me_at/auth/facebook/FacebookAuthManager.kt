/*
 * Wraps Facebook SDK login. A login call creates a fresh CallbackManager, registers a callback on
 * the shared LoginManager, and then starts a read-permission login from the given activity. The
 * SDK delivers the result through callbackManager. Whichever outcome fires first unregisters the
 * callback, then forwards a token, an exception or a cancel to the caller's LoginCallback.
 */
package uk.co.norbenex.me_at.auth.facebook

import android.app.Activity
import android.app.Application

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import uk.co.norbenex.me_at.interfaces.Loggable

object FacebookAuthManager : Loggable {

    override val logEnabled = true
    override val logTag = "🔑 FacebookAuthManager: "

    /**
     * A var because each login replaces it; a reference taken before a login will not reach the
     * callback registered by that login.
     */
    var callbackManager : CallbackManager = CallbackManager.Factory.create()

    fun initialize(application: Application) {

        // Turns on Facebook app-event tracking for the given application.
        AppEventsLogger.activateApp(application)
    }

    fun getAccessToken() : String? {

        // Only an unexpired token is returned.
        return AccessToken.getCurrentAccessToken()?.takeIf { !it.isExpired }?.token
    }

    fun logInWithOptions(
        activity: Activity,
        permissions: List<FacebookPermissions>,
        callback: LoginCallback
    ) {
        log("Calling FacebookAuthManager.logInWithOptions...")

        // A new manager for each login, so the callback registered below is the only one attached
        // to it.
        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {

                    override fun onCancel() {

                        log("Login with Facebook cancelled!")

                        // Every branch unregisters before notifying the caller, so each
                        // registration handles exactly one result and the next login must register
                        // again.
                        LoginManager.getInstance().unregisterCallback(callbackManager)

                        callback.onCancel()
                    }

                    override fun onError(exception: FacebookException) {

                        log("An error occurred when logging in with Facebook!")

                        LoginManager.getInstance().unregisterCallback(callbackManager)

                        callback.onError(exception)
                    }

                    override fun onSuccess(result: LoginResult) {

                        LoginManager.getInstance().unregisterCallback(callbackManager)

                        log("Login with Facebook succeeded!")

                        // Only the token string is passed on; the rest of LoginResult is dropped.
                        callback.onSuccess(result.accessToken.token)
                    }
                }
        )

        // Permissions are sent by their common names; for example, [EMAIL, LIKES] becomes
        // ["email", "user_likes"].
        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                permissions.map { it.getCommonName() }
        )
    }

    /**
     * Clears the SDK's logged-in state; no callback is involved.
     */
    fun logout() {

        LoginManager.getInstance().logOut()
    }
}
