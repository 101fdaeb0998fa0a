/*
 * Sends a message to the debug log under the given tag.
 */
package com.selletor.utils;

import android.util.Log;

public class AppLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
