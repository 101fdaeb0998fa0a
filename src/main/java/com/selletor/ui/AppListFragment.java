/*
 * Lists installed apps and lets the user share, save, inspect or open any of them. loadApps builds
 * AppInfo objects for every installed package on a background thread, then on the UI thread sorts
 * them by sortMode and hands them to an AppListAdapter. Tapping a row opens a bottom sheet whose
 * Share and Save buttons call exportApps, which secures storage permission, locks orientation and
 * runs an ApkExtractor with this fragment as its listener. onFinished then restores orientation
 * and, guided by the shareMode and selectedApp that the sheet set, either shares the file or
 * reports where it was saved.
 */
package com.selletor.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.selletor.ApkExtractor;
import com.selletor.AppInfo;
import com.selletor.AppListAdapter;
import com.selletor.MainActivity;
import com.selletor.files.FileSizeFormatter;
import com.selletor.permission.PermissionHelper;
import com.selletor.utils.AppLog;
import com.selletor.utils.AppUtils;
import com.selletor.utils.SearchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import selletor.apkextractor.generator.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class AppListFragment extends Fragment implements ApkExtractor.ExtractListener {


    /**
     * Set in onAttach and cast to Activity in several places, so the host must be an Activity.
     */
    private Context context;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ListView listView;
    /**
     * Expects every row view to carry its AppInfo as a tag under R.string.app_name; the adapter
     * receives this listener in onAppsLoaded.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Replaced as a whole on the UI thread after each load, never filled in place.
     */
    private ArrayList<AppInfo> appList;
    private AppListAdapter adapter;
    /**
     * The most recently tapped app; shareFile uses its label in the share text.
     */
    private AppInfo selectedApp;
    /**
     * Values 0 to 3 select label ascending, label descending, size ascending and size descending;
     * any other value sorts by package name.
     */
    private int sortMode;
    /**
     * Reset to false whenever a sheet opens and set true only by Share, so onFinished shares only
     * exports started from that button.
     */
    private boolean shareMode;
    private View parentView;

    /**
     * The row listener is created once here, so every adapter built later shares it.
     */
    public AppListFragment() {
        appList = new ArrayList<>();
        sortMode = 0;
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedApp = (AppInfo) v.getTag(R.string.app_name);
                showAppDialog(selectedApp);
            }
        };

    }

    /**
     * A new sheet is inflated on every tap and kept in optionsSheet so the button handlers can
     * dismiss it.
     */
    private void showAppDialog(AppInfo app) {
        shareMode = false;
        optionsSheet = new BottomSheetDialog(context);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_dialog_confirm, null);
        optionsSheet.setContentView(sheetView);

        TextView appTitleText = sheetView.findViewById(R.id.tvAppTitle);
        appTitleText.setText(app.getLabel());
        TextView appPackageText = sheetView.findViewById(R.id.tvAppPackage);
        appPackageText.setText(app.getPackageName());

        TextView appTypeText = sheetView.findViewById(R.id.tvAppType);
        appTypeText.setText(app.getStatusText());
        appTypeText.setTextColor(app.getStatusColor());

        TextView appVersionText = sheetView.findViewById(R.id.tvAppVersion);
        appVersionText.setText(app.getVersionName());

        AppLog.log("DETAIL", app.getIconFileName());

        AppLog.log("DETAIL", app.getKey());
        AppLog.log("DETAIL", app.fillTemplate(app.getLabel()));
        AppLog.log("DETAIL", "" + app.getStatus());
        AppLog.log("DETAIL", "" + app.getVersionCode());
        TextView appSizeText = sheetView.findViewById(R.id.tvAppSize);
        appSizeText.setText(FileSizeFormatter.formatSize(app.getApkSize()));

        ImageView appLogoView = sheetView.findViewById(R.id.ivAppLogo);
        appLogoView.setImageDrawable(app.getIcon());

        Button btnShare = sheetView.findViewById(R.id.btnShare);
        // shareMode is set before exporting because onFinished reads it once extraction ends;
        // storage mode 0 goes through the permission check.
        btnShare.setOnClickListener(v -> {
            optionsSheet.dismiss();
            shareMode = true;
            exportApps(new AppInfo[]{app}, 0);
        });

        Button btnSave = sheetView.findViewById(R.id.btnSave);
        // Same export as Share, but shareMode keeps the false set when the sheet opened, so the
        // result is a snackbar.
        btnSave.setOnClickListener(v -> {
            optionsSheet.dismiss();
            exportApps(new AppInfo[]{app}, 0);
        });

        ImageView btnSettings = sheetView.findViewById(R.id.ivAppSettings);
        btnSettings.setOnClickListener(v -> {
            optionsSheet.dismiss();
            AppUtils.openAppSettings(app.getPackageName(), context);
        });

        Button btnOpen = sheetView.findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(v -> {
            optionsSheet.dismiss();
            AppUtils.launchApp(context, app.getPackageName());
        });

        optionsSheet.show();
    }

    /**
     * Storage mode 0 needs WRITE_EXTERNAL_STORAGE: if it is missing, it is requested and this call
     * returns; a grant reruns the same call, which checks again, and a denial ends silently. Other
     * modes skip the check.
     */
    private void exportApps(AppInfo[] appList, int storageMode) {
        if (storageMode == 0) {
            if (!PermissionHelper.hasPermission(
                    (Activity) context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionHelper.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        exportApps(appList, storageMode);
                    }
                });
                return;

            }
        }

        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // Orientation is locked just before the extractor starts and set back to unspecified in
        // onFinished, so the screen cannot rotate while it runs.
        ApkExtractor extractor = new ApkExtractor(appList, storageMode);
        extractor.setListener(this);
        extractor.start(context);
    }

    /**
     * Holds the sheet from the latest tap; it is replaced each time showAppDialog runs.
     */
    private BottomSheetDialog optionsSheet;

    /**
     * Called when the APK extraction process is finished.
     * We can get the status of the process and the final path of backup location.
     */
    @Override
    public void onFinished(ApkExtractor extractor, boolean success, String outputPath) {
        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // A failure reports outputPath and ignores shareMode; on success, shareMode alone picks
        // sharing over the snackbar and details screen.
        if (!success) {
            Snackbar.make(parentView, "Could not save " + outputPath, Snackbar.LENGTH_LONG).show();
        } else if (shareMode) {
            shareFile(outputPath);
        } else {
            Snackbar.make(parentView, "Saved at " + outputPath, Snackbar.LENGTH_LONG).show();
            // on complete call this when extraction is done//
            if (context instanceof MainActivity) {
                ((MainActivity) context).openDetails();
            }

        }
    }

    /**
     * Method to share our extracted apk file.
     */
    private void shareFile(String filePath) {

        AppLog.log("PATH", filePath);
        // This intent only carries title, subject and text; its extras are copied onto the
        // builder's intent further down.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("*/*");
        share.putExtra(
                Intent.EXTRA_TITLE, selectedApp.getLabel() + " via APK Extractor: "
                        + "\nhttp://play.google.com/store/apps/details?id="
                        + context.getPackageName());
        share.putExtra(Intent.EXTRA_SUBJECT, "Apk");
        share.putExtra(Intent.EXTRA_TEXT, selectedApp.getLabel() + " via APK Extractor: "
                + "\nhttp://play.google.com/store/apps/details?id="
                + context.getPackageName());
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // one of its configured paths, or getUriForFile throws.
        Uri apkURI = FileProvider.getUriForFile(context, "selletor.apkextractor.generator.fileprovider", new File(filePath));
        AppLog.log("SharedFileURI", "" + apkURI);
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
        builder.setType("*/*");
        builder.setStream(apkURI);
        Intent shareIntent = builder.getIntent();
        // The builder's intent already carries the stream and type; copying the extras adds the
        // text without removing the stream.
        shareIntent.putExtras(share);
        // Sharing starts only if some activity can handle the intent; otherwise nothing happens.
        if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(shareIntent);
        }
    }

    /**
     * Method to sort our apk list.
     */
    private void sortApps(int sortMode) {

        // Collections.sort is stable, so apps that compare equal keep the order the package list
        // gave them.
        Comparator<AppInfo> comparator = new AppComparator(sortMode);
        Collections.sort(appList, comparator);
    }

    private class AppComparator implements Comparator<AppInfo> {

        int sortMode;

        public AppComparator(int sortMode) {
            this.sortMode = sortMode;
        }

        @Override
        public int compare(AppInfo app1, AppInfo app2) {
            switch (sortMode) {

                case 0:
                    // Concatenating with "" turns each label into a String, so a null label
                    // compares as "null" instead of throwing.
                    return ("" + app1.getLabel()).compareTo("" + app2.getLabel()); // up
                case 1:
                    return ("" + app2.getLabel()).compareTo("" + app1.getLabel()); // down
                case 2:
                    // Sizes are divided by 1000 before comparing, so sizes within the same
                    // thousand tie: 1,499,000 and 1,499,999 both give 1499 and return 0.
                    return Integer.compare((int) (app1.getApkSize() / 1000), (int) (app2.getApkSize() / 1000));
                case 3:
                    return Integer.compare((int) (app2.getApkSize() / 1000), (int) (app1.getApkSize() / 1000));
                default:
                    return ("" + app1.getPackageName()).compareTo("" + app2.getPackageName());
            }
        }

    }

    /**
     * Method to load our apk list.
     */
    private void loadApps() {
        // Each call starts a fresh thread that reads every installed package with flags 0 and
        // builds an AppInfo for each before touching the UI.
        Thread appThread = new Thread(new Runnable() {
            public void run() {
                PackageManager manager = context.getPackageManager();
                List<PackageInfo> packageList = manager.getInstalledPackages(0);
                ArrayList<AppInfo> loadedApps = new ArrayList<>();
                for (int i = 0; i < packageList.size(); i++) {
                    AppInfo appInfo = new AppInfo(context, packageList.get(i));
                    loadedApps.add(appInfo);
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is swapped in on the UI thread, so onAppsLoaded always works
                        // with a complete list.
                        appList = loadedApps;
                        onAppsLoaded();
                    }
                });
            }

        });
        appThread.start();
    }

    /**
     * Initialization of our apk list
     */
    private void onAppsLoaded() {
        // Sorting happens before the adapter is built, and a new adapter replaces the old one on
        // every load.
        sortApps(sortMode);
        adapter = new AppListAdapter(context, appList, itemClickListener);
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call the fragment's sort menu callbacks would not run.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_apps, null);


        progressBar = view.findViewById(R.id.pBarEmpty);
        emptyText = view.findViewById(R.id.tvEmpty);
        listView = view.findViewById(R.id.layoutApps);
        parentView = view.findViewById(R.id.viewParent);
        // Loading starts only after the views are found, because onAppsLoaded uses listView and
        // progressBar.
        loadApps();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Search queries from MainActivity are trimmed and passed to the adapter's filter; they
        // are ignored until the first load has built an adapter.
        this.context = context;
        if (this.context instanceof MainActivity) {
            ((MainActivity) this.context).setSearchListener(new SearchListener() {
                @Override
                public void onSearch(String query) {
                    if (adapter != null)
                        adapter.getFilter().filter(query.trim());
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sorting, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A sort choice stores its mode and reloads every package rather than resorting the
        // current list; other items fall through to the superclass.
        switch (item.getItemId()) {

            case R.id.action_sort_up_alpha:
                sortMode = 0;
                loadApps();
                break;
            case R.id.action_sort_down_alpha:
                sortMode = 1;
                loadApps();
                break;
            case R.id.action_sort_up_size:
                sortMode = 2;
                loadApps();
                break;
            case R.id.action_sort_down_size:
                sortMode = 3;
                loadApps();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each of the four sort titles is retinted with colorTextSecondary every time the menu is
        // prepared.
        MenuItem upAlpha = menu.findItem(R.id.action_sort_up_alpha);
        upAlpha.setTitle(AppUtils.tintText(context, upAlpha.getTitle().toString(), context.getResources().getColor(R.color.colorTextSecondary)));

        MenuItem downAlpha = menu.findItem(R.id.action_sort_down_alpha);
        downAlpha.setTitle(AppUtils.tintText(context, downAlpha.getTitle().toString(), context.getResources().getColor(R.color.colorTextSecondary)));

        MenuItem upSize = menu.findItem(R.id.action_sort_up_size);
        upSize.setTitle(AppUtils.tintText(context, upSize.getTitle().toString(), context.getResources().getColor(R.color.colorTextSecondary)));

        MenuItem downSize = menu.findItem(R.id.action_sort_down_size);
        downSize.setTitle(AppUtils.tintText(context, downSize.getTitle().toString(), context.getResources().getColor(R.color.colorTextSecondary)));
    }


}
