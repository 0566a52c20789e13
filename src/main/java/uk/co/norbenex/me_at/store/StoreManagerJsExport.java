/*
 * Declares the JavaScript-facing store API, built on JavaScriptCore object and value types and
 * extending the project's JsExport contract. Only canMakePayments returns a value; the other
 * methods are void, and most take a JSValue named callback as their final parameter.
 */
package uk.co.norbenex.me_at.store;

import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.sections.JsExport;

public interface StoreManagerJsExport extends JsExport {
  /**
   * Returns a boxed Boolean rather than a primitive, so an implementation may return null.
   */
  Boolean canMakePayments();
  void purchaseProduct(String productIdentifier, Double quantity);
  void finishTransaction(JSObject transaction);
  void continueDeferredStorePayments();
  void restorePurchases(JSValue callback);
  void priceOfProduct(String productIdentifier, JSValue callback);
  void formattedPriceOfProduct(String productIdentifier, JSValue callback);
  void convertedFormattedPriceOfProduct(String productIdentifier, Double locale, JSValue callback);
  void formattedIntroPriceOfProduct(String productIdentifier, JSValue callback);
  void discountFrom(String input, String productIdentifier, JSValue callback);
  void isEligibleForTrial(String productIdentifier, JSValue callback);
  void trialDuration(String productIdentifier, JSValue callback);
  void userPurchasingInfo(String productIdentifier, JSValue callback);
  void currentReceipt(JSValue callback);
}
