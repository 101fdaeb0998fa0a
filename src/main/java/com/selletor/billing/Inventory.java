/*
 * Maps each sku to its purchase. addPurchase is package-private, so only the billing code fills
 * it, and a second purchase with the same sku replaces the first.
 */
package com.selletor.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app purchases the user owns, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
