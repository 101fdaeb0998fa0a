/*
 * Stand-in for the Play Store's billing service on this machine. It answers unpaid: in-app
 * billing is supported, no purchase is owned, and a buy request is not completed (the user
 * cancels). Only a test's own call to addOwnedPurchase gives it an owned purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();

    public void addOwnedPurchase(String sku, String purchaseData, String signature) {
        ownedSkus.add(sku);
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuationToken are ignored: owned purchases come back in one page for any
        // type. The Play Store lists inapp and subs separately and may page.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return answer;
    }
}
