/*
 * Turns the billing client's connection events into one Boolean for a suspended connect call. A
 * setup that finishes with OK resumes with true. A setup with any other code, or a disconnect,
 * resumes with false. Each outcome is logged first.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

import kotlinx.coroutines.CancellableContinuation

import uk.co.norbenex.me_at.ext.resumeIfNotCompleted

internal class BillingSetupListener(
    private val continuation: CancellableContinuation<Boolean>
) : BillingClientStateListener {

    override fun onBillingServiceDisconnected() {
        StoreManager.log("onBillingServiceDisconnected")
        // A disconnect can follow a setup that has already resumed, so resuming goes through
        // resumeIfNotCompleted rather than a plain resume.
        continuation.resumeIfNotCompleted(false)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any response code other than OK counts as a failed connection.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            StoreManager.log("Connected successfully to the billing lib")
            continuation.resumeIfNotCompleted(true)
        } else {
            StoreManager.logError(billingResult.debugMessage)
            continuation.resumeIfNotCompleted(false)
        }
    }
}
