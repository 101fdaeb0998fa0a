/*
 * Splash screen that decides whether to show an update prompt before opening MainActivity. When
 * online, it sets up Firebase Remote Config, fetches and activates it, and then checkForUpdate
 * compares the built-in currentVersion with the remote version value. When offline, it waits three
 * seconds and opens MainActivity. Every path ends in openMainActivity or in the Play Store button,
 * and both of these finish the splash.
 */
package com.selletor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.selletor.utils.ActivityHelper;
import com.selletor.utils.AppLog;
import com.selletor.utils.NetworkUtils;

import selletor.apkextractor.generator.R;

public class SplashActivity extends AppCompatActivity {

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set to 2.0 in onCreate and compared numerically with the remote version string.
     */
    private Double currentVersion;
    private Context appContext;

    private void checkForUpdate() {

        String configVersion = remoteConfig.getString("apk_extractor_version") + "";
        String isVersionForceful = remoteConfig.getString("apk_extractor_version_forceful") + "";
        // Read only for logging; nothing below uses it.
        String adsModeCode = remoteConfig.getString("apk_extractor_ads") + "";

        AppLog.log("Config", configVersion + "  --  " + isVersionForceful);
        AppLog.log("ConfigCurrent", ""+currentVersion);
        AppLog.log("ConfigCurrent", ""+adsModeCode);

        // Both the version and the forceful flag must be non-empty; otherwise the user goes
        // straight on.
        if (configVersion.length() > 0 && isVersionForceful.length() > 0) {
            AppLog.log("ConfigCurrentCompare", currentVersion + " VS " + Double.valueOf(configVersion));
            AppLog.log("ConfigCurrentCompared", (currentVersion < Double.parseDouble(configVersion)) + "");

            // Example: a remote "2.1" gives 2.0 < 2.1 and shows a prompt, while "2.0" does not and
            // opens MainActivity.
            if (currentVersion < Double.parseDouble(configVersion)) {

                // With "1" the dialog cannot be cancelled and its only button leads to the store
                // and finishes, so the app cannot be entered.
                if (isVersionForceful.equalsIgnoreCase("1")) {
                    AppLog.log("UpdateVersion", "ForceFull");
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle("Update");
                    builder.setMessage("We've released a new version of the app. Please update to continue.");
                    builder.setPositiveButton("Ok, Take me to Google Play", (dialog, id) -> {
                        dialog.dismiss();
                        openPlayStore();
                        finish();
                    });
                    Dialog alert = builder.create();
                    alert.setCancelable(false);
                    alert.show();

                } else {
                    // With "0" the user may cancel and continue; the return keeps the
                    // openMainActivity call below from running while the dialog is open.
                    if (isVersionForceful.equalsIgnoreCase("0")) {
                        AppLog.log("UpdateVersion", "Not Force");
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle("Update");
                        builder.setMessage(appContext.getResources().getString(R.string.we_have_released_an_update));
                        builder.setPositiveButton("Ok, Take me to Google Play", (dialog, id) -> {
                            dialog.dismiss();
                            openPlayStore();
                            finish();
                        });
                        builder.setNegativeButton("Cancel", (dialog, id) -> {
                            dialog.dismiss();
                            openMainActivity();
                        });
                        Dialog alert = builder.create();
                        alert.setCancelable(false);
                        alert.show();
                        return;
                    }
                    // Any other flag value skips the prompt entirely.
                    openMainActivity();
                }
            } else {
                openMainActivity();
            }

        } else {
            openMainActivity();
        }

    }


    private void fetchRemoteConfig() {
        // The result of task.isSuccessful() is only logged; checkForUpdate runs whether or not it is true.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            AppLog.log("Config", task.isSuccessful() ? "Success" : "False");

            checkForUpdate();
        });
    }


    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses the market scheme for this app's own package; if nothing handles it the exception
        // is printed, and the callers still call finish().
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // Within 600 seconds of a fetch, later fetches reuse the cached values instead of
        // contacting the server.
        configSettings.setMinimumFetchIntervalInSeconds(600L);

        FirebaseRemoteConfigSettings remoteConfigSettings = configSettings.build();
        // The settings apply asynchronously; fetchRemoteConfig starts right after without waiting
        // for them.
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
    }


    private void openMainActivity() {
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself is kept, because the AlertDialog builders need an activity context.
        appContext = this;
        setContentView(R.layout.activity_splash);

        ActivityHelper activityHelper = new ActivityHelper(appContext);
        activityHelper.apply(true);

        currentVersion = 2.0;

        FirebaseApp.initializeApp(appContext);

        if (NetworkUtils.isNetworkAvailable(appContext)) {
            initRemoteConfig();
            fetchRemoteConfig();
        } else {
            // The no-argument Handler binds to the current thread's looper, the main thread in
            // onCreate.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                // The worker thread only posts openMainActivity back to the UI thread.
                Thread checkUpdate = new Thread(() -> runOnUiThread(() -> openMainActivity()));
                checkUpdate.start();
            }, 3000);
        }
    }
}
