/*
 * Wraps the Play Billing client in a singleton that connects lazily and routes product, purchase,
 * history and acknowledge requests. Each callback-style request passes a callback object to the
 * private connect, which calls it at once when already connected and otherwise starts the
 * connection work in a coroutine on the app scope. The suspending connect serialises client setup
 * with a mutex and checks readiness again inside the lock. Suspending variants wrap the callback
 * versions with suspendCancellableCoroutine. Purchase results from the listener go to
 * purchaseUpdateChannel while waitingToReceivePurchaseResult is true, and to the outside-of-flow
 * listener otherwise.
 */
package uk.co.norbenex.me_at.store

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import jl.android.net.NetworkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.onClosed
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultCallback
import uk.co.norbenex.me_at.async.ResultListCallback
import uk.co.norbenex.me_at.async.ValueCallback
import uk.co.norbenex.me_at.exception.NoInternetException
import uk.co.norbenex.me_at.ext.resumeIfNotCompleted
import uk.co.norbenex.me_at.interfaces.Loggable
import uk.co.norbenex.me_at.managers.CrashlyticsManager

@Suppress("UNUSED")
object StoreManager : Loggable,
    PurchasesUpdatedListener {

    /* Private variables */

    private val dropConnectionInDebugMode = false

    /**
     * Lets only one coroutine at a time build a client; the readiness check inside the lock lets a
     * waiter reuse a client that the previous holder connected.
     */
    private val connectionMutex = Mutex()

    override val logEnabled = true

    override val logTag = "\uD83D\uDED2 StoreManager: "

    /* Internal variables */

    internal var waitingToReceivePurchaseResult = false

    /**
     * With unlimited capacity, trySend from onPurchasesUpdated never fails for lack of space, only
     * because the channel is closed.
     */
    internal var purchaseUpdateChannel: Channel<PurchaseUpdateData> = Channel(Channel.UNLIMITED)

    /**
     * Null until the first setup builds it, and reset to null by endConnection after a ready
     * client is ended.
     */
    internal var billingClient: BillingClient? = null

    /**
     * Keyed by product id; a list query is answered from here only when every requested id is
     * present.
     */
    internal val productDetailsCache = mutableMapOf<String, ProductDetails>()

    /* Public variables */

    var purchasesOutsideOfPurchaseFlowUpdatedListener: PurchasesOutsideOfPurchaseFlowUpdatedListener? = null

    /* Implementation */

    fun connect(context: Context, coroutineScope: CoroutineScope, callback: ValueCallback<Boolean>?) {
        // The connection work is launched in the caller's scope rather than the app scope.
        coroutineScope.launch {
            connectWithValueCallback(context, callback)
        }
    }

    private fun connect(context: Context, callback: ((Boolean) -> Unit)?) {
        // Fast path: the callback runs synchronously on the calling thread and nothing is
        // launched.
        if (isConnected()) {
            callback?.invoke(true)
            return
        }
        log("connect before launch")
        // Unconfined starts the coroutine on the current thread, where it runs until its first
        // suspension.
        App.instance.launch(Dispatchers.Unconfined) {
            connectWithFunctionCallback(context, callback)
        }
    }

    /**
     * When dropConnectionInDebugMode is set, every connection attempt reports false.
     */
    internal suspend fun connect(context: Context): Boolean {
        if (dropConnectionInDebugMode) {
            return false
        }

        // Lock-free fast path; it is repeated inside the lock because another coroutine may have
        // connected while this one waited.
        if (isConnected()) {
            return true
        }

        return connectionMutex.withLock {
            // Double check
            if (isConnected()) {
                true
            } else {
                // Resumes with false if no client was built and true if it is already ready;
                // otherwise resuming is left to the BillingSetupListener wrapping this
                // continuation.
                suspendCancellableCoroutine {
                    // Each setup replaces any earlier client in billingClient. This object is
                    // registered as the purchases listener, so onPurchasesUpdated receives the
                    // purchase results.
                    billingClient = BillingClient.newBuilder(context)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build()

                    if (billingClient == null) {
                        it.resumeIfNotCompleted(false)
                    } else if (billingClient?.isReady == true) {
                        it.resumeIfNotCompleted(true)
                    } else {
                        billingClient?.startConnection(BillingSetupListener(it))
                    }
                }
            }
        }
    }

    internal fun endConnection() {
        // Only a ready client is ended; a client that exists but is not ready stays in
        // billingClient.
        if (billingClient == null || billingClient?.isReady == false) {
            return
        }
        billingClient?.endConnection()
        billingClient = null
    }

    fun isConnected(): Boolean {
        return billingClient != null && billingClient?.isReady == true
    }

    /**
     * Without a connection this returns false and does not query the client.
     */
    fun canMakePayment(): Boolean {
        return if (isConnected()) {
            isSubscriptionFeatureSupported()
        } else {
            false
        }
    }

    fun isSubscriptionFeatureSupported(): Boolean {
        val billingResult = billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        // Any response code other than FEATURE_NOT_SUPPORTED counts as supported, so an error code
        // such as SERVICE_DISCONNECTED gives true; a null client gives false.
        return (billingResult != null && billingResult.responseCode != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
    }

    fun canMakePayment(context: Context, callback: (Boolean) -> Unit) {
        // Goes through the callback-based connect overload, which connects first when needed.
        connect(context, callback = CanMakePaymentCallback(callback))
    }

    /**
     * Implementation of the 'PurchasesUpdatedListener' interface.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        log("onPurchasesUpdated called with result ${billingResult.responseCode}, message: ${billingResult.debugMessage}")
        try {
            // When no purchase flow is waiting, the public listener gets the purchases, with null
            // replaced by an empty list; the billing result is not forwarded.
            if (!waitingToReceivePurchaseResult) {
                dispatchOnPurchaseUpdatedOutsideOfPurchaseFlow(purchases)
                return
            }

            // On a closed channel, onClosed rethrows the close cause, or a new
            // ClosedSendChannelException, so the catch below logs the lost result.
            purchaseUpdateChannel.trySend(PurchaseUpdateData(billingResult, purchases)).onClosed {
                throw it ?: ClosedSendChannelException("Channel was closed normally")
            }

        } catch (e: Exception) {
            logException(e)
        }
    }

    private fun dispatchOnPurchaseUpdatedOutsideOfPurchaseFlow(purchases: List<Purchase>?) {
        purchasesOutsideOfPurchaseFlowUpdatedListener?.onPurchasesUpdatedOutsideOfPurchaseFlow(purchases.orEmpty())
    }

    suspend fun queryProductDetails(context: Context, sku: String, isSubscription: Boolean): ProductDetails {
        // Bridges the callback query into a suspension through ProductDetailsContinuationCallback.
        return suspendCancellableCoroutine {
            queryProductDetails(context, sku, isSubscription, ProductDetailsContinuationCallback(it))
        }
    }

    fun queryProductDetails(context: Context, productId: String, forSubscriptions: Boolean, callback: ResultCallback<ProductDetails>) {
        // The single id is wrapped in a list, and ProductDetailsListCallback also receives the id.
        queryProductDetails(
            context = context,
            products = listOf(productId),
            forSubscriptions = forSubscriptions,
            callback = ProductDetailsListCallback(callback, productId)
        )
    }

    fun getProductDetailsFromCache(sku: String): ProductDetails? {
        // Same result as productDetailsCache[sku], since a missing key gives null.
        return if (productDetailsCache.containsKey(sku)) {
            productDetailsCache[sku]
        } else {
            null
        }
    }

    fun queryProductDetails(context: Context, products: List<String>, forSubscriptions: Boolean, callback: ResultListCallback<ProductDetails>) {
        // An empty products list passes containsAll, so the callback gets an empty success without
        // connecting. Results follow the order of products: for ["a","b"] with both cached, the
        // details for a come first, then those for b.
        if (productDetailsCache.keys.containsAll(products)) {
            val cachedProductDetails = products.map {
                // The non-null assertion relies on the containsAll check above.
                productDetailsCache[it]!!
            }
            callback.onSuccess(Result.Success(cachedProductDetails))
            return
        }

        log("queryProductDetails is called..., calling connect")
        // A partial cache hit still queries every requested id after connecting.
        connect(
            context,
            ProductDetailsQuery(
                callback,
                products,
                forSubscriptions
            )
        )
    }

    /**
     * Purchase entry point for in-app products & subscriptions
     *
     * @param activity
     * @param productId ID of product user wants to buy
     * @param isSubscription flag that defines type of product
     */
    fun purchase(activity: Activity, productId: String, isSubscription: Boolean, callback: ResultCallback<Pair<ProductDetails, Purchase>>) {
        // Checked before any billing work; with no network the callback gets NoInternetException
        // and connect is never called.
        val connectedToTheInternet = NetworkHelper.isConnected(activity)
        CrashlyticsManager.logMessage("purchase is called for product: $productId, connectedToTheInternet: $connectedToTheInternet")

        if (!connectedToTheInternet) {
            logError("can't purchaser, there's no internet connection!")
            callback.onError(Result.Error(NoInternetException()))
            return
        }

        log("purchase before connect")
        // PurchaseConnectionLambda receives the activity along with the product id and type, and
        // is invoked with the connection outcome.
        connect(
            context = activity,
            callback = PurchaseConnectionLambda(
                callback,
                productId,
                activity,
                isSubscription
            )
        )
    }

    @Suppress("unused")
    fun getAllActiveInAppPurchases(context: Context, callback: ResultListCallback<Purchase>) {
        getAllActivePurchases(context, isSubscription = false, callback)
    }

    @Suppress("unused")
    fun getAllActiveSubscriptions(context: Context, callback: ResultListCallback<Purchase>) {
        getAllActivePurchases(context, isSubscription = true, callback)
    }

    fun getAllActivePurchases(context: Context, isSubscription: Boolean, callback: ResultListCallback<Purchase>) {
        // isSubscription is passed to ActivePurchasesConnectionCallback, which gets the connection
        // outcome.
        connect(context, callback = ActivePurchasesConnectionCallback(callback, isSubscription))
    }

    suspend fun getAllActiveSubscriptionsAndInAppPurchases(context: Context): List<Purchase> {
        return getAllActiveSubscriptions(context)
    }

    @Suppress("unused")
    suspend fun getAllActiveInAppPurchases(context: Context): List<Purchase> {
        return suspendCancellableCoroutine {
            getAllActiveInAppPurchases(context, callback = ActiveInAppPurchasesCallback(it))
        }
    }

    private suspend fun getAllActiveSubscriptions(context: Context): List<Purchase> {
        return suspendCancellableCoroutine {
            getAllActiveSubscriptions(context, callback = ActiveSubscriptionsCallback(it))
        }
    }

    private fun getAllPurchasesHistory(context: Context, isSubscription: Boolean, callback: ResultListCallback<PurchaseHistoryRecord>) {
        // Same pattern: the history query callback runs with the connection outcome.
        connect(context, callback = PurchasesHistoryConnectionCallback(callback, isSubscription))
    }

    internal suspend fun getAllPurchasesHistory(context: Context, isSubscription: Boolean): List<PurchaseHistoryRecord> {
        return suspendCancellableCoroutine {
            getAllPurchasesHistory(context, isSubscription, PurchasesHistoryCallback(it, isSubscription))
        }
    }

    /**
     * Get all purchases history - all bought inapps & subscriptions (using callback)
     *
     * @param context
     * @param callback
     */
    fun getAllPurchasesHistory(context: Context, callback: ResultListCallback<PurchaseHistoryRecord>?) {
        // Runs on App.instance's scope with its default context; the callback may be null.
        App.instance.launch {
            purchasesHistoryCoroutine(context, callback)
        }
    }

    @Suppress("unused")
    suspend fun getAllPurchasesHistory(context: Context): List<PurchaseHistoryRecord> {
        return coroutineScope {
            // coroutineScope ties the work in PurchaseHistoryLambda to this caller, so cancelling
            // the caller cancels it.
            PurchaseHistoryLambda(context).invoke(this)
        }
    }

    fun acknowledgePurchaseAsync(context: Context, purchase: Purchase) {
        log("Calling acknowledgePurchaseAsync...")
        // Only PURCHASED purchases that are not yet acknowledged reach the token-based overload;
        // pending or already acknowledged ones just log and return.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            log("Can't acknowledge purchase with a state not equal to PURCHASED")
            return
        }

        if (purchase.isAcknowledged) {
            log("Purchase had already acknowledged, there's no need to acknowledge it.")
            return
        }

        acknowledgePurchaseAsync(context, purchase.purchaseToken)
    }

    private fun acknowledgePurchaseAsync(context: Context, purchaseToken: String) {
        // Acknowledging needs only the token, which is handed to the connection callback.
        connect(context, callback = AcknowledgePurchaseConnectionCallback(purchaseToken))
    }
}
