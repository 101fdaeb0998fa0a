/*
 * Keeps each pending request's callback in a static map, keyed by a request code drawn from a
 * counter that starts at 100, so several requests can be open at once and each answer reaches its
 * own callback. The activity must forward its onRequestPermissionsResult here, and each entry is
 * removed once it is answered.
 */
package com.selletor.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for a permission and hands the user's answer to the caller's callback.
 */
public class PermissionHelper {
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int nextRequestCode = 100;

    public interface PermissionCallback {
        /**
         * @param result the grant result, 0 (PackageManager.PERMISSION_GRANTED) when granted
         */
        void onResult(int result);
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        // Each request takes a new code, and codes are never reused in the process.
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Called from the activity's onRequestPermissionsResult; other request codes are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        // Removed before the callback runs, so a repeated delivery for the same code is ignored.
        pending.remove(requestCode);
        // An empty result array counts as denied.
        callback.onResult(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
    }
}
