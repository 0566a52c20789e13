/*
 * Bridges a ResultCallback into a suspended coroutine: a success resumes the continuation with the
 * product details, and an error resumes it by throwing the error's exception.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.ProductDetails

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultCallback
import uk.co.norbenex.me_at.ext.resumeIfNotCompleted

class ProductDetailsContinuationCallback(
  private val continuation: CancellableContinuation<ProductDetails>
) : ResultCallback<ProductDetails> {

  override fun onSuccess(success: Result.Success<ProductDetails>) {
    // Successes go through resumeIfNotCompleted, while errors below call resumeWithException
    // directly.
    continuation.resumeIfNotCompleted(success.data)
  }

  override fun onError(error: Result.Error) {
    continuation.resumeWithException(error.exception)
  }
}
