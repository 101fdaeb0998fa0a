/*
 * Keeps a product listing's raw JSON, extracts productId once, and echoes the JSON in toString.
 */
package com.selletor.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
  private final String productId;
  private final String json;

  /**
   * Malformed JSON throws JSONException; a missing productId becomes an empty string through
   * optString.
   */
  public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
    this.json = jsonSkuDetails;
    JSONObject o = new JSONObject(json);
    productId = o.optString("productId");
  }

  public String getProductId() {
    return productId;
  }

 @Override
 public String toString() {
    return "SkuDetails:" + json;
  }
}
