// Stand-in for the Play Billing library's PurchaseHistoryRecord: the products and token of a purchase the
// store holds, read from the purchase's JSON.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class PurchaseHistoryRecord {
    private final JSONObject parsed;

    PurchaseHistoryRecord(Purchase purchase) {
        this.parsed = purchase.parsed;
    }

    public List<String> getProducts() {
        return Purchase.products(parsed);
    }

    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }
}
