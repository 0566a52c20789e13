/*
 * Wraps a Play Billing Purchase as a JavaScript object that exposes its purchase token under
 * "purchaseToken". The companion rebuilds a Transaction from a JS object by reading that token
 * back and matching it against the active subscriptions and in-app purchases that StoreManager
 * returns.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.Purchase
import org.liquidplayer.webkit.javascriptcore.JSContext
import org.liquidplayer.webkit.javascriptcore.JSObject
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.javascript.JSCoreBridge
import uk.co.norbenex.me_at.managers.LogManager

class Transaction
              (val jsContext: JSContext,
               val purchase: Purchase): JSObject(jsContext) {

    init {
        // Set at construction, so script code sees the token as soon as the object exists.
        property(PURCHASE_TOKEN, purchase.purchaseToken)
    }

    companion object {
        const val PURCHASE_TOKEN = "purchaseToken"

        /**
         * Returns null when the token property is absent, when no active purchase has that token,
         * or when any exception is thrown, which is logged first.
         */
        suspend fun createTransactionFromJSObject(jsObject: JSObject): Transaction?{
            try {
                val purchaseToken = JSCoreBridge.getInstance().getStringOrNull(jsObject, PURCHASE_TOKEN) ?: return null
                val activeSubscriptionsAndInAppPurchases=
                    StoreManager.getAllActiveSubscriptionsAndInAppPurchases(App.instance.applicationContext)
                val purchase =
                    activeSubscriptionsAndInAppPurchases.firstOrNull { purchase ->
                        purchase.purchaseToken == purchaseToken
                    }
                purchase ?: return null

                // The new object is bound to the incoming object's context, not to any earlier
                // one.
                return Transaction(jsObject.context, purchase)
            } catch (ex: Exception) {
                LogManager.logException(ex)
                return null
            }
        }
    }

}
