/*
 * Receives purchase outcomes and the startup premium status, each with a message.
 */
package com.selletor.billing;

public interface PurchaseListener {

    void onPurchaseResult(boolean purchaseStatus, String message);
    void onPremiumStatus(boolean isPremium, String message);
}
