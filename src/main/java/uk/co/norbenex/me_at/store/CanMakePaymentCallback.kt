package uk.co.norbenex.me_at.store

/**
 * Reports whether payments can be made: false when the billing connection failed,
 * otherwise whether the subscription feature is supported.
 */
internal class CanMakePaymentCallback(
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(isConnected: Boolean) {
        if (!isConnected) {
            callback.invoke(false)
            return
        }

        // This is only queried once the connection succeeded.
        val isSubscriptionsFeatureSupported = StoreManager.isSubscriptionFeatureSupported()
        callback.invoke(isSubscriptionsFeatureSupported)
    }
}
