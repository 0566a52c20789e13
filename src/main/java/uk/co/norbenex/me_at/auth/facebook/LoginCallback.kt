/*
 * Outcome of a Facebook login: a cancel, a failure with its exception, or a token.
 */
package uk.co.norbenex.me_at.auth.facebook

interface LoginCallback {

    fun onCancel()
    fun onError(exception: Exception)
    fun onSuccess(token: String)
}
