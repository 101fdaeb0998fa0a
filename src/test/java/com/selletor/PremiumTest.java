/*
 * Tests the premium path: the unpaid start screen, the purchase dialog against the store bound by
 * default, and PremiumManager's checks of owned and bought purchases. A fresh RSA key pair
 * supplies the public key passed to PremiumManager.init in Base64. Each purchase is a JSON string
 * signed with SHA1withRSA by that key or by another one, and carries PAYLOAD or a different
 * payload. Every check asserts that the listener's verdict equals the flag ActivityHelper stores.
 * Premium is expected only when both the key and the payload match.
 */
package com.selletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.selletor.billing.PremiumManager;
import com.selletor.billing.PurchaseListener;
import com.selletor.utils.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import selletor.apkextractor.generator.R;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * The payload an accepted purchase must carry. "ANOTHER_PAYLOAD" below is the mismatch case.
     */
    private static final String PAYLOAD = "MANSETA_PAYLOAD_STRING";

    @Test
    public void unpaidStartShowsBuyPremiumTheBannerAndTheList() throws Exception {
        MainActivity main = AppStart.launch();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Buy Premium", drawer.findItem(R.id.nav_purchase).getTitle().toString());
        // An unpaid user gets an AdView as the banner's first child.
        assertTrue(((FrameLayout) main.findViewById(R.id.layoutAd)).getChildAt(0) instanceof AdView);
        assertTrue(main.findViewById(R.id.layoutApps).isShown());
    }

    @Test
    public void purchaseFlowThroughTheStoreEndsUnpaid() throws Exception {
        MainActivity main = AppStart.launch();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_purchase));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString().startsWith("Upgrade to premium"));

        // The store bound here answers the buy request as cancelled. So the toast reports it, the
        // menu still offers Buy Premium, and the stored flag stays false.
        dialog.findViewById(R.id.btnPurchase).performClick();
        AppStart.idle();
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Buy Premium", navigation.getMenu().findItem(R.id.nav_purchase).getTitle().toString());
        assertFalse(new ActivityHelper(main).isPremium());
    }

    /** Hears what the premium manager reports. */
    private static class Recorder implements PurchaseListener {
        /**
         * Null until the matching callback runs, so "not reported" can be told apart from false.
         */
        Boolean premium;
        Boolean purchased;

        @Override
        public void onPurchaseResult(boolean purchaseStatus, String message) {
            purchased = purchaseStatus;
        }

        @Override
        public void onPremiumStatus(boolean isPremium, String message) {
            premium = isPremium;
        }
    }

    /**
     * A new key pair for each test instance. Its public half is the key PremiumManager.init
     * receives.
     */
    private final KeyPair appKey = newKeyPair();

    /**
     * Generates a 2048-bit RSA key pair. Any checked exception is rethrown as AssertionError, so
     * the method can be used in a field initializer.
     */
    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String[] signedPurchase(String payload, KeyPair signer) throws Exception {
        // Builds purchase JSON with productId premium, the given developerPayload and
        // purchaseState 0. It signs the UTF-8 bytes of that JSON and returns the data with the
        // Base64 signature.
        String data = "{\"productId\":\"premium\",\"developerPayload\":\"" + payload + "\",\"purchaseState\":0}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return new String[]{data, Base64.getEncoder().encodeToString(signature.sign())};
    }

    private PremiumManager startManager(Activity activity, Recorder recorder) {
        // Clears the stored flag first, so any premium result must come from this manager's own
        // check.
        new ActivityHelper(activity).setPremium(false);
        PremiumManager manager = new PremiumManager(activity);
        // getEncoded gives the X.509 form of the RSA public key, which is passed in Base64.
        manager.init(Base64.getEncoder().encodeToString(appKey.getPublic().getEncoded()));
        manager.setPurchaseListener(recorder);
        // Runs pending looper work, so whatever init posted has reported before the caller
        // asserts.
        AppStart.idle();
        return manager;
    }

    private boolean ownedGivesPremium(String payload, KeyPair signer) throws Exception {
        String[] purchase = signedPurchase(payload, signer);
        // Adds the signed purchase to the store AppStart.bindStore returns, so its getPurchases
        // lists it to the manager created next.
        AppStart.bindStore().addOwnedPurchase("premium", purchase[0], purchase[1]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        startManager(activity, recorder);
        // The reported status and the stored premium flag must agree.
        assertEquals(recorder.premium, new ActivityHelper(activity).isPremium());
        return recorder.premium;
    }

    @Test
    public void ownedPurchaseGivesPremiumOnlyWhenSignedWithTheKeyAndCarryingThePayload() throws Exception {
        assertTrue(ownedGivesPremium(PAYLOAD, appKey));
        assertFalse(ownedGivesPremium(PAYLOAD, newKeyPair()));
        assertFalse(ownedGivesPremium("ANOTHER_PAYLOAD", appKey));
    }

    /** A store whose buy screen opens, so that its answer comes back as an activity result. */
    private static class StoreWithBuyScreen extends PlayStoreStandIn {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            // BUY_INTENT holds a PendingIntent for the purchase action. FLAG_IMMUTABLE is given
            // because recent Android releases require a mutability flag.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    private boolean boughtGivesPremium(String payload, KeyPair signer) throws Exception {
        AppStart.bindStore(new StoreWithBuyScreen());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        PremiumManager manager = startManager(activity, recorder);
        // Before any purchase is launched, even request code 10111 with RESULT_OK is not handled
        // and returns false.
        assertFalse(manager.handleActivityResult(10111, Activity.RESULT_OK, new Intent()));

        // Starts the buy screen from BUY_INTENT. Its answer is then delivered by hand as the
        // activity result, with the response code, purchase data and signature.
        manager.launchPurchaseFlow();
        String[] purchase = signedPurchase(payload, signer);
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        // A result under request code 10112 is not handled. Only 10111 is, and then the answer's
        // data and signature decide the purchase.
        assertFalse(manager.handleActivityResult(10112, Activity.RESULT_OK, answer));
        assertTrue(manager.handleActivityResult(10111, Activity.RESULT_OK, answer));
        assertEquals(recorder.purchased, new ActivityHelper(activity).isPremium());
        return recorder.purchased;
    }

    @Test
    public void boughtPurchaseGivesPremiumOnlyWhenSignedWithTheKeyAndCarryingThePayload() throws Exception {
        // The same three cases as the owned path: right key and payload, another key, another
        // payload.
        assertTrue(boughtGivesPremium(PAYLOAD, appKey));
        assertFalse(boughtGivesPremium(PAYLOAD, newKeyPair()));
        assertFalse(boughtGivesPremium("ANOTHER_PAYLOAD", appKey));
    }
}
