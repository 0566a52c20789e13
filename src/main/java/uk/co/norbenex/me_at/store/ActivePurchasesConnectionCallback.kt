/*
 * Queries the user's owned purchases after a billing connection attempt and passes the result to a
 * list callback. A failed connection becomes an error, and no query runs. Otherwise the product
 * type is chosen from isSubscription and the query runs asynchronously on StoreManager's client.
 * The connection is ended before the callback receives either the purchase list or the debug
 * message as an error.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams

import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultListCallback

internal class ActivePurchasesConnectionCallback(
    private val callback: ResultListCallback<Purchase>,
    private val isSubscription: Boolean
) : (Boolean) -> Unit {

    override fun invoke(isConnected: Boolean) {
        if (!isConnected) {
            callback.onError(Result.Error(Exception("Can't connect to the billing lib.")))
            return
        }

        // For example, isSubscription = true queries SUBS purchases and false queries INAPP
        // purchases.
        val productType = if (isSubscription) {
            BillingClient.ProductType.SUBS
        } else {
            BillingClient.ProductType.INAPP
        }

        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build()

        // If StoreManager holds no client, neither onSuccess nor onError is ever called.
        StoreManager.billingClient?.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchaseList ->
            StoreManager.endConnection()
            // Only an OK response code counts as success. Every other code is reported as an error
            // carrying the billing debug message.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                callback.onSuccess(Result.Success(purchaseList))
            } else {
                callback.onError(Result.Error(Exception(billingResult.debugMessage)))
            }
        }
    }
}
