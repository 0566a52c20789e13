/*
 * Connects the billing layer to a JavaScript context. Each exported method is called from the JS
 * side, works through StoreManager, and answers either through a JS callback or by posting a
 * "PurchaseNotification" through JSSurveyHost. Purchases reach JS by three routes:
 * purchaseProduct's result callback, the StoreManager listener set in init, and the delayed scan
 * in continueDeferredStorePayments. All three end in sendNotificationToJS, which fills in any
 * missing transaction or product details before notifying. finishTransaction later acknowledges
 * the purchase behind a transaction that JS hands back. The price helpers read the first pricing
 * phase of the non-trial subscription offer, parse its formatted price, and fall back to micros.
 */
package uk.co.norbenex.me_at.store

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.liquidplayer.webkit.javascriptcore.JSArray
import org.liquidplayer.webkit.javascriptcore.JSContext
import org.liquidplayer.webkit.javascriptcore.JSObject
import org.liquidplayer.webkit.javascriptcore.JSValue
import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.app.AppExecutors
import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultCallback
import uk.co.norbenex.me_at.async.ResultListCallback
import uk.co.norbenex.me_at.interfaces.Loggable
import uk.co.norbenex.me_at.javascript.JSCoreBridge
import uk.co.norbenex.me_at.javascript.JSSurveyHost
import uk.co.norbenex.me_at.utils.MiscUtils
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A JSObject bound to the given context, so scripts running there can call its exported methods.
 * Constructing it assigns StoreManager's out-of-flow purchase listener, which overwrites any
 * listener set earlier, so only the most recently built instance receives those purchases.
 */
class StoreManagerProxy(jsContext: JSContext): JSObject(jsContext), StoreManagerJsExport, Loggable {

    /**
     * Every Transaction attached to a notification is appended here. The shown code only ever adds
     * to this list, so those objects stay referenced for the lifetime of this instance.
     */
    private val generatedTransactions = mutableListOf<Transaction>()

    init {
        // Purchases updated outside of the purchase flow are completed here as well.
        StoreManager.purchasesOutsideOfPurchaseFlowUpdatedListener = object: PurchasesOutsideOfPurchaseFlowUpdatedListener {
            // StoreManager calls this with purchases that did not come through purchaseProduct.
            // Only purchases that are purchased and not yet acknowledged lead to a PURCHASED
            // notification.
            override fun onPurchasesUpdatedOutsideOfPurchaseFlow(purchasesUpdatedOutsideOfPurchaseFlow: List<Purchase>) {
                log("Calling completePurchaseFlowOfPurchases for purchasesUpdatedOutsideOfPurchaseFlow ...")
                completePurchaseFlowOfPurchases(purchasesUpdatedOutsideOfPurchaseFlow)
            }
        }
    }

    override val logEnabled: Boolean = true
    override val logTag: String = "🛒 StoreManager: "

    /**
     * Picks the first subscription offer whose offerId does not contain "trial", and then that
     * offer's first pricing phase. An offer with a null offerId counts as a base offer. For
     * example, with offers ["monthly-trial", null id], the second one is picked. One-time products
     * have null subscriptionOfferDetails, so this returns null for them, and the price helpers
     * below then give 0, JS null or a null callback.
     */
    fun productBaseOffer(details: ProductDetails): ProductDetails.PricingPhase? {
        return if (details.subscriptionOfferDetails != null) {
            details.subscriptionOfferDetails?.firstOrNull { ! (it.offerId?.contains("trial") == true) }
                ?.pricingPhases?.pricingPhaseList?.firstOrNull()
        } else null
    }

    /**
     * Mirror of productBaseOffer that takes the first offer whose offerId contains "trial". Offers
     * with a null offerId never match here.
     */
    private fun productTrialOffer(details: ProductDetails): ProductDetails.PricingPhase? {
        return if (details.subscriptionOfferDetails != null) {
            details.subscriptionOfferDetails?.firstOrNull { it.offerId?.contains("trial") == true}
                ?.pricingPhases?.pricingPhaseList?.firstOrNull()
        } else null
    }

