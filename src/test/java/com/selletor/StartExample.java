/*
 * A runnable example with no asserts. It launches MainActivity, prints the action bar title and
 * the app count, then has the list's adapter build every row and prints each row's four text
 * fields.
 */
package com.selletor;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selletor.apkextractor.generator.R;

/**
 * Starts the app as Android would, in Robolectric, and prints the rows of the app list that
 * the screen then shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity main = AppStart.launch();
        ListView list = main.findViewById(R.id.layoutApps);
        ListAdapter adapter = list.getAdapter();
        System.out.println(main.getSupportActionBar().getTitle() + ": " + adapter.getCount() + " apps");
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, whatever
            // is on screen.
            View row = adapter.getView(i, null, list);
            System.out.println(text(row, R.id.tvAppNameTitle) + " | " + text(row, R.id.tvAppName)
                    + " | " + text(row, R.id.tvAppVersion) + " | " + text(row, R.id.tvAppSize));
        }
    }

    /**
     * Each id must name a TextView in the row, or the cast or the getText call fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
