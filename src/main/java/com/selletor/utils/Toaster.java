/*
 * Shows a short toast through runOnUiThread, so it can be called from any thread.
 */
package com.selletor.utils;

import android.app.Activity;
import android.widget.Toast;

public class Toaster {
    public static void show(Activity activity, String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}
