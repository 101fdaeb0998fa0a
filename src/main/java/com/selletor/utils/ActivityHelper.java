/*
 * Reads and writes three values in the private "app_settings" preferences. Every setter uses
 * apply, which writes to disk in the background while later reads in the same process already see
 * the new value.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored flags, kept in one preferences file.
 */
public class ActivityHelper {
    private static final String PREMIUM = "premium";
    private static final String INTERSTITIAL = "can_show_interstitial";
    private static final String VERSION_NAME = "version_name";

    private SharedPreferences preferences;

    public ActivityHelper(Context context) {
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public void setPremium(boolean premium) {
        preferences.edit().putBoolean(PREMIUM, premium).apply();
    }

    public boolean isPremium() {
        return preferences.getBoolean(PREMIUM, false);
    }

    /**
     * The exit dialog's "Yes" and "Already" store setPremium(true), after which it is not shown again.
     */
    public boolean isExitPromptDisabled() {
        // The exit prompt shares the premium flag, so it is disabled exactly when premium is set.
        return isPremium();
    }

    public boolean canShowInterstitial() {
        // False until a value has been stored.
        return preferences.getBoolean(INTERSTITIAL, false);
    }

    public void setInterstitialShown(boolean canShowAgain) {
        preferences.edit().putBoolean(INTERSTITIAL, canShowAgain).apply();
    }

    /**
     * Called at each start: whether an interstitial may be shown in this run.
     */
    public void apply(boolean canShowInterstitial) {
        // Only stores the flag through setInterstitialShown.
        setInterstitialShown(canShowInterstitial);
    }

    public void saveVersionName(String versionName) {
        preferences.edit().putString(VERSION_NAME, versionName).apply();
    }
}
