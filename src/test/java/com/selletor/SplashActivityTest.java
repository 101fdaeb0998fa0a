/*
 * Robolectric tests of SplashActivity's start-up choice between going to MainActivity and showing
 * an update dialog. The choice depends on two remote config values: the latest version and whether
 * updating is forced. Each test publishes both values, builds the activity, runs the looper, then
 * checks the dialog and the started activity. Both values are cleared after every test so none
 * carries into the next one.
 */
package com.selletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Publishes both values before the activity is built, so its start already sees them. In these
     * tests "1" means forced and "0" optional.
     */
    private SplashActivity startWithConfig(String version, String forceful) {
        FirebaseRemoteConfig.publish("apk_extractor_version", version);
        FirebaseRemoteConfig.publish("apk_extractor_version_forceful", forceful);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppStart.idle();
        return splash;
    }

    @After
    public void unpublish() {
        FirebaseRemoteConfig.publish("apk_extractor_version", null);
        FirebaseRemoteConfig.publish("apk_extractor_version_forceful", null);
    }

    /**
     * Peeks without removing, so the test can ask repeatedly. An intent without a component, such
     * as a store view intent, counts as null.
     */
    private static String startedClass(SplashActivity splash) {
        Intent next = shadowOf(splash).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void offlineOpensMainActivityAfterItsDelay() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, MainActivity must open only after a delay.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 2900 ms nothing has started yet. The next 100 ms passes the delay at about 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(startedClass(splash));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppStart.idleUntil(() -> startedClass(splash) != null);
        assertEquals(MainActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineWithNoNewerVersionOpensMainActivityAtOnce() {
        // Version 2.0 leads straight to MainActivity with no dialog, while 2.1 and 2.5 below bring
        // up the update dialog.
        SplashActivity splash = startWithConfig("2.0", "1");
        assertEquals(MainActivity.class.getName(), startedClass(splash));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcefulUpdateOffersOnlyTheStore() {
        SplashActivity splash = startWithConfig("2.1", "1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A forced update cannot be dismissed: the dialog is not cancelable and its negative
        // button is hidden.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertNull(startedClass(splash));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The positive button opens this package's store page and finishes the splash instead of
        // going on to MainActivity.
        assertEquals("market://details?id=" + splash.getPackageName(), shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalUpdateCancelOpensMainActivity() {
        SplashActivity splash = startWithConfig("2.5", "0");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(startedClass(splash));

        // Cancelling an optional update goes on to MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertEquals(MainActivity.class.getName(), startedClass(splash));
    }
}
