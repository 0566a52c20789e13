/*
 * Runs Google Sign-In from an Activity and reports the outcome through one stored LoginCallback.
 * logInWithOptions asks for an ID token and the email, keeps the client and launches the sign-in
 * Intent under RC_GOOGLE_SIGN_IN. The caller must then pass the returned task to
 * handleSignInResult, which calls onSuccess, onCancel or onError. The client and callback are
 * shared state: logout needs an earlier logInWithOptions, and clearGoogleSignInClient drops both.
 */
package uk.co.norbenex.me_at.auth.google

import android.app.Activity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import uk.co.norbenex.me_at.R
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.app.getString
import uk.co.norbenex.me_at.interfaces.Loggable
import uk.co.norbenex.me_at.managers.LogManager

object GoogleAuthManager : Loggable {
    var googleSignInClient: GoogleSignInClient? = null
    /**
     * Request code given to startActivityForResult; the result must be matched against it before
     * calling handleSignInResult.
     */
    const val RC_GOOGLE_SIGN_IN: Int = 9002

    fun clearGoogleSignInClient() {
        this.googleSignInClient = null
        this.loginCallback = null
    }

    interface LoginCallback {
        fun onSuccess(token: String)
        fun onError(exception: Exception)
        fun onCancel()
    }

    private var loginCallback: LoginCallback? = null

    /**
     * Reads the last signed-in account rather than the stored client; null when no account exists
     * or it carries no ID token.
     */
    fun getAccessToken(): String? {
        val account = GoogleSignIn.getLastSignedInAccount(App.instance.applicationContext)

        return account?.idToken
    }

    fun logInWithOptions(activity: Activity, callback: LoginCallback) {
        loginCallback = callback
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_auth_server_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(activity, gso)
        val signInIntent = googleSignInClient!!.signInIntent

        LogManager.log("Activity navigation > Starting Google SignIn Intent inside GoogleAuthManager.logInWithOptions")

        activity.startActivityForResult(signInIntent, GoogleAuthManager.RC_GOOGLE_SIGN_IN)
    }

    fun logout() {
        if (googleSignInClient == null) {
            logError("Can't logout from Google because googleSignInClient is null!")
            return
        }
        googleSignInClient?.signOut()?.addOnCompleteListener {
            log("Logout from Google completed successfully.")
        }
    }

    /**
     * Without a callback stored by logInWithOptions, the result is only logged and dropped.
     */
    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        if (loginCallback == null) {
            logError("loginCallback is null when signing in with Google, so we can't dispatch login callback!")
            return
        }
        try {
            // getResult throws ApiException when sign-in failed or was cancelled.
            val account = completedTask.getResult(ApiException::class.java)

            if (account.idToken != null) {
                loginCallback?.onSuccess(account.idToken!!)
            } else {
                loginCallback?.onError(Exception("AuthToken is null!"))
            }
        } catch (e: ApiException) {
            // Cancellation is told apart only by its status code; every other ApiException goes to
            // onError.
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                loginCallback?.onCancel()
            } else {
                loginCallback?.onError(e)
            }
        }
    }

    override val logTag: String = "🔑 GoogleAuthManager: "
    override val logEnabled: Boolean = true
}
