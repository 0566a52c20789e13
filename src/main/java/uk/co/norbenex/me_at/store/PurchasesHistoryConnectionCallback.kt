/*
 * Fetches purchase history after a billing connection attempt and passes it to a list callback. A
 * failed connection is reported as an error, and no query runs. Otherwise isSubscription picks the
 * product type, and StoreManager's client runs the history query asynchronously. The connection is
 * ended before the callback receives either a non-null list or an error built from the billing
 * debug message.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryPurchaseHistoryParams

import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultListCallback

internal class PurchasesHistoryConnectionCallback(
    private val callback: ResultListCallback<PurchaseHistoryRecord>,
    private val isSubscription: Boolean
) : (Boolean) -> Unit {

    override fun invoke(isConnected: Boolean) {
        if (!isConnected) {
            callback.onError(Result.Error(Exception("Can't connect to the billing lib.")))
            return
        }

        // For example, isSubscription = false queries INAPP history and true queries SUBS history.
        val productType = if (isSubscription) {
            BillingClient.ProductType.SUBS
        } else {
            BillingClient.ProductType.INAPP
        }

        val queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(productType)
            .build()

        // If StoreManager holds no client, no query runs and the callback is never invoked.
        StoreManager.billingClient?.queryPurchaseHistoryAsync(queryPurchaseHistoryParams) { billingResult, purchaseHistoryRecordList ->
            StoreManager.endConnection()
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // A null or empty history becomes an empty list, so onSuccess never receives null.
                if (purchaseHistoryRecordList.isNullOrEmpty()) {
                    callback.onSuccess(Result.Success(emptyList()))
                } else {
                    callback.onSuccess(Result.Success(purchaseHistoryRecordList))
                }
            } else {
                // Any response code other than OK is reported as an error whose message is the
                // billing debug message.
                callback.onError(Result.Error(Exception(billingResult.debugMessage)))
            }
        }
    }
}
