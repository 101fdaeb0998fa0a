/*
 * Runs the single in-app "premium" purchase through BillingHelper and reports the outcome to a
 * PurchaseListener. The required order is the constructor, then init(publicKey), which builds the
 * helper and the ActivityHelper, starts setup, and on success queries inventory so
 * inventoryListener can report the existing premium status. launchPurchaseFlow then starts a
 * purchase whose result reaches purchaseFinishedListener, which checks the developer payload
 * before unlocking. The host activity forwards its activity results through handleActivityResult,
 * and every callback treats a null billingHelper as a sign to stop.
 */
package com.selletor.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.selletor.utils.ActivityHelper;
import com.selletor.utils.AppLog;
import com.selletor.utils.Toaster;

public class PremiumManager {
    /**
     * Null until init runs; the callbacks return early while it is null, so nothing is reported
     * before init.
     */
    private BillingHelper billingHelper;
    private Activity activity;
    private String publicKey = "";
    /**
     * Sent with every purchase request and compared by verifyPurchase against the payload each
     * returned purchase carries.
     */
    private String payload = "MANSETA_PAYLOAD_STRING";
    /**
     * Optional; while it is null, every outcome is only logged.
     */
    private PurchaseListener purchaseListener;
    /**
     * Created in init and holds the premium flag, so unlockPremium and inventoryListener need init
     * to have run first.
     */
    private ActivityHelper utils;

    public PremiumManager(Activity activity) {
        this.activity = activity;
    }

    private void unlockPremium() {
        utils.setPremium(true);
    }

    /**
     * Runs on the UI thread; before init billingHelper is null, and the resulting exception is
     * caught like any other and shown as a toast instead of starting the flow.
     */
    public void launchPurchaseFlow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    billingHelper.launchPurchaseFlow(
                            activity,
                            "premium",
                            10111,
                            purchaseFinishedListener,
                            payload);
                } catch (Exception e) {
                    Toast.makeText(activity, "Purchase flow in progress. Restart the app", Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    void showMessage(String message) {
        Toaster.show(activity, "Purchase cancelled");
    }

    /**
     * Returns true when no helper exists yet, otherwise whatever the helper reports; false means
     * the helper did not consume this result and the caller should handle it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BillGates", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (billingHelper == null) return true;

        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        } else {
            AppLog.log("BillGates", "onActivityResult handled by IABUtil.");
            return true;
        }
    }

    /**
     * Because equals is called on the stored field, a purchase with a null payload gives false
     * rather than throwing; the local name shadows the field, hence this.payload.
     */
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        // The developer payload must match the one sent with the purchase request.

        return this.payload.equals(payload);
    }

    /**
     * Setup reports back through the listener; a failed setup or a BillingException from the
     * inventory query returns without calling purchaseListener, so onPremiumStatus fires only
     * after a successful query.
     */
    public void init(String publicKey) {
        Log.d("BillGates", "Creating IAB helper.");
        this.publicKey = publicKey;

        billingHelper = new BillingHelper(activity, this.publicKey);
        utils = new ActivityHelper(activity);
        // debug logging stays off
        billingHelper.enableDebugLogging(false);

        AppLog.log("BillGates", "Starting setup.");
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                AppLog.log("BillGates", "Setup finished.");
                if (!result.isSuccess()) {
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // Setup is done; query the items we own.
                AppLog.log("BillGates", "Setup successful. Querying inventory.");
                try {
                    billingHelper.queryInventory(inventoryListener);
                } catch (BillingHelper.BillingException e) {
                    e.printStackTrace();

                }
            }
        });
    }


    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        // Premium counts when the inventory holds a "premium" purchase with a matching payload, or
        // when utils already reports premium; either way the listener gets onPremiumStatus with
        // the helper's message.
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {
            AppLog.log("BillGates", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            AppLog.log("BillGates", "Query inventory was successful.");

            Purchase premiumPurchase = inventory.getPurchase("premium");
            // Both checks are needed: a "premium" purchase carrying a different payload is ignored
            // here.
            if (premiumPurchase != null && verifyPurchase(premiumPurchase)) {
                PremiumManager.this.utils.setPremium(true);
            }
            AppLog.log("isPremium", String.valueOf(PremiumManager.this.utils.isPremium()));
            // The flag is read back from utils, so a true set earlier also counts; no code here
            // ever sets it to false.
            if (PremiumManager.this.utils.isPremium()) {
                unlockPremium();
                if (purchaseListener == null) {
                    AppLog.log("BillGates", "Purchase listener is not set");
                } else {
                    purchaseListener.onPremiumStatus(true, result.getMessage());
                }
            } else {
                if (purchaseListener == null) {
                    AppLog.log("BillGates", "Purchase listener is not set");
                } else {
                    purchaseListener.onPremiumStatus(false, result.getMessage());
                }
            }
            AppLog.log("BillGates", "User has " + (PremiumManager.this.utils.isPremium() ? "REMOVED ADS" : "NOT REMOVED ADS"));
            AppLog.log("BillGates", "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            AppLog.log("BillGates", "Purchase finished: " + result + ", purchase: " + purchase);
            if (billingHelper == null) return;
            // A failure reports false with the helper's message and stops before payload
            // verification, so purchase is never read on this path.
            if (result.isFailure()) {
                showMessage("Error purchasing: " + result);
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseResult(false, result.getMessage());
                } else {
                    AppLog.log("BillGates", "Purchase listener is not set");
                }
                return;
            }

            // A mismatched payload reports false with the fixed text "Payload not matching" and
            // leaves the premium flag unchanged.
            if (!verifyPurchase(purchase)) {
                showMessage("Error purchasing. Authenticity verification failed.");
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseResult(false, "Payload not matching");
                } else {
                    AppLog.log("BillGates", "Purchase listener is not set");
                }
                return;
            }

            AppLog.log("BillGates", "Purchase successful.");
            // Only the "premium" SKU unlocks; a verified purchase of any other SKU ends here with
            // no listener call.
            if (purchase.getSku().equals("premium")) {
                // give user access to premium content and update the UI
                Toast.makeText(activity, "Congratulations...!!! You have successfully upgraded to premium.", Toast.LENGTH_LONG).show();
                unlockPremium();
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseResult(true, result.getMessage());
                } else {
                    AppLog.log("BillGates", "Purchase listener is not set");
                }

            }
        }
    };
}
