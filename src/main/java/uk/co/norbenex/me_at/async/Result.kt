/*
 * Sealed outcome type where Success carries data and Error carries an exception; Error extends
 * Result<Nothing>, so covariance lets it stand in for any Result.
 */
package uk.co.norbenex.me_at.async

sealed class Result<out R> {

    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
