/*
 * Connects to the store's billing service by binding an intent, keeps the resulting service
 * interface in a field that every later call needs, and reports each step to a listener. Setup
 * must end with an OK result before queryInventory or launchPurchaseFlow, which otherwise throw. A
 * purchase has two phases: launchPurchaseFlow stores a request code and listener, and
 * handleActivityResult, fed from the activity's onActivityResult, consumes them once. Purchase
 * data from either path counts only if verify checks its signature against the public key given to
 * the constructor. BillingResult, Inventory and Purchase carry the outcomes back to the caller.
 */
package com.selletor.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service, version 3, and verifies each purchase's
 * signature with the app's public key.
 */
public class BillingHelper {
    /**
     * Compared against the "RESPONSE_CODE" values the service returns; BillingResult.isSuccess
     * treats only 0 as success, so USER_CANCELED is reported as a failure too.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Passed on every service call, so the service answers for this API version only.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String publicKey;
    private boolean debugLogging;

    /**
     * Null until setup succeeds, and set back to null by a failed support check or a disconnect;
     * while null, queryInventory and launchPurchaseFlow refuse to run.
     */
    private IInAppBillingService service;
    /**
     * Set together with purchaseListener just before the buy intent starts and matched in
     * handleActivityResult; a null listener means no purchase is pending, whatever this code
     * holds.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
        BillingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, not the one passed in, so the binding and the
        // package-name lookups do not hold on to a caller's activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("BillingHelper", message);
        }
    }

    /**
     * Binds the store's billing service; the listener hears whether in-app billing can be used.
     */
    public void startSetup(SetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // ServiceConnection callbacks arrive on the main thread, so the setup listener is
                // always called there.
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable so that a null interface reports billing as unavailable
                // rather than OK.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                log("Billing supported: " + response);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    // Clearing the interface on a non-OK answer makes later calls throw instead of
                    // using a service that cannot sell in-app items.
                    service = null;
                    listener.onSetupFinished(new BillingResult(response, "In-app billing is not available."));
                } else {
                    listener.onSetupFinished(new BillingResult(response, "Setup successful."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, calls throw until the system reconnects; a reconnect runs
                // onServiceConnected again, so the setup listener can be called more than once.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Only a refused bind is reported here, at once; an accepted bind is reported later from
        // onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned in-app purchases whose signatures verify.
     */
    public void queryInventory(InventoryListener listener) throws BillingException {
        if (service == null) {
            throw new BillingException("Billing is not set up.", null);
        }
        Inventory inventory = new Inventory();
        // Paging: a null token asks for the first page, and each page may return a token for the
        // next; the loop stops when a page returns none, so two pages mean two service calls.
        String continuationToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    // On a non-OK page the listener gets the purchases gathered from earlier pages
                    // with the failure code, and no exception is thrown.
                    listener.onInventoryLoaded(new BillingResult(response, "Could not read the owned items."), inventory);
                    return;
                }
                ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are parallel: the signature at index i belongs to the purchase
                // data at index i.
                for (int i = 0; i < purchaseData.size(); i++) {
                    if (verify(purchaseData.get(i), signatures.get(i))) {
                        // A purchase whose signature checks but whose JSON does not parse ends the
                        // whole query with a BillingException.
                        inventory.addPurchase(new Purchase(purchaseData.get(i)));
                    } else {
                        log("Purchase signature does not verify: " + purchaseData.get(i));
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        } catch (RemoteException | JSONException e) {
            // Remote and parse failures become a BillingException, and the listener is not called.
            throw new BillingException("Could not read the owned items.", e);
        }
        // The listener runs on the caller's thread before queryInventory returns.
        listener.onInventoryLoaded(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory loaded."), inventory);
    }

    /**
     * Asks the store for a buy intent and starts it; the answer comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String payload) {
        if (service == null) {
            throw new IllegalStateException("Billing is not set up.");
        }
        try {
            // The payload goes to the store with the request; Purchase reads it back from the
            // purchase data as developerPayload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy the item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the intent starts so that handleActivityResult can match the result to
            // this request.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Clearing the listener makes handleActivityResult ignore a later result for this
            // request code.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Could not start the purchase."), null);
        }
    }

    /**
     * Reads the store's answer to a purchase started by launchPurchaseFlow; false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves the result to the activity's own handling.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so each purchase is reported once, even if the
        // listener starts a new purchase.
        purchaseListener = null;

        // A missing data intent counts as an error, but a missing RESPONSE_CODE extra counts as
        // OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // RESULT_CANCELED always maps to USER_CANCELED, even when data is null; for example,
            // RESULT_OK with a RESPONSE_CODE of 6 is reported as 6.
            int failure = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : response;
            listener.onPurchaseFinished(new BillingResult(failure, "Purchase not completed."), null);
            return true;
        }

        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        try {
            // verify returns false for a missing data or signature extra, so missing extras end in
            // the verification-failed result.
            if (verify(purchaseData, signature)) {
                purchase = new Purchase(purchaseData);
            }
        } catch (JSONException e) {
            // Unparsable purchase data is only logged; purchase stays null and is reported as a
            // failed verification.
            log("Bad purchase data: " + purchaseData);
        }
        if (purchase == null) {
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase signature verification failed."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), purchase);
        }
        return true;
    }

    /**
     * Rebuilds the RSA key from the Base64 X.509 public key on every call and checks a SHA1withRSA
     * signature over the UTF-8 bytes of the exact JSON string. Null input returns false, and any
     * exception, such as a malformed key or bad Base64, is logged and also returns false, so
     * verify never throws.
     */
    private boolean verify(String signedData, String signature) {
        if (signedData == null || signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            log("Signature verification failed: " + e);
            return false;
        }
    }
}
