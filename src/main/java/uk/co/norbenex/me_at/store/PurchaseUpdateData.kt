/*
 * Pairs one BillingResult with a purchase list, which may be null.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchaseUpdateData (
    val billingResult: BillingResult,
    val purchases: List<Purchase>?
)
