// Stand-in for the Play Billing library's BillingClient: a local billing service that answers unpaid.
// It connects at once, knows no products, and finds only the purchases a test added with
// addTestPurchase; a purchase flow ends with USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Purchases the store holds, by product type; only tests add to it. */
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();

    /** Test hook: the store owns this purchase of the given product type (ProductType.INAPP or SUBS). */
    public static synchronized void addTestPurchase(String productType, Purchase purchase) {
        List<Purchase> list = purchases.get(productType);
        if (list == null) purchases.put(productType, list = new ArrayList<>());
        list.add(purchase);
    }

    private static synchronized List<Purchase> purchasesOf(String productType) {
        List<Purchase> list = purchases.get(productType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the library's builder keeps it to bind to the Google Play
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This records nothing, and build here never checks for it, unlike the library, whose
         * build throws IllegalArgumentException unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This connects at once and calls back on the caller's thread before returning, where the
     * library binds to Google Play and answers later; this stub never calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult status() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    public BillingResult isFeatureSupported(String feature) {
        // Subscriptions count as supported whenever connected, whatever the device's Google Play
        // allows.
        if (!ready || FeatureType.SUBSCRIPTIONS.equals(feature)) return status();
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature " + feature);
    }

    /** No product is on sale: every query answers with an empty list. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        // This answers on the caller's thread without asking Google Play, so a query for a real
        // product id still gets no details.
        responseListener.onProductDetailsResponse(status(), new ArrayList<ProductDetails>());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = ready ? purchasesOf(params.productType) : new ArrayList<Purchase>();
        responseListener.onQueryPurchasesResponse(status(), owned);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (ready) {
            for (Purchase purchase : purchasesOf(params.productType)) {
                records.add(new PurchaseHistoryRecord(purchase));
            }
        }
        responseListener.onPurchaseHistoryResponse(status(), records);
    }

    /** Nobody pays here: the flow starts, then the listener hears USER_CANCELED, as when the user closes the sheet. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return status();
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null));
        return status();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!ready) {
            responseListener.onAcknowledgePurchaseResponse(status());
            return;
        }
        responseListener.onAcknowledgePurchaseResponse(acknowledge(params.purchaseToken)
                ? status() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token"));
    }

    private static synchronized boolean acknowledge(String purchaseToken) {
        for (List<Purchase> list : purchases.values()) {
            for (int i = 0; i < list.size(); i++) {
                Purchase purchase = list.get(i);
                if (!purchase.getPurchaseToken().equals(purchaseToken)) continue;
                try {
                    list.set(i, new Purchase(new JSONObject(purchase.json).put("acknowledged", true).toString(), purchase.signature));
                } catch (org.json.JSONException e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
