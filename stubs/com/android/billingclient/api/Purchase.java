// Stand-in for the Play Billing library's Purchase, read from its JSON with org.json:
//   "productIds" (array) or "productId", "purchaseToken", "purchaseState" (a Purchase.PurchaseState value:
//   0 unspecified, 1 purchased, 2 pending; PURCHASED when absent) and "acknowledged" (false when absent).
// Only tests make one (see BillingClient.addTestPurchase).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String json;
    final String signature;
    final JSONObject parsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
    }

    static ArrayList<String> products(JSONObject parsed) {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = parsed.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (parsed.has("productId")) {
            products.add(parsed.optString("productId"));
        }
        return products;
    }

    public List<String> getProducts() {
        return products(parsed);
    }

    public ArrayList<String> getSkus() {
        return products(parsed);
    }

    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return parsed.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return parsed.optBoolean("acknowledged", false);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }
}
