/*
 * Builds File paths inside one fixed subfolder, either under external storage or under the app's
 * cache directory. A null fileName returns the folder itself.
 */
package com.selletor;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ApkFiles {

    /**
     * Public, static and mutable; both methods read it, so changing it moves both locations.
     */
    public static String folderName = "SelletorApkExtractor/";

    public static File externalFile(String fileName) {
        File appFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), folderName);
        if(fileName != null) {
            appFile = new File(appFile, fileName);
        }

        return appFile;
    }

    public static File cacheFile(Context context, String fileName) {
        File appFile = new File(context.getCacheDir().getAbsoluteFile(), folderName);
        if(fileName != null) {
            appFile = new File(appFile, fileName);
        }

        return appFile;
    }
}