    /**
     * Counts trial days only when the trial's first phase costs zero micros, using MiscUtils to
     * turn its ISO 8601 billing period into days. A paid introductory phase or a missing trial
     * offer gives 0.
     */
    private fun daysOfFreeTrial(details: ProductDetails): Long {
        return productTrialOffer(details)?.let { pricingPhase ->
            if (pricingPhase.priceAmountMicros == 0L) MiscUtils.isoTimePeriodToDays(pricingPhase.billingPeriod)
            else 0L
        } ?: 0L
    }

    /**
     * Removes the currency code from the formatted price and parses the rest. For example, "GBP
     * 4.99" becomes "4.99" and then 4.99f. A symbol such as "£4.99" makes toFloat throw, so micros
     * are used instead: 4_990_000 / 1_000_000.0 = 4.99. The result is 0f whenever there is no base
     * offer.
     */
    fun floatPriceOfProduct(details: ProductDetails): Float {
        val baseOffer = productBaseOffer(details) ?: return 0f
        return try {
            val priceFormatted = baseOffer.formattedPrice.replace(baseOffer.priceCurrencyCode, "").trim()
            priceFormatted.toFloat()
        } catch (e: Exception) {
            val priceMicro = baseOffer.priceAmountMicros
            val price = priceMicro / 1_000_000.0
            price.toFloat()
        }
    }

    /**
     * Product details already in the cache decide the answer through productType "subs". Without
     * cached details, every identifier counts as a subscription unless the bridge's JS context has
     * a property named supportOneTimePurchaseOnly. Only the presence of that property is checked,
     * never its value.
     */
    fun isSubscriptionProduct(identifier: String): Boolean {
        val productDetails = StoreManager.getProductDetailsFromCache(identifier)
        return if (productDetails != null)
            productDetails.productType == "subs"
        else !JSCoreBridge.getInstance().context.hasProperty("supportOneTimePurchaseOnly")
    }

    override fun canMakePayments(): Boolean? {
        return StoreManager.canMakePayment()
    }

    /**
     * normalizedString is the text written into the notification's "state" field.
     */
    enum class JSPurchaseState(val normalizedString: String) {
        PURCHASING("purchasing"),
        FAILED("failed"),
        DEFERRED("deferred"),
        RESTORED("restored"),
        PURCHASED("purchased");
    }

    /**
     * Launches on App.instance and returns at once. Inside the coroutine it fills in each missing
     * input: the subscription flag from isSubscriptionProduct, the transaction from the active
     * purchase with a matching token, and the product details from a StoreManager query. A failed
     * lookup is logged, and the notification is still sent with fewer fields.
     */
    fun sendNotificationToJS(
        sku: String,
        jsPurchaseState: JSPurchaseState,
        _transaction:Transaction? = null,
        _purchaseToken: String? = null,
        _skuDetails: ProductDetails? = null,
        _isSubscription: Boolean? = null,
        _error: String? = null
    ) {
        App.instance.launch {
            try {
                // A flag passed in by the caller is used as is. Otherwise the cache-or-context
                // rule of isSubscriptionProduct decides.
                val isSubscription =
                    _isSubscription ?: isSubscriptionProduct(sku)
                var transaction = _transaction
                // The lookup runs only when a token is given and no transaction was passed. If no
                // active purchase has that token, the transaction stays null and the "transaction"
                // field is left out.
                if (transaction == null && _purchaseToken != null) {
                    try {
                        val purchase =
                            StoreManager.getAllActiveSubscriptionsAndInAppPurchases(App.instance.applicationContext)
                                .firstOrNull { it.purchaseToken == _purchaseToken }
                        if (purchase != null) {
                            transaction = Transaction(JSCoreBridge.getInstance().context, purchase)
                        }
                    }
                    catch (e: Exception) { logException(e) }
                }
                var skuDetails = _skuDetails
                if (skuDetails == null) {
                    try {
                        skuDetails = StoreManager.queryProductDetails(
                            App.instance.applicationContext,
                            sku,
                            isSubscription
                        )
                    } catch (e: Exception) {
                        logException(e)
                    }

                }
                // The payload always carries "state" and "isSubscription". It carries "error",
                // "transaction", "price" and "currency" only when those values exist.
                val notificationInfo = JSObject(JSCoreBridge.getInstance().context)
                notificationInfo.property("state", jsPurchaseState.normalizedString)
                notificationInfo.property("isSubscription", isSubscription)
                if (_error != null) {
                    notificationInfo.property("error", _error)
                }
                if (transaction != null) {
                    notificationInfo.property("transaction", transaction)
                    generatedTransactions.add(transaction)
                }
                if (skuDetails != null) {
                    notificationInfo.property("price", floatPriceOfProduct(skuDetails))
                    // The currency falls back to JS null, so the key is still present whenever
                    // details were found. For a product with no base offer, "price" is 0 at the
                    // same time.
                    val priceCurrencyCode = productBaseOffer(skuDetails)?.priceCurrencyCode
                        ?: JSCoreBridge.getInstance().jsNull()
                    notificationInfo.property("currency", priceCurrencyCode)
                }
                log("Calling sendJSNotification type PURCHASE_NOTIFICATION, transaction = ${transaction}, notificationInfo: ${notificationInfo.toJSON()}")
                if (transaction != null) {
                    log("Calling sendJSNotification type PURCHASE_NOTIFICATION, transaction?.purchase?.purchaseToken.json = ${transaction?.purchase?.purchaseToken}")
                }
                // sendJSNotification is called on the main dispatcher. With Main.immediate, the
                // block runs at once without a re-dispatch when the coroutine is already on the
                // main thread.
                withContext(Dispatchers.Main.immediate) {
                    JSSurveyHost.instance.sendJSNotification(
                        null,
                        "PurchaseNotification",
                        notificationInfo
                    )
                }
            } catch (e: Exception) {
                // Any failure in the block ends here with only a log, so JS receives no
                // notification for that call.
                logException(e)
            }
        }
    }

