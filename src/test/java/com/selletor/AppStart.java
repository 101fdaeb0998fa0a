/*
 * Test helpers that stage an app start and drive the main looper. Store binding and package
 * installs have to come before launch so that the starting activities see them. launch waits until
 * the list has an adapter, and idleUntil combines looper idling with short sleeps so that work on
 * other threads can post its results.
 */
package com.selletor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.android.vending.billing.PlayStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import selletor.apkextractor.generator.R;

/**
 * Does the host's part of a start: the device's store answers the billing bind, Android starts
 * the launcher activity and follows its intent, and the user allows the storage request.
 */
public class AppStart {
    /**
     * The permission whose request answerPermission answers.
     */
    public static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static PlayStoreStandIn bindStore() {
        return bindStore(new PlayStoreStandIn());
    }

    public static PlayStoreStandIn bindStore(PlayStoreStandIn store) {
        // The intent must match the one BillingHelper binds with, in both action and package, for
        // the registered component and store to be returned.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so only explicit intents can be started
        // this way.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through creation to resume; idle then runs what that queued on
        // the main looper.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the launcher activity and follows what it starts, up to MainActivity. */
    public static MainActivity toMain() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The result is returned as MainActivity, so if the splash starts a different activity the
        // call fails with a cast error.
        return start(shadowOf(splash).getNextStartedActivity());
    }

    /** The full start: store bound, MainActivity shown, storage allowed, the app list loaded. */
    public static MainActivity launch() throws ClassNotFoundException {
        // The store is registered before any activity starts, so a bind made while starting is
        // answered.
        bindStore();
        MainActivity main = toMain();
        allowStorage(main);
        ListView list = main.findViewById(R.id.layoutApps);
        // The list can be filled after work on other threads, so launch waits until an adapter is
        // set.
        idleUntil(() -> list.getAdapter() != null);
        return main;
    }

    /** Installs an app whose APK file holds size random bytes, and returns that file. */
    public static File installApp(String label, String packageName, String version, int size) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), packageName + ".apk");
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run.
        new Random(size).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);

        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both paths point at the written file, so the listed size is its length; 3000 bytes shows
        // as 2.9 KB.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return apk;
    }

    public static void allowStorage(MainActivity main) {
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
    }

    /** The user's answer to the activity's pending storage request, as the system delivers it. */
    public static void answerPermission(Activity activity, int grant) {
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // Only a grant is recorded with the application, so a later permission check agrees
            // with the answer; a denial leaves the permission ungranted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // Takes the request intent that requestPermissions started for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Also takes the next started activity, so later getNextStartedActivity calls, as in the
        // sheet test, return the intents started after this request.
        shadowOf(activity).getNextStartedActivity();
        // The answer uses the extras in which the system returns permission names and results, and
        // receiveResult delivers it to the activity's permission result handling.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until work on other threads has delivered what is awaited. */
    public static void idleUntil(BooleanSupplier done) {
        // Runs up to 500 rounds of idling plus a 10 ms sleep, about five seconds, before the final
        // assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
