/*
 * Robolectric test of the status text and colour that AppInfo derives from a package's enabled
 * flag and ApplicationInfo flags. assertStatus builds a PackageInfo with only those fields set and
 * compares both outputs, checking the colour against the resolved value of the colour resource.
 */
package com.selletor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selletor.apkextractor.generator.R;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    private static void assertStatus(boolean enabled, int flags, String text, int colorId) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.enabled = enabled;
        info.applicationInfo.flags = flags;
        AppInfo app = new AppInfo(context, info);
        assertEquals(text, app.getStatusText());
        assertEquals(context.getResources().getColor(colorId), app.getStatusColor());
    }

    @Test
    public void statusIsDisabledBeforeUpdatedBeforeSystemBeforeInstalled() {
        int system = ApplicationInfo.FLAG_SYSTEM;
        int updated = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        // The four cases change one input at a time: system and updated flags with the app
        // disabled still read DISABLED, enabling it gives UPDATED, dropping the updated flag gives
        // SYSTEM, and no flags give INSTALLED.
        assertStatus(false, system | updated, "DISABLED APP", R.color.disabled_app_color);
        assertStatus(true, system | updated, "UPDATED APP", R.color.updated_app_color);
        assertStatus(true, system, "SYSTEM APP", R.color.system_app_color);
        assertStatus(true, 0, "INSTALLED APP", R.color.user_app_color);
    }
}
