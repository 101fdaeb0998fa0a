/*
 * Robolectric tests of the main app list. Three apps with APK files of known size are installed
 * before each start, and the tests read the list's rows through its adapter to check labels,
 * package names, versions, sizes, the search filter, the sort menu and each app's sheet with its
 * launch and settings buttons. Work that finishes on other threads is awaited with
 * AppStart.idleUntil.
 */
package com.selletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selletor.ui.AppListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import selletor.apkextractor.generator.R;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private MainActivity main;
    private ListView list;

    @Before
    public void startWithApps() throws Exception {
        // The sizes make the order by size (Maps 3000, Zebra 8000, Camera 20000) differ from the
        // order by label (Camera, Maps, Zebra), so each sort gives its own order.
        AppStart.installApp("Maps", "com.example.maps", "1.2", 3000);
        AppStart.installApp("Zebra", "com.example.zebra", "7.1", 8000);
        AppStart.installApp("Camera", "com.example.camera", "4.0", 20000);
        main = AppStart.launch();
        list = main.findViewById(R.id.layoutApps);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows' texts, leaving out the app itself, whose APK is the host's. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so every item can be read
            // without the list being laid out.
            View row = adapter.getView(i, null, list);
            // Keeps only the test packages.
            if (text(row, R.id.tvAppName).startsWith("com.example.")) {
                rows.add(text(row, R.id.tvAppNameTitle) + "|" + text(row, R.id.tvAppName) + "|" + text(row, R.id.tvAppVersion) + "|" + text(row, R.id.tvAppSize));
            }
        }
        return rows;
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (String row : rows()) {
            // The label is the text before the first '|'.
            labels.add(row.substring(0, row.indexOf('|')));
        }
        return labels;
    }

    @Test
    public void listShowsEachInstalledAppSortedByLabel() {
        // Sizes are 1024-based with one decimal: 20000/1024 ≈ 19.53 gives 19.5 KB, 3000/1024 ≈
        // 2.93 gives 2.9 KB, and 8000/1024 ≈ 7.81 gives 7.8 KB.
        assertEquals(Arrays.asList(
                "Camera|com.example.camera|4.0|19.5 KB",
                "Maps|com.example.maps|1.2|2.9 KB",
                "Zebra|com.example.zebra|7.1|7.8 KB"), rows());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.llMain) instanceof AppListFragment);
    }

    @Test
    public void searchNarrowsByLabelIgnoringCase() {
        shadowOf(main).clickMenuItem(R.id.menuSearch);
        EditText search = main.findViewById(R.id.edSearch);
        search.setText("mAP");
        // "mAP" matches only Maps when case is ignored; the filter result arrives later, so the
        // test waits for the count.
        AppStart.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Maps"), labels());

        search.setText("");
        // An empty query brings back all four rows: the three test apps plus the app itself.
        AppStart.idleUntil(() -> list.getAdapter().getCount() == 4);
    }

    private List<String> sortedBy(int itemId) {
        ListAdapter before = list.getAdapter();
        shadowOf(main).clickMenuItem(itemId);
        // A new adapter object is the sign that sorting has finished; the count alone would not
        // change.
        AppStart.idleUntil(() -> list.getAdapter() != before);
        return labels();
    }

    @Test
    public void eachSortItemOrdersTheList() {
        // Size sorts go by the installed byte counts: ascending gives Maps, Zebra, Camera.
        assertEquals(Arrays.asList("Zebra", "Maps", "Camera"), sortedBy(R.id.action_sort_down_alpha));
        assertEquals(Arrays.asList("Camera", "Maps", "Zebra"), sortedBy(R.id.action_sort_up_alpha));
        assertEquals(Arrays.asList("Maps", "Zebra", "Camera"), sortedBy(R.id.action_sort_up_size));
        assertEquals(Arrays.asList("Camera", "Zebra", "Maps"), sortedBy(R.id.action_sort_down_size));
    }

    /** Opens the sheet from the row selector of the app with that package. */
    static View openSheet(ListView list, String packageName) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (text(row, R.id.tvAppName).equals(packageName)) {
                // The sheet opens from the row's tvAppSelector, and the latest dialog is taken as
                // the sheet; the root of its btnOpen view is the sheet view.
                row.findViewById(R.id.tvAppSelector).performClick();
                return ShadowDialog.getLatestDialog().findViewById(R.id.btnOpen).getRootView();
            }
        }
        throw new AssertionError(packageName + " is not listed");
    }

    @Test
    public void sheetShowsTheAppAndItsButtonsStartTheirIntents() {
        ComponentName launcher = new ComponentName("com.example.maps", "com.example.maps.Main");
        // A launcher activity with a MAIN/LAUNCHER filter gives the maps package a launch intent,
        // so the Open button has a component to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);

        View sheet = openSheet(list, "com.example.maps");
        assertEquals("Maps", text(sheet, R.id.tvAppTitle));
        assertEquals("com.example.maps", text(sheet, R.id.tvAppPackage));
        assertEquals("INSTALLED APP", text(sheet, R.id.tvAppType));
        assertEquals("1.2", text(sheet, R.id.tvAppVersion));
        assertEquals("2.9 KB", text(sheet, R.id.tvAppSize));

        sheet.findViewById(R.id.btnOpen).performClick();
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());

        // The sheet is opened again before the settings button is clicked.
        openSheet(list, "com.example.maps").findViewById(R.id.ivAppSettings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data string is the "package:" URI built from the package name.
        assertEquals("package:com.example.maps", settings.getDataString());
    }
}
