/*
 * Robolectric tests of extracting an installed app's APK. Each test installs the Maps app through
 * AppStart, launches MainActivity and presses Save or Share on that app's sheet. It then checks
 * the copied file from ApkFiles.externalFile, the snackbar text and which activity was started.
 * Results only show up after looper work runs, so the tests wait with AppStart.idleUntil before
 * asserting. Other tests call ApkExtractor and FileSizeFormatter directly, to cover a failed copy
 * ending a batch, a missing source, file-name sanitizing and size formatting. One test checks that
 * ActivityDetail shows device info again after it is recreated.
 */
package com.selletor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selletor.files.FileSizeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import selletor.apkextractor.generator.R;

@RunWith(RobolectricTestRunner.class)
public class ExtractTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The source APK of the Maps app installed before each test. Tests compare the copy's bytes
     * against it, or delete it to make the copy fail.
     */
    private File apk;
    private MainActivity main;
    private ListView list;

    @Before
    public void startWithAnApp() throws Exception {
        // The label and version given here produce the saved file name "Maps 1.2.apk" that later
        // asserts ask externalFile for.
        apk = AppStart.installApp("Maps", "com.example.maps", "1.2", 150000);
        main = AppStart.launch();
        list = main.findViewById(R.id.layoutApps);
    }

    /**
     * Waits until the activity under test has started something, then takes that intent off
     * Robolectric's queue, so a later peek does not see it again.
     */
    private Intent awaitStarted() {
        AppStart.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void saveCopiesTheApkAndOpensTheDetails() throws Exception {
        // Save starts the copy, and the details screen opens only after the copy finishes, which
        // is why the test waits with awaitStarted.
        AppListTest.openSheet(list, "com.example.maps").findViewById(R.id.btnSave).performClick();
        Intent details = awaitStarted();

        File saved = ApkFiles.externalFile("Maps 1.2.apk");
        // Comparing every byte shows the file was fully copied, not just created.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(ActivityDetail.class.getName(), details.getComponent().getClassName());
        TextView snackbarText = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Saved at " + saved.getAbsolutePath(), snackbarText.getText().toString());
    }

    @Test
    public void shareSendsTheSavedFileThroughTheFileProvider() throws Exception {
        // Registers an activity for ACTION_SEND in the default category with any MIME type, so the
        // share intent has a handler that resolves it.
        ComponentName handler = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);

        AppListTest.openSheet(list, "com.example.maps").findViewById(R.id.btnShare).performClick();
        Intent send = awaitStarted();

        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File saved = ApkFiles.externalFile("Maps 1.2.apk");
        // The stream must be the content URI from the app's FileProvider authority for the saved
        // file, not a path to the file.
        assertEquals(FileProvider.getUriForFile(app, "selletor.apkextractor.generator.fileprovider", saved), stream);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void saveAsksForStorageAndGoesOnOnlyWhenAllowed() {
        // Storage is denied, so Save must first ask for it. The first answer is a denial, so
        // nothing may start and no file may be written.
        shadowOf(app).denyPermissions(AppStart.STORAGE);
        AppListTest.openSheet(list, "com.example.maps").findViewById(R.id.btnSave).performClick();
        AppStart.answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertFalse(ApkFiles.externalFile("Maps 1.2.apk").exists());

        // The second attempt is granted, and only then does the save go on to the details screen.
        AppListTest.openSheet(list, "com.example.maps").findViewById(R.id.btnSave).performClick();
        AppStart.answerPermission(main, PackageManager.PERMISSION_GRANTED);
        assertEquals(ActivityDetail.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedSaveSaysSoAndOpensNothing() {
        // Deleting the source makes the copy fail. The app must then show the failure snackbar
        // with the target path and start nothing.
        apk.delete();
        AppListTest.openSheet(list, "com.example.maps").findViewById(R.id.btnSave).performClick();
        // A failed save starts no activity, so the test waits for the snackbar view to appear
        // instead.
        AppStart.idleUntil(() -> main.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView snackbarText = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Could not save " + ApkFiles.externalFile("Maps 1.2.apk").getAbsolutePath(), snackbarText.getText().toString());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void aFailedCopyEndsTheChainOfSeveralApps() throws Exception {
        AppStart.installApp("Zebra", "com.example.zebra", "7.1", 8000);
        PackageManager manager = app.getPackageManager();
        // Two apps are queued for one ApkExtractor started at index 0, and the first app's source
        // is deleted so its copy fails.
        AppInfo[] apps = {new AppInfo(main, manager.getPackageInfo("com.example.maps", 0)),
                new AppInfo(main, manager.getPackageInfo("com.example.zebra", 0))};
        apk.delete();
        AtomicReference<String> reported = new AtomicReference<>();
        ApkExtractor extractor = new ApkExtractor(apps, 0);
        // The AtomicReference carries the success flag and output path from whatever thread calls
        // the listener to the test thread.
        extractor.setListener((task, success, outputPath) -> reported.set(success + " " + outputPath));
        extractor.start(main);
        AppStart.idleUntil(() -> reported.get() != null);
        assertEquals("false " + ApkFiles.externalFile("Maps 1.2.apk").getAbsolutePath(), reported.get());
        // Checks that the failure ended the chain: the second app's file was never written.
        assertFalse(ApkFiles.externalFile("Zebra 7.1.apk").exists());
    }

    @Test
    public void copyOfAMissingFileCompletesWithFailure() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // copyFile reports through FileCopyListener. Only onComplete matters here: a missing
        // source must end with false rather than throw.
        FileSizeFormatter.copyFile(main, new File(app.getFilesDir(), "missing.apk"), new File(app.getFilesDir(), "out.apk"),
                new FileSizeFormatter.FileCopyListener() {
                    @Override
                    public void onProgress(Context context, float fraction) {
                    }

                    @Override
                    public void onComplete(Context context, boolean success) {
                        result.set(success);
                    }
                });
        AppStart.idleUntil(() -> result.get() != null);
        assertFalse(result.get());
    }

    @Test
    public void fileNamesAndSizes() {
        // Each of / \ : * ? " < > becomes the given "_", while spaces and dots stay.
        assertEquals("a_b_c_d_e_f_g_h_i.apk", FileSizeFormatter.sanitizeFileName("a/b\\c:d*e?f\"g<h>i.apk", "_"));
        assertEquals("Maps 1.2.apk", FileSizeFormatter.sanitizeFileName("Maps 1.2.apk", "_"));
        // Sizes step by 1024 with one decimal above bytes. 1023 stays "1023 B", 1024 gives "1.0
        // KB", 1572864 = 1.5 × 1048576 gives "1.5 MB", and 2147483648 = 2 × 1073741824 gives "2.0
        // GB".
        assertEquals("0 B", FileSizeFormatter.formatSize(0));
        assertEquals("1023 B", FileSizeFormatter.formatSize(1023));
        assertEquals("1.0 KB", FileSizeFormatter.formatSize(1024));
        assertEquals("1.5 MB", FileSizeFormatter.formatSize(1572864));
        assertEquals("2.0 GB", FileSizeFormatter.formatSize(2147483648L));
    }

    @Test
    public void detailsShowTheDeviceAlsoWhenRecreated() {
        // Sets Build.MODEL to a known value for this test.
        ShadowBuild.setModel("Test Phone");
        // recreate() destroys the activity and builds a new one, so these checks run against the
        // fields the rebuilt instance filled in.
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class).setup().recreate().get();
        assertEquals("Test Phone", ((TextView) detail.findViewById(R.id.tvModel)).getText().toString());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), ((TextView) detail.findViewById(R.id.tvOsSdkVersion)).getText().toString());
        assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.viewVersionDetail).getVisibility());
    }
}
