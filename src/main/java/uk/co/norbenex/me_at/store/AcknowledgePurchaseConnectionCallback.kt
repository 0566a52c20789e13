/*
 * Acknowledges a purchase once a billing connection attempt reports its result. If there is no
 * connection, it logs an error and stops. Otherwise it sends the stored purchase token to
 * StoreManager's billing client and logs the response code and the debug message.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.AcknowledgePurchaseParams

internal class AcknowledgePurchaseConnectionCallback(
    private val purchaseToken: String
) : (Boolean) -> Unit {

    override fun invoke(isConnected: Boolean) {
        if (!isConnected) {
            StoreManager.logError("Can't connect to the billing lib.")
            return
        }

        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        // If StoreManager holds no client, the request is skipped and nothing is logged.
        StoreManager.billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            StoreManager.log(
                "Acknowledge purchase of token $purchaseToken with result: " +
                        "${billingResult.responseCode}, and debug message: ${billingResult.debugMessage}"
            )
        }
    }
}
