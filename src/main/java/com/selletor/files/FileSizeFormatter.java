/*
 * Static helpers with no shared state that turn names into file names, create target directories,
 * copy a file on a background thread and print sizes in 1024-based units. copyFile is the only
 * asynchronous one: it returns at once, and its progress and result reach the caller through the
 * listener on the main thread.
 */
package com.selletor.files;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers for the extracted APKs: names, copying and readable sizes.
 */
public class FileSizeFormatter {

    public interface FileCopyListener {
        void onProgress(Context context, float fraction);
        void onComplete(Context context, boolean success);
    }

    /**
     * Characters that a file name can't hold become the replacement.
     */
    public static String sanitizeFileName(String fileName, String replacement) {
        // Each backslash, slash, colon, star, question mark, quote, angle bracket, pipe or control
        // character is replaced on its own; for example, "A/B:C" with "_" becomes "A_B_C".
        return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", replacement);
    }

    public static void prepareFile(File file) {
        // Creates only the missing parent directories, not the file itself.
        file.getParentFile().mkdirs();
    }

    /**
     * Copies off the UI thread; the listener is called on the main thread.
     */
    public static void copyFile(Context context, File source, File target, FileCopyListener listener) {
        // A handler on the main looper makes every listener call run on the UI thread, whichever
        // thread copyFile was called from.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean success;
            // try-with-resources closes both streams on success and on failure.
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                long total = source.length();
                long copied = 0;
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                    // With a total of 0 the fraction is 1, not a division by zero; a 3000-byte
                    // file is read in one pass and reports 1.0.
                    float fraction = total > 0 ? (float) copied / total : 1f;
                    if (listener != null) {
                        // Posts once per buffer, so a 1 MB file queues 16 progress calls, each
                        // with the fraction it captured.
                        mainHandler.post(() -> listener.onProgress(context, fraction));
                    }
                }
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
            // success is assigned in two branches and so is not effectively final; the lambda
            // needs this copy.
            boolean result = success;
            if (listener != null) {
                mainHandler.post(() -> listener.onComplete(context, result));
            }
        }).start();
    }

    /**
     * A readable size, such as "1.5 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The unit is the whole power of 1024: 1536 bytes gives log(1536)/log(1024) ≈ 1.06, so 1,
        // which is "K", and 1536/1024 prints as "1.5 KB". Locale.ENGLISH keeps the decimal point a
        // dot.
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
