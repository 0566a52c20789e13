/*
 * A single-method callback that receives a non-null list of Purchase objects.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.Purchase

interface PurchasesOutsideOfPurchaseFlowUpdatedListener {
    fun onPurchasesUpdatedOutsideOfPurchaseFlow(purchases: List<Purchase>)
}
