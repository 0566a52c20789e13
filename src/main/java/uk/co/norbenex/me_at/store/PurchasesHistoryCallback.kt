/*
 * Resumes a suspended coroutine with purchase history records from a list-result callback. A
 * success resumes with the records. An error is logged along with whether subscriptions or in-app
 * products were queried, and the exception is then thrown in the awaiting coroutine.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.PurchaseHistoryRecord

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultListCallback
import uk.co.norbenex.me_at.ext.resumeIfNotCompleted

internal class PurchasesHistoryCallback(
    private val continuation: CancellableContinuation<List<PurchaseHistoryRecord>>,
    private val isSubscription: Boolean
) : ResultListCallback<PurchaseHistoryRecord> {

    override fun onSuccess(success: Result.Success<List<PurchaseHistoryRecord>>) {
        val history: List<PurchaseHistoryRecord> = success.data
        // Resumes through resumeIfNotCompleted rather than a direct resume.
        continuation.resumeIfNotCompleted(history)
    }

    override fun onError(error: Result.Error) {
        StoreManager.logException(
            error.exception,
            "Error when getting all purchases history, isSubscription = $isSubscription"
        )
        // The stored isSubscription flag serves only the log message above. This line rethrows the
        // exception at the caller's suspension point.
        continuation.resumeWithException(error.exception)
    }
}
