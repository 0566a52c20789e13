/*
 * Builds a product-details request for the given product ids and runs it on StoreManager's shared
 * billing client once it is told whether the billing connection came up. Each product is tagged
 * SUBS or INAPP, depending on forSubscriptions. When the billing response arrives, the connection
 * is ended first. On OK, every returned ProductDetails is stored in
 * StoreManager.productDetailsCache and the whole list goes to the callback; on any other code, an
 * error goes to the callback. If StoreManager.billingClient is null, no query is made and the
 * callback is not called.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultListCallback

class ProductDetailsQuery(private val callback: ResultListCallback<ProductDetails>,
                        private val products: List<String>,
                        private val forSubscriptions: Boolean): (Boolean) -> Unit {

    /**
     * Receives the outcome of the connection attempt; false reports an error and skips the query
     * entirely.
     */
    override fun invoke(connected: Boolean) {
        StoreManager.log("queryProductDetails is called..., connected = $connected")

        if (!connected) {
            val errorMessage = "Can't connect to the billing lib"
            StoreManager.logError(errorMessage)
            callback.onError(Result.Error(Exception(errorMessage)))
            return
        }

        // One Product per id, all with the same type; for example ["a","b"] with
        // forSubscriptions=false gives two INAPP entries.
        val productRequests = ArrayList<Product>(products.size).apply {
            products.forEach { product ->
                add( Product.newBuilder()
                    .setProductId(product)
                    .setProductType(if (forSubscriptions) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                    .build()
                )
            }
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productRequests)
                .build()

        StoreManager.log("queryProductDetailsAsync is called...")
        StoreManager.billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, _productDetails ->
            StoreManager.log("Returning result callback of queryProductDetailsAsync, billingResult.responseCode = ${billingResult.responseCode}...")

            // Runs before either branch, so the connection is closed on both success and error.
            StoreManager.endConnection()
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    _productDetails.forEach { productDetails ->
                        val sku = productDetails.productId
                        // Keyed by productId, so a later query for the same id replaces the
                        // earlier entry.
                        StoreManager.productDetailsCache[sku] = productDetails
                    }
                    callback.onSuccess(Result.Success(_productDetails))
                }
                else -> {
                    // Any non-OK code becomes an Exception carrying the response code and the
                    // debug message.
                    val errorMessage = "Error occurred when calling SkuDetails, error code = ${billingResult.responseCode}, error message = ${billingResult.debugMessage}"
                    StoreManager.logError(errorMessage)
                    callback.onError(Result.Error(Exception(errorMessage)))
                }
            }
        }
    }
}
