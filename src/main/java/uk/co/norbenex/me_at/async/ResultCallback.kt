/*
 * Callback that receives either a Success wrapping one value or an Error.
 */
package uk.co.norbenex.me_at.async

interface ResultCallback<T> {

    fun onSuccess(success : Result.Success<T>)
    fun onError(error : Result.Error)
}
