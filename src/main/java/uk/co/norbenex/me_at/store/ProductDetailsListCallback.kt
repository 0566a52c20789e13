/*
 * Adapts a list callback into a single-item callback for one product id by forwarding the first
 * entry of the list. An empty list becomes an error that names the id, and errors pass through
 * unchanged.
 */
package uk.co.norbenex.me_at.store

import com.android.billingclient.api.ProductDetails

import uk.co.norbenex.me_at.async.Result
import uk.co.norbenex.me_at.async.ResultCallback
import uk.co.norbenex.me_at.async.ResultListCallback

class ProductDetailsListCallback(
  private val callback: ResultCallback<ProductDetails>,
  private val productId: String
) : ResultListCallback<ProductDetails> {

  override fun onSuccess(success: Result.Success<List<ProductDetails>>) {
    // Only the first element is kept: given two details, the second is dropped, and an empty list
    // gives null here.
    val productDetails = (success.data as List<ProductDetails>).firstOrNull()
    if (productDetails == null) {
      callback.onError(
        Result.Error(
          Exception("Can't get product details of id '$productId' to purchase")
        )
      )
      return
    }

    callback.onSuccess(Result.Success(productDetails))
  }

  override fun onError(error: Result.Error) {
    callback.onError(error)
  }
}
