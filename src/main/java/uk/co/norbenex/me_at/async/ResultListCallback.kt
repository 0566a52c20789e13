/*
 * Like ResultCallback, but a success carries a List of values.
 */
package uk.co.norbenex.me_at.async

interface ResultListCallback<T> {

    fun onSuccess(success : Result.Success<List<T>>)
    fun onError(error : Result.Error)
}
