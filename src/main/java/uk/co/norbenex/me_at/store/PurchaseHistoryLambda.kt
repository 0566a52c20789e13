package uk.co.norbenex.me_at.store

import android.content.Context

import com.android.billingclient.api.PurchaseHistoryRecord

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending function taking a CoroutineScope, so it can be passed to builders such as async
 * or withContext; the scope is unused.
 */
internal class PurchaseHistoryLambda(private val context: Context) : suspend (CoroutineScope) -> List<PurchaseHistoryRecord> {

    override suspend fun invoke(scope: CoroutineScope): List<PurchaseHistoryRecord> =
        StoreManager.getAllPurchasesHistory(context, true)
}
