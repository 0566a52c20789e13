/*
 * Runs StoreManager.getAllPurchasesHistory while suspended and reports the list through an
 * optional list callback. Any thrown exception is turned into an error result.
 */
package uk.co.norbenex.me_at.store

import android.content.Context

import com.android.billingclient.api.PurchaseHistoryRecord

import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultListCallback

internal suspend fun purchasesHistoryCoroutine(context: Context, callback: ResultListCallback<PurchaseHistoryRecord>?) {
    try {
        val history = StoreManager.getAllPurchasesHistory(context)
        callback?.onSuccess(Result.Success(history))
    } catch (exception: Exception) {
        // Catching Exception also catches coroutine cancellation, which is then reported as an
        // error instead of being propagated.
        callback?.onError(Result.Error(exception))
    }
}
