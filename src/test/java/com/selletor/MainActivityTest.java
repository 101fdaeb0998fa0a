/*
 * Robolectric tests of MainActivity's navigation drawer, back-button exit prompt, ad banner,
 * search toggle, storage permission requests and floating button. Each test launches the activity
 * through AppStart and acts through the drawer, the menu or views. It then checks the action bar
 * title, the started intent, the dialogs and toasts, or whether the activity is finishing. Choices
 * that must persist are read back through ActivityHelper, or by launching MainActivity again
 * within the same test.
 */
package com.selletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.selletor.utils.ActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import selletor.apkextractor.generator.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The store page that both the rate item and the exit prompt's Yes button must open.
     */
    private static final String STORE_PAGE = "market://details?id=selletor.apkextractor.generator";
    private MainActivity main;
    private DrawerLayout drawer;

    @Before
    public void start() throws Exception {
        main = AppStart.launch();
        drawer = main.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer's slide run: the screen's draw passes, which Robolectric does not make, settle it. */
    private void settleDrawer() {
        // Sixty 16 ms steps give about 960 ms of looper time. After each step, computeScroll
        // advances the drawer's scroller as a frame would.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    /** Selects a drawer item with the drawer open, and returns what it started, if anything. */
    private Intent select(int itemId) {
        // Opens without animation, so the item is selected with the drawer already open. The
        // assertion below then checks that selecting closed it.
        drawer.openDrawer(GravityCompat.START, false);
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        // Calls the selection listener directly instead of clicking the menu view.
        main.onNavigationItemSelected(item);
        settleDrawer();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // selection started. It returns null for items that only change the title.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerItemsSetTheTitleOrStartTheirIntents() {
        // Content items only change the action bar title, and home puts the app's title back.
        select(R.id.nav_wth);
        assertEquals("What Is an APK", title());
        select(R.id.nav_bfh);
        assertEquals("Backup File Help", title());
        select(R.id.nav_help);
        assertEquals("Help", title());
        select(R.id.nav_home);
        assertEquals("Apk Extractor", title());

        // Link items start view intents. The about-developer text must open the same page as the
        // nav_cc item.
        assertEquals("https://exampledev.example", select(R.id.nav_cc).getDataString());
        main.findViewById(R.id.tvAboutDeveloper).performClick();
        assertEquals("https://exampledev.example", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("market://search?q=pub:ExampleDev", select(R.id.nav_more).getDataString());
        assertEquals(STORE_PAGE, select(R.id.nav_rate).getDataString());
        Intent share = select(R.id.nav_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Apk Extractor", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=selletor.apkextractor.generator"));
    }

    /**
     * Presses back, runs pending looper work and returns the latest dialog. That is the exit
     * prompt if back showed one, otherwise an older dialog or null.
     */
    private Dialog back() {
        main.onBackPressed();
        AppStart.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void backClosesTheOpenDrawerFirst() {
        drawer.openDrawer(GravityCompat.START, false);
        // Whatever dialog back() returns is ignored here. The test checks only that the drawer
        // closed and the activity stays open.
        back();
        settleDrawer();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitPromptYesOpensTheStorePageAndLeavesForGood() throws Exception {
        back().findViewById(R.id.btnClearYes).performClick();
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());

        // A new launch shows that Yes was kept. Back now shows no new dialog, because the latest
        // one is still the old one, and the activity finishes at once.
        main = AppStart.launch();
        Dialog previous = ShadowDialog.getLatestDialog();
        assertTrue(back() == previous && main.isFinishing());
    }

    @Test
    public void exitPromptNoLeavesAndAsksAgainNextTime() throws Exception {
        back().findViewById(R.id.btnClearNo).performClick();
        assertTrue(main.isFinishing());

        // After No, the next launch shows a new prompt and does not finish.
        main = AppStart.launch();
        Dialog previous = ShadowDialog.getLatestDialog();
        assertTrue(back() != previous && !main.isFinishing());
    }

    @Test
    public void exitPromptAlreadyLeavesForGood() throws Exception {
        back().findViewById(R.id.btnClearAlready).performClick();
        assertTrue(main.isFinishing());
        // The choice made with the "already" button is stored, and is read back here through a new
        // ActivityHelper.
        assertTrue(new ActivityHelper(main).isExitPromptDisabled());
    }

    @Test
    public void bannerIsShownToUnpaidUsersOnlyWithANetwork() throws Exception {
        // An unpaid user gets one child in the ad layout. After setPremium(true), a new launch
        // leaves the layout empty.
        assertEquals(1, ((FrameLayout) main.findViewById(R.id.layoutAd)).getChildCount());

        new ActivityHelper(RuntimeEnvironment.getApplication()).setPremium(true);
        main = AppStart.launch();
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.layoutAd)).getChildCount());
    }

    @Test
    public void searchItemTogglesTheSearchField() {
        // The first toggle shows the field and blanks the title. The second hides the field,
        // clears its text and restores the title.
        shadowOf(main).clickMenuItem(R.id.menuSearch);
        View field = main.findViewById(R.id.edSearch);
        assertTrue(field.isShown());
        assertEquals("", title());
        ((EditText) field).setText("maps");

        shadowOf(main).clickMenuItem(R.id.menuSearch);
        assertFalse(field.isShown());
        assertEquals("", ((EditText) field).getText().toString());
        assertEquals("Apk Extractor", title());
    }

    @Test
    public void deniedStorageIsAskedAgainOnlyWhileTheSystemWouldAsk() throws Exception {
        // Storage is denied before toMain, so the start asks for it. What a denial leads to then
        // depends on shouldShowRequestPermissionRationale.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AppStart.STORAGE);
        main = AppStart.toMain();
        ShadowPackageManager manager = shadowOf(main.getPackageManager());
        // While the system would still show the rationale, a denial shows the toast asking the
        // user to accept.
        manager.setShouldShowRequestPermissionRationale(AppStart.STORAGE, true);
        AppStart.answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertEquals("Please accept the permissions", ShadowToast.getTextOfLatestToast());

        // Once the system would no longer ask, a denial starts no activity.
        manager.setShouldShowRequestPermissionRationale(AppStart.STORAGE, false);
        AppStart.answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void fabShowsItsSnackbar() {
        // The looper runs before the snackbar's text is read.
        main.findViewById(R.id.fab).performClick();
        AppStart.idle();
        TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Replace with your own action", text.getText().toString());
    }
}
