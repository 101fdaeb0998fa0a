/*
 * Wraps one installed package's PackageInfo, adding a lazily loaded label, icon and APK size,
 * status bits derived from the application flags, and helpers for copying the APK. Icons are
 * cached as PNG files in the cache folder, named by package and version code. getIcon reads that
 * cache first; otherwise it loads the icon from the package manager and saves it with a background
 * task. Instances sort by label, ignoring case, and are equal when their package names match.
 */
package com.selletor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.selletor.files.FileSizeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import selletor.apkextractor.generator.R;

public class AppInfo implements Comparable<AppInfo>{
    private Context context;

    private PackageInfo packageInfo;
    private long apkSize;

    private String label;
    public Drawable icon;
    // Status bits: 1 installed, 2 system, 4 updated system app, 8 disabled
    private int status;

    /**
     * Static, so every instance shares it; it is filled from the first app found without an icon
     * resource.
     */
    private static Drawable defaultIcon;

    public AppInfo(Context context, PackageInfo packageInfo) {
        this.context = context;
        setPackageInfo(packageInfo);
    }

    /**
     * Leaves icon null when no cached PNG exists, which lets getIcon fall through to the package
     * manager.
     */
    private void loadCachedIcon() {
        File cacheFile = ApkFiles.cacheFile(context, getIconFileName());
        if(cacheFile.exists()) {
            icon = Drawable.createFromPath(cacheFile.getAbsolutePath());
        }
    }

    private void saveIconInBackground() {
        new IconSaveTask().execute(this);
    }

    @Override
    public int compareTo(AppInfo appInfo) {
        return getLabel().compareToIgnoreCase(appInfo.getLabel());
    }

    /**
     * Missing values become empty strings, and placeholders absent from the template are simply
     * skipped; for example "{package_name}.apk" for package "com.x" becomes "com.x.apk".
     */
    public String fillTemplate(String template) {
        String appName = getLabel();
        if(appName == null) {
            appName = "";
        }

        String versionName = getVersionName();
        if(versionName == null) {
            versionName = "";
        }

        String packageName = getPackageName();
        if(packageName == null) {
            packageName = "";
        }

        return template
                .replace("{app_name}", appName)
                .replace("{version_name}", versionName)
                .replace("{package_name}", packageName);
    }

    public void copyApk(Context context, File outputFile, FileSizeFormatter.FileCopyListener fileCopyListener) {
        File apkFile = new File(packageInfo.applicationInfo.sourceDir);

        // A copy is treated as done when only the file lengths match; with a null listener the
        // copy always runs. Both callbacks fire before this method returns.
        if(outputFile.exists() && apkFile.length() == outputFile.length() && fileCopyListener != null) {
            fileCopyListener.onProgress(context, 1.0f);
            fileCopyListener.onComplete(context, true);
            return;
        }

        // The output file is prepared before copying starts.
        FileSizeFormatter.prepareFile(outputFile);
        FileSizeFormatter.copyFile(context, apkFile, outputFile, fileCopyListener);
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
        // A disabled app gets only bit 8; an enabled app gets 1 or 2, plus 4 if updated. An
        // enabled, updated system app therefore ends with status 6.
        if(packageInfo.applicationInfo.enabled) {
            if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                status |= 2;
            } else {
                status |= 1;
            }

            if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                status |= 4;
            }
        } else {
            status |= 8;
        }
    }

    /**
     * Compares lengths only, not contents.
     */
    public boolean isApkCopied(File outputFile) {
        File apkFile = new File(packageInfo.applicationInfo.sourceDir);

        return outputFile.exists() && outputFile.length() == apkFile.length();
    }

    @Override
    public boolean equals(Object appInfoInstance) {
        if(appInfoInstance != null && appInfoInstance instanceof AppInfo) {
            return packageInfo.packageName.equals(((AppInfo)appInfoInstance).packageInfo.packageName);
        } else {
            return false;
        }
    }

    public String getLabel() {
        if(label == null) {
            // Loaded once through the package manager and reused afterwards; compareTo and the
            // adapter's filter call this repeatedly.
            label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        }

        return label;
    }

    public Drawable getIcon() {
        // Try to load from cache
        if(icon == null) {
            loadCachedIcon();
        }

        // If failed to load from cache,
        // get drawable from os
        if(icon == null) {
            // A resource id of 0 means the app declares no icon of its own.
            if(packageInfo.applicationInfo.icon != 0) {
                // We got icon from os, so save it to cache
                icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                saveIconInBackground();
            } else {
                // We dont have icon in any of resource location
                // so use default icon
                if(defaultIcon == null) {
                    // loadIcon returns the system's default icon here, which is stored once and
                    // shared.
                    defaultIcon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                }
                icon = defaultIcon;
            }
        }

        return icon;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }

    public long getApkSize() {
        // Zero doubles as "not loaded yet", so a missing or empty file is measured again on every
        // call.
        if(apkSize == 0) {
            apkSize = new File(packageInfo.applicationInfo.publicSourceDir).length();
        }
        return apkSize;
    }
    public String getStatusText() {
        // Checked in the order disabled, updated, system, installed, so status 6 reads "UPDATED
        // APP".
        if((status & 8) != 0) {
            return "DISABLED APP";
        } else if((status & 4) != 0) {
            return "UPDATED APP";
        } else if((status & 2) != 0) {
            return "SYSTEM APP";
        } else {
            return "INSTALLED APP";
        }
    }

    public int getStatusColor() {
        int colorId = R.color.user_app_color;
        if((status & 8) != 0) {
            colorId = R.color.disabled_app_color;
        } else if((status & 4) != 0) {
            colorId = R.color.updated_app_color;
        } else if((status & 2) != 0) {
            colorId = R.color.system_app_color;
        }

        return context.getResources().getColor(colorId);
    }

    public String getVersionName() {
        return packageInfo.versionName;
    }

    public String getIconFileName() {
        // For example "com.x_12.png"; Locale.ENGLISH keeps the digits ASCII whatever the device
        // locale.
        return String.format(Locale.ENGLISH, "%s_%d.png", getPackageName(), getVersionCode());
    }

    public String getKey() {
        // Package name and version code are joined without a separator.
        return getPackageName() + getVersionCode();
    }

    public int getStatus() {
        return status;
    }

    public int getVersionCode() {
        return packageInfo.versionCode;
    }

    /**
     * Uses the outer instance's context; only BitmapDrawable icons are written, and other drawable
     * types produce no PNG data.
     */
    private class IconSaveTask extends AsyncTask<AppInfo, Void, Void> {
        @Override
        public Void doInBackground(AppInfo... appInfos) {
            AppInfo appInfo = appInfos[0];
            File outputFile = ApkFiles.cacheFile(context, appInfo.getIconFileName());
            FileSizeFormatter.prepareFile(outputFile);

            if(appInfo.icon instanceof BitmapDrawable) {
                try {
                    // An IOException is printed and ignored, leaving the icon in memory only.
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    ((BitmapDrawable)appInfo.icon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
