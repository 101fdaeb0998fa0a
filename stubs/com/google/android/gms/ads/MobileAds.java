/*
 * Stand-in for Google Mobile Ads' entry point. No ad service is here to start.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here; the library starts the ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
