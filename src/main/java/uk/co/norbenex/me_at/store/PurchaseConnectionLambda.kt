/*
 * Runs a purchase once the billing connection result arrives. When connected, it queries details
 * for the single product id and builds billing flow params, adding the first subscription offer's
 * token when isSubscription is set. It then launches the billing flow on the main dispatcher and
 * waits on a background coroutine for the purchase update sent through
 * StoreManager.purchaseUpdateChannel. StoreManager.waitingToReceivePurchaseResult is set true
 * before waiting and false once an update arrives or waiting fails. After each received update,
 * the channel is closed and replaced.
 */
package uk.co.norbenex.me_at.store

import android.app.Activity

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

import uk.co.norbenex.me_at.app.App
import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultCallback
import uk.co.norbenex.me_at.async.ResultListCallback
import uk.co.norbenex.me_at.managers.CrashlyticsManager

/**
 * Implementing (Boolean) -> Unit lets an instance be passed wherever a function taking the
 * connection flag is expected.
 */
internal class PurchaseConnectionLambda(
  private val callback: ResultCallback<Pair<ProductDetails, Purchase>>,
  private val productId: String,
  private val activity: Activity,
  private val isSubscription: Boolean
) : (Boolean) -> Unit {

  override fun invoke(connected: Boolean) {
    StoreManager.log("purchase connected = $connected")
    // If not connected, the caller gets an error and no product query is made.
    if (!connected) {
      callback.onError(
        Result.Error(Exception("Not connected to the billing library, establish a connection to the billing lib then make a purchase."))
      )
      return
    }

    StoreManager.log("purchase will call queryProductDetails")
    CrashlyticsManager.logMessage("purchase is called for product: $productId > will get sku details...")

    // The no-argument constructor here refers to the inner class below, not to the top-level
    // ProductDetailsListCallback, which takes a callback and an id.
    StoreManager.queryProductDetails(activity, listOf(productId), isSubscription, ProductDetailsListCallback())
  }

  /**
   * Inner, so it can read the outer instance's callback, productId, activity and isSubscription.
   */
  private inner class ProductDetailsListCallback : ResultListCallback<ProductDetails> {

    override fun onError(error: Result.Error) {
      callback.onError(error)
    }

    override fun onSuccess(success: Result.Success<List<ProductDetails>>) {
      CrashlyticsManager.logMessage("purchase is called for productId: $productId > got productId details successfully!")

      val productDetails = (success.data as List<ProductDetails>).firstOrNull()
      if (productDetails == null) {
        callback.onError(
          Result.Error(
            Exception("Can't get product details of id '$productId' to purchase")
          )
        )
        return
      }

      val product = ProductDetailsParams.newBuilder()
        .setProductDetails(productDetails)

      // A subscription purchase takes the token of the first offer, so with two offers the second
      // is ignored. A product with no offers ends in an error, and one-time products skip this
      // step.
      if (isSubscription) {
        val offerToken: ProductDetails.SubscriptionOfferDetails? =
          productDetails.subscriptionOfferDetails?.firstOrNull()
        if (offerToken == null) {
          // No subscription offer is available for this product
          callback.onError(
            Result.Error(
              Exception("Can't get subscription offer details of id '$productId' to purchase")
            )
          )
          return
        }

        // If offer token found, set it to the subscription purchase parameters
        product.setOfferToken(offerToken.offerToken)
      }

      val productDetailsParamsList = listOf(product.build())
      val billingFlowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(productDetailsParamsList)
        .build()

      //let's launch purchase on the main dispatcher
      StoreManager.log("Calling launch billing flow > will switch to the main thread......")
      CrashlyticsManager.logMessage("purchase is called for sku: $productId > will launchBillingFlow on the main dispatcher")

      // Main.immediate runs launchBillingFlow on the main thread, without re-dispatching when
      // already on it.
      App.instance.launch(Dispatchers.Main.immediate) {
        StoreManager.log("Calling launch billing flow > switched to the main thread!")
        CrashlyticsManager.logMessage("purchase is called for sku: $productId > launchBillingFlow will be called")

        // This relies on StoreManager.billingClient having been set before the connection reported
        // true.
        val response: BillingResult =
          StoreManager.billingClient!!.launchBillingFlow(activity, billingFlowParams)

        StoreManager.log("Calling launch billing flow > response code: ${response.responseCode}, debug message: ${response.debugMessage}")
        CrashlyticsManager.logMessage("purchase is called for productId: $productId > purchase result code: ${response.responseCode}, debug message: ${response.debugMessage}")
        // A non-OK launch response means no purchase is awaited. The callback's exception carries
        // only the debug message, while the logged exception carries the full text.
        if (response.responseCode != BillingResponseCode.OK) {
          val message =
            "Error when purchasing product $productId, with response code: ${response.responseCode}, debug message: ${response.debugMessage}"
          StoreManager.log(message)
          callback.onError(Result.Error(Exception(response.debugMessage)))
          CrashlyticsManager.logException(Exception(message))
          return@launch
        }

        //will wait to get the purchase result
        try {
          // This flag is shared with StoreManager and stays true until an update is received or
          // waiting fails.
          StoreManager.waitingToReceivePurchaseResult = true

          val infoMessage =
            "purchase is called for productId: $productId > waiting to get purchaseUpdateData from a channel on background thread..."

          CrashlyticsManager.logMessage(infoMessage)
          StoreManager.log(infoMessage)
          // Receiving runs in its own coroutine on Dispatchers.Default, so the outer try only
          // covers starting it, and the main-dispatcher coroutine finishes right away.
          App.instance.launch(Dispatchers.Default) {
            try {

              CrashlyticsManager.logMessage("purchase is called for productId: $productId > waiting to get purchaseUpdateData from a channel > purchaseUpdateChannel.receive()...")
              // Suspends until an update is queued, then takes the oldest one.
              val purchaseUpdateData: PurchaseUpdateData = StoreManager.purchaseUpdateChannel.receive()

              //close the used channel and replace it with a fresh one
              try {
                // The used channel is closed and swapped for a fresh UNLIMITED one, so any later
                // receive reads from the new channel, not from leftovers in this one.
                StoreManager.purchaseUpdateChannel.close()
              } catch (e: Exception) {
                StoreManager.logException(e)
              }

              StoreManager.purchaseUpdateChannel = Channel<PurchaseUpdateData>(Channel.UNLIMITED)
              StoreManager.waitingToReceivePurchaseResult = false

              // A null billingResult throws here and is handled by the catch at the end.
              val message = purchaseUpdateData.billingResult!!.debugMessage
              val code = purchaseUpdateData.billingResult!!.responseCode

              val responseMessage =
                "Purchase action of product $productId has done with response code: $code, debug message: $message"
              StoreManager.log(responseMessage)
              CrashlyticsManager.logMessage(responseMessage)

              when (code) {
                BillingResponseCode.OK -> {

                  // Picks the purchase whose first sku equals productId. For example, with
                  // purchases whose skus are ["a"] and ["b"] and a productId of "b", the second is
                  // chosen. If nothing matches, the caller gets an error.
                  purchaseUpdateData.purchases?.find {
                    it.skus.firstOrNull() == productId
                  }?.let {

                    StoreManager.log("Success when purchasing a product, purchase = $it")
                    callback.onSuccess(Result.Success(Pair(productDetails, it)))
                  } ?: callback.onError(
                    Result.Error(Exception("Can't find purchase of sku $productId in purchases list"))
                  )

                }

                // Cancellation is mapped to PurchaseCancellationException, so callers can tell it
                // apart from failures.
                BillingResponseCode.USER_CANCELED -> {
                  StoreManager.log("User cancelled the purchase operation of product: $productId")
                  callback.onError(
                    Result.Error(
                      PurchaseCancellationException(
                        message
                      )
                    )
                  )
                }

                // Ownership is mapped to its own exception type, carrying the debug message.
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                  StoreManager.log("The product $productId is already owned by the current Google Play user, error message: $message")
                  callback.onError(
                    Result.Error(
                      ProductAlreadyOwnedException(
                        message
                      )
                    )
                  )
                }

                else -> {
                  // Any other code becomes a plain Exception carrying the debug message.
                  StoreManager.log("Error when purchasing product $productId, with response code: $code, debug message: $message")
                  callback.onError(Result.Error(Exception(message)))
                }
              }
            } catch (e: Exception) {
              // A failure while waiting or handling the update clears the flag and logs the
              // exception; the callback is not called from here.
              StoreManager.waitingToReceivePurchaseResult = false
              StoreManager.logException(e)
            }
          }
        } catch (e: Exception) {
          StoreManager.waitingToReceivePurchaseResult = false
          StoreManager.logException(e)
        }
      }
    }
  }
}