    /**
     * quantity is only logged. Without a top activity, the method logs an error and returns, so no
     * purchase starts and JS gets no notification.
     */
    override fun purchaseProduct(identifier: String, quantity: Double?) {
        log("Calling purchaseProduct identifier = ${identifier}, quantity = ${quantity}")
        val activity: Activity = JSSurveyHost.instance.topActivity
            ?: return logError("Activity is null when trying to purchase a product!")
        // Worked out once and handed to both callbacks, so the notification does not have to
        // decide the product type again.
        val isSubs = isSubscriptionProduct(identifier)
        StoreManager.purchase(activity, identifier, isSubs, object: ResultCallback<Pair<ProductDetails, Purchase>> {
            override fun onSuccess(success: Result.Success<Pair<ProductDetails, Purchase>>) {
                val pair = success.data as Pair<ProductDetails, Purchase>
                val skuDetails = pair.first
                val purchase = pair.second
                val transaction = Transaction(JSCoreBridge.getInstance().context, purchase)
                // UNSPECIFIED_STATE maps to purchasing and PENDING maps to deferred. Any other
                // state gives null, and then no notification is sent.
                val purchaseState =
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.UNSPECIFIED_STATE -> JSPurchaseState.PURCHASING
                        Purchase.PurchaseState.PURCHASED -> JSPurchaseState.PURCHASED
                        Purchase.PurchaseState.PENDING -> JSPurchaseState.DEFERRED
                        else -> null
                    }
                log("Product purchased successfully, preparing to send js notification to the JS side to continue the flow, purchase.purchaseToken = ${purchase.purchaseToken}")
                purchaseState?.also {
                    sendNotificationToJS(
                        identifier,
                        it,
                        transaction,
                        purchase.purchaseToken,
                        skuDetails,
                        isSubs
                    )
                }
            }

            // The failure reaches JS as FAILED with the exception's message. Because no
            // transaction or token is passed, sendNotificationToJS only queries the product
            // details.
            override fun onError(error: Result.Error) {
                logException(error.exception)
                log("Failure when purchasing a product, preparing to send js notification to the JS side to continue the flow")
                sendNotificationToJS(
                    identifier,
                    JSPurchaseState.FAILED,
                    _isSubscription = isSubs,
                    _error = error.exception.message)
            }
        })
    }

    /**
     * Builds a JSON array with one entry per purchase history record, each holding identifier,
     * token and type. It then calls the callback with (null, jsonString). Any exception is logged,
     * and the callback is then never called.
     */
    override fun currentReceipt(callback: JSValue) {
        log("Calling currentReceipt from the js side!")
        App.instance.launch {

            try {
                log("Calling currentReceipt from the js side, inside launch")

                val purchaseHistoryList = StoreManager.getAllPurchasesHistory(App.instance.applicationContext)
                val jsContext = JSCoreBridge.getInstance().context
                val receiptArray = JSArray(jsContext, JSObject::class.java)

                for (purchaseHistory in purchaseHistoryList) {
                    val jsObject = JSObject(jsContext)
                    // Records without products are skipped. For records with several products,
                    // only the first one is used.
                    if (purchaseHistory.products.size == 0) continue
                    else if (purchaseHistory.products.size > 1) {
                        log("We have a purchase which contains more than one SKU, skus = ${purchaseHistory.products}, the first one will be used" +
                                "when creating a receipt.")
                    }
                    val sku = purchaseHistory.products.first()
                    jsObject.property("identifier", sku)
                    jsObject.property("token", purchaseHistory.purchaseToken)
                    // The type follows isSubscriptionProduct, so an uncached SKU is reported as
                    // "subscription" unless the context has supportOneTimePurchaseOnly.
                    jsObject.property("type", if (isSubscriptionProduct(sku)) "subscription" else "onetime")
                    receiptArray.add(jsObject)
                }
                val receiptAsString = receiptArray.toJSON()
                log("receiptAsString = $receiptAsString, BUT HERE WE NEED TO COMPLETE THE IMPLEMENTATION!!")
                // The spread array passes null as the first argument and the JSON text as the
                // second.
                JSCoreBridge.getInstance().call(callback.toFunction(), *arrayOf(null, receiptAsString))

            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    /**
     * Acknowledges the purchase behind a transaction that JS returns. The acknowledgement is
     * asynchronous, and its outcome is not reported back to JS. A null argument only logs an
     * error.
     */
    override fun finishTransaction(transaction: JSObject?) {
        log("finishTransaction is called for transaction = ${transaction}, transaction is Transaction = ${transaction is Transaction}")
        if (transaction == null) {
            logError("Can't finish transaction of null value!")
            return
        }

        // A real Transaction is acknowledged at once. Any other JSObject is rebuilt inside a
        // coroutine first.
        if (transaction is Transaction) {
            val purchase = transaction.purchase
            StoreManager.acknowledgePurchaseAsync(App.instance.applicationContext, purchase)
        }
        // Not a Transaction instance: try to rebuild it from the JS object
        else App.instance.launch {
            val trans = Transaction.createTransactionFromJSObject(transaction)
            // If the object cannot be rebuilt, only an error is logged and nothing is
            // acknowledged.
            if ( trans == null) {
                logError("Passed transaction object isn't an instance of Transaction. We tried to create it again but with no success.")
                return@launch
            } else {
                logError("Passed transaction object isn't an instance of Transaction. But we create it again from purchaseToken.")
                val purchase = trans.purchase
                StoreManager.acknowledgePurchaseAsync(App.instance.applicationContext, purchase)

            }
        }
    }

    /**
     * No purchase query is made; JS always gets the null-value callback straight away.
     */
    override fun restorePurchases(callback: JSValue) {
        log("Calling restorePurchases...")
        // Always answers with a null value.
        JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
    }

    /**
     * Answers with an object holding only "currency", called as (null, object). The currency is JS
     * null when the product has no base offer. A query error gives the null-value callback.
     */
    override fun userPurchasingInfo(sku: String, callback: JSValue) {
        log("Called userPurchasingInfo for referenceProduct = $sku")

        StoreManager.queryProductDetails(App.instance.applicationContext, sku, isSubscriptionProduct(sku), object: ResultCallback<ProductDetails> {
            override fun onSuccess(success: Result.Success<ProductDetails>) {
                val skuDetails = success.data as ProductDetails

                val priceCurrencyCode: Any = productBaseOffer(skuDetails)?.priceCurrencyCode
                    ?: JSCoreBridge.getInstance().jsNull()

                val javaScriptCoreInstance = JSCoreBridge.getInstance()
                val jsObject = JSObject(javaScriptCoreInstance.context)

                jsObject.property("currency", priceCurrencyCode)
                log("Returning user purchasing info: ${jsObject.toJSON()} of sku: $sku")
                javaScriptCoreInstance.call(callback.toFunction(), null, jsObject)
            }

            override fun onError(error: Result.Error) {
                logError("Error when getting purchasing info of sku: $sku, error = ${error.exception}")
                JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            }
        })
    }

    /**
     * On success, the callback receives the base offer's formatted price as its first argument,
     * with no leading null argument, or JS null when there is no base offer. A null sku or a query
     * error gives the null-value callback.
     */
    override fun formattedPriceOfProduct(sku: String?, callback: JSValue) {
        log("Calling formattedPriceOfProduct of sku = $sku...")
        if (sku == null) {
            JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            return
        }

        StoreManager.queryProductDetails(App.instance.applicationContext, sku, isSubscriptionProduct(sku), object: ResultCallback<ProductDetails> {
            override fun onSuccess(success: Result.Success<ProductDetails>) {
                val skuDetails = success.data as ProductDetails

                val formattedPrice: Any = productBaseOffer(skuDetails)?.formattedPrice
                    ?: JSCoreBridge.getInstance().jsNull()
                log("Returning result of formattedPriceOfProduct of sku = ${sku}..., result (formattedPrice) = $formattedPrice")
                JSCoreBridge.getInstance().call(callback.toFunction(), formattedPrice)
            }

            override fun onError(error: Result.Error) {
                logError("Error when calling formattedPriceOfProduct of sku: $sku, error: ${error.exception}")
                JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            }
        })
    }

    /**
     * Reads the same base-offer formatted price as formattedPriceOfProduct. A missing offer
     * becomes "", and that empty string is sent as the null-value callback rather than as JS null.
     */
    override fun formattedIntroPriceOfProduct(sku: String?, callback: JSValue) {
        log("Calling formattedIntroPriceOfProduct of sku = $sku...")
        if (sku == null) {
            JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            return
        }

        StoreManager.queryProductDetails(App.instance.applicationContext, sku, isSubscriptionProduct(sku), object: ResultCallback<ProductDetails> {
            override fun onSuccess(success: Result.Success<ProductDetails>) {
                val skuDetails = success.data as ProductDetails

                val introductoryFormattedPrice = productBaseOffer(skuDetails)?.formattedPrice ?: ""

                if (introductoryFormattedPrice.isEmpty()) {
                    log("Returning result of formattedIntroPriceOfProduct of sku = ${sku}..., result (introductoryFormattedPrice) = empty string")
                    JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
                    return
                }
                log("Returning result of formattedIntroPriceOfProduct of sku = ${sku}..., result (introductoryFormattedPrice) = $introductoryFormattedPrice")
                JSCoreBridge.getInstance().call(callback.toFunction(), introductoryFormattedPrice)
            }

            override fun onError(error: Result.Error) {
                logError("Error when calling formattedIntroPriceOfProduct of sku: $sku, error: ${error.exception}")
                JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            }
        })
    }

    /**
     * Divides the product's price by divisor and puts the result back into the formatted string. A
     * null sku, a null divisor or a zero divisor returns early with the null-value callback, so
     * the division is never by zero.
     */
    override fun convertedFormattedPriceOfProduct(sku: String?, divisor: Double?, callback: JSValue) {
        log("Calling convertedFormattedPriceOfProduct of sku = $sku...")

        if (sku == null || divisor == null || divisor == 0.0) {
            JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            return
        }

        StoreManager.queryProductDetails(App.instance.applicationContext, sku, isSubscriptionProduct(sku), object: ResultCallback<ProductDetails> {
            override fun onSuccess(success: Result.Success<ProductDetails>) {
                val skuDetails = success.data as ProductDetails
                val basePriceOffer = productBaseOffer(skuDetails) ?: run {
                    JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
                    return
                }

                val priceFormatted = basePriceOffer.formattedPrice
                val priceCurrencyCode = basePriceOffer.priceCurrencyCode
                // Example: formatted "GBP 12.00" with code "GBP" gives "12.00", then 12.0 / 4 =
                // 3.0, which formats to "3.00" and yields "GBP 3.00". With "£12.00", stripping the
                // code leaves "£12.00" unchanged, so parsing fails. The micros give 12.0 and the
                // result "3.00", and then "£12.00" is replaced as a whole by "3.00".
                val priceFormattedWithoutCurrency = priceFormatted.replace(priceCurrencyCode, "").trim()

                val priceAmount = try {
                    priceFormattedWithoutCurrency.toFloat().toDouble()
                } catch (e: Exception) {
                    basePriceOffer.priceAmountMicros.div(1_000_000.0)
                }

                val newPrice = priceAmount / divisor
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is.
                // "%.2f" rounds to two places, so 3.333 becomes "3.33".
                val newPriceFormatted = String.format(Locale.ROOT, "%.2f", newPrice)
                val newPriceFormattedReplaced = priceFormatted.replace(priceFormattedWithoutCurrency, newPriceFormatted)
                log("Returning result of convertedFormattedPriceOfProduct of sku = ${sku}..., result (newPriceFormatted) = $newPriceFormattedReplaced")
                JSCoreBridge.getInstance().call(callback.toFunction(), newPriceFormattedReplaced)
            }

            override fun onError(error: Result.Error) {
                logError("Error when calling formattedIntroPriceOfProduct of sku: $sku, error: ${error.exception}")
                JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            }
        })
    }

    /**
     * Passes floatPriceOfProduct's number as the callback's first argument, which is 0 when the
     * product has no base offer. A null sku or a query error gives the null-value callback.
     */
    override fun priceOfProduct(sku: String?, callback: JSValue) {
        log("Calling priceOfProduct of sku = $sku...")
        if (sku == null) {
            JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            return
        }

        StoreManager.queryProductDetails(App.instance.applicationContext, sku, isSubscriptionProduct(sku), object: ResultCallback<ProductDetails> {
            override fun onSuccess(success: Result.Success<ProductDetails>) {
                val skuDetails = success.data as ProductDetails

                val price = floatPriceOfProduct(skuDetails)
                log("Returning result of priceOfProduct of sku = ${sku}..., result (price) = $price")
                JSCoreBridge.getInstance().call(callback.toFunction(), price)
            }

            override fun onError(error: Result.Error) {
                logError("Error when calling priceOfProduct of sku: $sku, error: ${error.exception}")
                JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            }
        })
    }

    /**
     * Queries both SKUs in one call and answers with a discount as a string. A null argument, an
     * empty result or a query error gives the null-value callback.
     */
    override fun discountFrom(originalProduct: String?, newProduct: String?, callback: JSValue) {
        log("Calling discountFrom of originalProduct = $originalProduct, newProduct = $newProduct ...")

        if (originalProduct == null || newProduct == null) {
            JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            return
        }

        // The product type of both SKUs in the query comes from originalProduct alone.
        StoreManager.queryProductDetails(App.instance.applicationContext, listOf(originalProduct, newProduct), isSubscriptionProduct(originalProduct), object: ResultListCallback<ProductDetails> {
            override fun onSuccess(success: Result.Success<List<ProductDetails>>) {
                val productDetails = success.data
                val productOriginalDetails = productDetails.firstOrNull()
                val productNewDetails = productDetails.firstOrNull()

                val _discount: Float
                if (productOriginalDetails == null || productNewDetails == null) {
                    JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
                    return
                } else {
                    // A missing base offer throws into the catch below, which logs the exception
                    // and uses 0 as the discount.
                    _discount = try {
                        val originalPrice = productBaseOffer(productOriginalDetails) ?: throw Exception("No sub product")
                        ((originalPrice.priceAmountMicros - originalPrice.priceAmountMicros).toFloat() / originalPrice.priceAmountMicros)
                    } catch (e: Exception) {
                        logException(e)
                        0.0f
                    }
                }
                // Clamps the value at zero and rounds it to two decimals. For example, 0.3333
                // times 100 is 33.33, which rounds to 33 and becomes 0.33, so "0.33" is sent. A
                // negative value gives "0.0".
                val discount = maxOf(_discount, 0.0f).times(100).roundToInt() / 100.0f
                log("Returning result of discountFrom, result (price) = $discount")
                JSCoreBridge.getInstance().call(callback.toFunction(), discount.toString())
            }

            override fun onError(error: Result.Error) {
                logError("Error when calling discountFrom, error: ${error.exception}")
                JSCoreBridge.getInstance().invokeCallbackWithNullValue(callback)
            }
        })
    }

    /**
     * After a 5000 ms coroutine delay, which blocks no thread, it fetches the active purchases and
     * hands the unacknowledged purchased ones to completePurchaseFlowOfPurchases. An empty list,
     * or an exception, ends the coroutine without notifying.
     */
    override fun continueDeferredStorePayments() {
        log("Calling continueDeferredStorePayments ...")

        App.instance.launch {
            delay(5000)
            try {
                val purchases = StoreManager.getAllActiveSubscriptionsAndInAppPurchases(App.instance.applicationContext)

                if (purchases.isEmpty()) return@launch

                completePurchaseFlowOfPurchases(purchases)
            } catch (e: Exception) { logException(e) }
        }
    }

    /**
     * Notifies JS with PURCHASED for each purchase that is purchased and not acknowledged. Pending
     * and already acknowledged purchases are skipped, and so are purchases with no product.
     * Nothing here records which purchases were notified, so a purchase seen again before
     * finishTransaction acknowledges it is notified again.
     */
    private fun completePurchaseFlowOfPurchases(purchases: List<Purchase>?) {
        if (purchases == null) return
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                val jsContext = JSCoreBridge.getInstance().context
                val transaction = Transaction(jsContext, purchase)
                val sku = getSkuOfPurchase(purchase) ?: continue
                val isSubscription = isSubscriptionProduct(sku)
                log("Found non-acknowledged purchase with, preparing to send js notification to the JS side to completed the flow")
                // The transaction is passed in, so sendNotificationToJS skips its token lookup but
                // still queries the product details.
                sendNotificationToJS(sku, JSPurchaseState.PURCHASED, transaction, purchase.purchaseToken, _isSubscription = isSubscription)
            }
        }
    }

    /**
     * Runs the history query off the main thread. It answers false when the first product of any
     * history record counts as a subscription, and true otherwise, including for an empty history.
     * A query error also answers false. The callback always runs on the main thread with the
     * boolean as its first argument. group is only logged.
     */
    override fun isEligibleForTrial(group: String, callback: JSValue) {
        log("Calling isEligibleForTrial, group = $group ...")
        AppExecutors.executeOnBackgroundThread {
            StoreManager.getAllPurchasesHistory(App.instance.applicationContext, object : ResultListCallback<PurchaseHistoryRecord> {
                override fun onSuccess(success: Result.Success<List<PurchaseHistoryRecord>>) {
                    val purchaseHistoryList = success.data
                    for (purchaseHistory in purchaseHistoryList) {
                        val sku = purchaseHistory.products.first()
                        if (isSubscriptionProduct(sku)) {
                            log("Returning result of isEligibleForTrial = false")
                            AppExecutors.executeOnMainThread {
                                JSCoreBridge.getInstance().call(callback.toFunction(), false)
                            }
                            return
                        }
                    }
                    log("Returning result of isEligibleForTrial = true")
                    AppExecutors.executeOnMainThread {
                        JSCoreBridge.getInstance().call(callback.toFunction(), true)
                    }
                }

                override fun onError(error: Result.Error) {
                    logError("Error when calling isEligibleForTrial, error: ${error.exception}")
                    AppExecutors.executeOnMainThread {
                        JSCoreBridge.getInstance().call(callback.toFunction(), false)
                    }
                }
            })
        }
    }

    /**
     * Always queries as a subscription and calls the callback with (null, days, "days"). days is 0
     * when there is no zero-priced trial phase. A query error gives (null, null, null).
     */
    override fun trialDuration(identifier: String, callback: JSValue) {
        log("Calling trialDuration, identifier = $identifier ...")

        StoreManager.queryProductDetails(App.instance.applicationContext, identifier,
            forSubscriptions = true,
            object: ResultCallback<ProductDetails> {
            override fun onSuccess(success: Result.Success<ProductDetails>) {
                val skuDetails = success.data as ProductDetails

                val daysOfTrial = daysOfFreeTrial(skuDetails)
                JSCoreBridge.getInstance().call(callback.toFunction(), *arrayOf(null, daysOfTrial, "days"))
            }

            override fun onError(error: Result.Error) {
                logError("Error when getting trialDuration of sku: $identifier, error = ${error.exception}")
                JSCoreBridge.getInstance().call(callback.toFunction(), *arrayOf(null, null, null))
            }
        })
    }

    /**
     * Returns null for a purchase with no products, which makes completePurchaseFlowOfPurchases
     * skip that purchase.
     */
    private fun getSkuOfPurchase(purchase: Purchase): String? {
        // Only the first product of a purchase is considered.
        return purchase.products.firstOrNull()
    }
}
