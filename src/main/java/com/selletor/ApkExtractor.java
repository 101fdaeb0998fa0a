/*
 * Copies the APK of each selected app one after another under a single progress dialog for the
 * whole batch. start sums every app's size and calls extractNext, which chooses an output file and
 * passes it to AppInfo.copyApk with this object as the copy listener. Through onProgress and
 * onComplete, the copy either advances to the next app or ends the batch. index, doneBytes and
 * outputFiles are shared by these callbacks, so start must run before any callback arrives.
 */
package com.selletor;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;

import com.selletor.files.FileSizeFormatter;
import com.selletor.ui.ExtractProgressDialog;

import java.io.File;

import selletor.apkextractor.generator.R;

public class ApkExtractor implements FileSizeFormatter.FileCopyListener {
    ExtractProgressDialog progressDialog;

    AppInfo[] apps;
    /**
     * Position of the app being copied; start sets it to -1 so that the first extractNext
     * increments it to 0.
     */
    int index;

    /**
     * Only the value 1 is checked, in extractNext, where it allows falling back to the cache
     * folder.
     */
    int storageMode;
    File[] outputFiles;

    /**
     * Sum of the sizes of apps already fully copied; onProgress adds the partial bytes of the
     * current app to it.
     */
    long doneBytes;
    long totalBytes;

    ExtractListener listener;

    public ApkExtractor(AppInfo[] apps, int storageMode) {
        this.apps = apps;
        this.storageMode = storageMode;

        outputFiles = new File[apps.length];
    }

    public void start(Context context) {
        doneBytes = 0;
        totalBytes = 0;

        for (AppInfo appInfo : apps) {
            totalBytes += appInfo.getApkSize();
        }

        progressDialog = new ExtractProgressDialog(context, context.getString(R.string.extracting), R.layout.progress_dialog);
        progressDialog.show();

        index = -1;
        extractNext(context);
    }

    @Override
    public void onProgress(Context context, float fraction) {
        // Example: 10 MB already done, current app 4 MB at fraction 0.5 gives 2 MB copied, and
        // with a 20 MB total the dialog shows (10+2)/20 = 0.6.
        long copiedBytes = (long)(apps[index].getApkSize() * fraction);
        float totalPercentage = (float)(doneBytes + copiedBytes) / (float) totalBytes;
        progressDialog.setProgress(totalPercentage);
    }

    @Override
    public void onComplete(Context context, boolean success) {
        // A failure or the last file ends the chain. Either way the files tried so far are
        // media-scanned and the listener receives the first file's path.
        if(success && index < apps.length - 1) {
            // The finished app's size must be added before advancing, or the next app's progress
            // would start from too low a base.
            doneBytes += apps[index].getApkSize();
            extractNext(context);
        } else {
            // index + 1 entries cover every file tried so far, including a failed current one, so
            // filePaths[0] is always the first app's output.
            final String[] filePaths = new String[index + 1];
            for (int i = 0; i < filePaths.length; i++) {
                filePaths[i] = outputFiles[i].getAbsolutePath();
            }

            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediaScannerConnection.scanFile(context, filePaths, null, null);
                }
            });

            progressDialog.dismiss();
            if(listener != null) {
                listener.onFinished(this, success, filePaths[0]);
            }
        }
    }

    public void setListener(ExtractListener listener) {
        this.listener = listener;
    }

    public void extractNext(Context context) {
        index++;
        // Once index passes the last app this does nothing.
        if(index < apps.length) {
            AppInfo app = apps[index];

            // Example: label "Notes" and version "1.2" give "Notes 1.2.apk", which is then
            // sanitized with "_" as the replacement.
            String outputFileName =
                    app.fillTemplate("{app_name} {version_name}.apk");

            outputFileName = FileSizeFormatter.sanitizeFileName(outputFileName, "_");

            outputFiles[index] = ApkFiles.externalFile(outputFileName);

            // Storage mode 1 falls back to the cache folder unless a matching copy already exists
            if (storageMode == 1 &&
                    ! app.isApkCopied(outputFiles[index])){
                outputFiles[index] = ApkFiles.cacheFile(context, outputFileName);
            }

            progressDialog.setMessage(app.getLabel());
            // copyApk may call onComplete synchronously when a matching copy exists, which
            // re-enters extractNext, so a run of already-copied apps is handled by nested calls.
            app.copyApk(context, outputFiles[index], this);
        }
    }


    /**
     * Receives the success flag and the first output file's path once the batch stops.
     */
    public static interface ExtractListener {
        public void onFinished(ApkExtractor extractor, boolean success, String outputPath);
    }
}
