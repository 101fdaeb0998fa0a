/*
 * Parses the purchase JSON once, in the constructor. Invalid JSON throws a JSONException, while a
 * missing productId or developerPayload field becomes an empty string through optString.
 */
package com.selletor.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the store's purchase data.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
