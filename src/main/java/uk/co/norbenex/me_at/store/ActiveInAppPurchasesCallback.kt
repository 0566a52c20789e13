/*
 * Connects a list-result callback to a suspended coroutine. On success, the continuation resumes
 * with the in-app purchase list. On error, the exception is logged through StoreManager and then
 * thrown into the waiting coroutine.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.Purchase

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultListCallback
import uk.co.norbenex.me_at.ext.resumeIfNotCompleted

internal class ActiveInAppPurchasesCallback(
    private val continuation: CancellableContinuation<List<Purchase>>
) : ResultListCallback<Purchase> {

    override fun onSuccess(success: Result.Success<List<Purchase>>) {
        val activePurchases: List<Purchase> = success.data
        // Resumes through the resumeIfNotCompleted helper, not a direct resume.
        continuation.resumeIfNotCompleted(activePurchases)
    }

    override fun onError(error: Result.Error) {
        StoreManager.logException(
            error.exception,
            "Error when getting all getAllActiveSubscriptions"
        )
        // The awaiting coroutine sees this exception thrown at its suspension point, so that
        // caller must handle it.
        continuation.resumeWithException(error.exception)
    }
}
