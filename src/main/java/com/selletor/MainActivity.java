/*
 * Runs the main screen: a navigation drawer, a toolbar search bar, the app list fragment, banner
 * and interstitial ads, and the premium purchase flow. onCreate caches the drawer items and starts
 * PremiumManager with the license key; the billing side then calls onPremiumStatus, which sets the
 * purchase entry, loads ads for non-premium users and shows AppListFragment once the storage write
 * permission is held. Search text is handed to whatever SearchListener a fragment registered
 * through setSearchListener. ActivityHelper holds the premium, exit-prompt and interstitial flags
 * these paths share. Back closes the drawer first, then may show the exit dialog, then finishes.
 */
package com.selletor;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.selletor.billing.PremiumManager;
import com.selletor.billing.PurchaseListener;
import com.selletor.permission.PermissionHelper;
import com.selletor.ui.AppListFragment;
import com.selletor.utils.ActivityHelper;
import com.selletor.utils.AppLog;
import com.selletor.utils.AppUtils;
import com.selletor.utils.NetworkUtils;
import com.selletor.utils.SearchListener;

import selletor.apkextractor.generator.R;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, PurchaseListener {

    /**
     * Shared by the exit and premium dialogs; it holds whichever was shown last, and the button
     * handlers dismiss through it.
     */
    private Dialog dialog;
    private Context context;
    private Toolbar toolbar;
    private FrameLayout adContainer;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private ActivityHelper premiumPrefs;
    private PremiumManager billingManager;

    /**
     * Read from resources in onCreate and passed to billingManager.init.
     */
    private String licenseKey;
    /**
     * Set only by the exit dialog's "No" button; once true, onBackPressed skips the prompt and
     * finishes through super.
     */
    private boolean exitDialogSkipped;

    private Drawable closeIcon;
    private Drawable searchIcon;
    private EditText searchEditText;

    /**
     * Toggled by showSearchBar and closeSearchBar; decides whether the search menu item opens or
     * closes the bar.
     */
    private boolean searchActive;
    /**
     * Text put back into the bar when it is opened; closeSearchBar resets it to empty.
     */
    private String searchQuery = "";
    /**
     * Assigned in onCreateOptionsMenu; the search bar methods use it, so they depend on the
     * options menu having been created.
     */
    private MenuItem searchItem;
    /**
     * Null until a fragment registers; every search call checks it first.
     */
    private SearchListener searchListener;

    private MenuItem itemHome;
    private MenuItem itemWth;
    private MenuItem itemBfh;
    private MenuItem itemCc;
    private MenuItem itemHelp;
    private MenuItem itemPurchase;
    private MenuItem itemMore;
    private MenuItem itemRate;
    private MenuItem itemShare;
    private MenuItem itemSecondary;

    /**
     * Builds a full-width dialog with three buttons; each one dismisses the dialog and calls
     * onBackPressed again. "Yes" calls rateApp, which sets the premium flag; "No" clears the
     * premium flag and sets exitDialogSkipped, so the repeated onBackPressed finishes through
     * super; "Already" sets the premium flag.
     */
    private void showExitDialog()
    {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_c_picker);

        // Starting from a copy of the window's current attributes means only width and height
        // change; every other attribute keeps its value.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        Button btnYes = dialog.findViewById(R.id.btnClearYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                rateApp();
                onBackPressed();
            }
        });
        Button btnNo = dialog.findViewById(R.id.btnClearNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                premiumPrefs.setPremium(false);
                exitDialogSkipped = true;
                onBackPressed();
            }
        });
        Button btnAlready = dialog.findViewById(R.id.btnClearAlready);
        btnAlready.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                premiumPrefs.setPremium(true);
                onBackPressed();
            }
        });
        dialog.show();
    }

    /**
     * Swaps the action bar title for the search_bar custom view, fills it with text, focuses it
     * and attaches the key and text listeners; both listeners forward the trimmed text to
     * searchListener.
     */
    private void showSearchBar(String text)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.search_bar);
            getSupportActionBar().setTitle("");

            searchEditText = actionBar.getCustomView().findViewById(R.id.edSearch);
        }

        searchEditText.setHint("Search...");
        searchEditText.setText(text);
        searchEditText.requestFocus();
        AppUtils.tintEditText(searchEditText, getResources().getColor(R.color.colorWhite));

        // The keyboard search key hides the keyboard and runs a search on the trimmed text;
        // returning false leaves the default action handling in place.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                if(searchListener != null) {
                    searchListener.onSearch(searchEditText.getText().toString().trim());
                }
            }
            return false;
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Searches run once the text has at least two characters, or when it becomes
                // empty. For example, typing "a" sends nothing, "ab" sends "ab", and clearing the
                // field sends "", which lets the listener reset its results.
                if (charSequence.length() > 1) {
                    if (searchListener != null) {
                        searchListener.onSearch(searchEditText.getText().toString().trim());
                    }
                }
                else if (charSequence.length() == 0) {
                    if (searchListener != null) {
                        searchListener.onSearch(searchEditText.getText().toString().trim());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The close icon, together with searchActive being true, makes the next tap on the item
        // call closeSearchBar.
        searchItem.setIcon(closeIcon);
        searchItem.setVisible(true);
        searchActive = true;
    }

    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    private void showFragment(Fragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing the fragment in llMain drops whatever fragment was shown before.
        // commitAllowingStateLoss lets this run after the state is saved, for example from a
        // permission or billing callback, without throwing.
        fragmentTransaction.replace(R.id.llMain, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void openMoreApps()
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://search?q=pub:ExampleDev"));
        // A device without a store app only logs the exception; the user sees nothing.
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void rateApp()
    {
        // The premium flag is set to true whether the store page opens or the lookup fails.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(i);
            premiumPrefs.setPremium(true);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            premiumPrefs.setPremium(true);
        }
    }

    private void shareApp()
    {
        // Shares plain text: the app name as subject and a store link built from this package
        // name.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        String shareMessage = "http://play.google.com/store/apps/details?id=" + getPackageName();
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        startActivity(shareIntent);
    }

    private void openWebsite()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://exampledev.example"));
        startActivity(intent);
    }

    /**
     * Reuses the shared dialog field with the dialog_premium layout. Its message and button text
     * depend on the current premium flag.
     */
    private void showPremiumDialog()
    {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_premium);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        String msg; String btn;

        TextView tv = dialog.findViewById(R.id.tvDialogMessage);
        Button btnPurchase = dialog.findViewById(R.id.btnPurchase);
        // Only non-premium users start the purchase flow; for premium users the button just closes
        // the dialog.
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(!premiumPrefs.isPremium()) billingManager.launchPurchaseFlow();
            }
        });

        if (!premiumPrefs.isPremium()) {
            msg = "Upgrade to premium and enable following features and much more in the future.\n1. Remove all Ads permanently.\n2. All the upcoming new features in future.";
            btn = "UPGRADE NOW";
        }
        else {
            msg = "You have already upgraded to premium. Enjoy the ad free app with exciting new upcoming features. Thank you for upgrading.";
            btn = "OKAY";
        }

        tv.setText(msg);
        btnPurchase.setText(btn);
        dialog.show();
    }

    private void hideKeyboard()
    {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's current visibility. Any failure, such as the
            // service being unavailable, is logged and ignored.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the "Apk Extractor" title and the search icon, and clears the text and the query.
     * Clearing the text fires the TextWatcher added in showSearchBar with length 0, so
     * searchListener receives an empty search.
     */
    private void closeSearchBar()
    {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(AppUtils.styledTitle(context, "Apk Extractor", getResources().getColor(R.color.colorWhite)));
            getSupportActionBar().setDisplayShowCustomEnabled(false);
        }
        searchItem.setIcon(searchIcon);
        searchActive = false;
        searchEditText.setText("");
        searchQuery = "";
    }

    private void clearBannerAds()
    {
        // The ad container is only set once a banner was loaded
        if (adContainer != null) adContainer.removeAllViews();
        // The purchase entry switches to the premium icon even when no banner was ever loaded.
        itemPurchase.setIcon(getResources().getDrawable(R.drawable.ic_user_premium));
    }

    private void loadBannerAd()
    {
        // Uses the same gates as the banner in ActivityDetail: premium or offline means no banner
        // and no interstitial.
        if (premiumPrefs.isPremium() || !NetworkUtils.isNetworkAvailable(context)) return;
        bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.BANNER);
        bannerAd.setAdUnitId(getResources().getString(R.string.admob_ad_banner));
        adContainer = findViewById(R.id.layoutAd);
        // The banner goes into layoutAd, and adContainer is remembered so clearBannerAds can empty
        // it after a purchase.
        adContainer.addView(bannerAd);

        Bundle extras = new Bundle();
        extras.putString("color_bg", "00995e");
        extras.putString("color_bg_top", "00995e");
        extras.putString("color_border", "00995e");
        extras.putString("color_link", "ffffff");
        extras.putString("color_text", "ffffff");
        extras.putString("color_url", "ffffff");
        AdRequest request = new AdRequest.Builder().build();

        bannerAd.loadAd(request);
        // The interstitial is loaded only on this path, so for premium or offline users
        // interstitialAd stays null and openDetails goes straight to the details screen.
        loadInterstitialAd();
    }

    /**
     * Resets six drawer titles to black; the navigation handler then colors only the selected
     * entry with colorPrimary.
     */
    private void styleMenuTitles()
    {
        itemHome.setTitle(AppUtils.styledTitle(context, itemHome.getTitle().toString(), Color.BLACK));
        itemPurchase.setTitle(AppUtils.styledTitle(context, itemPurchase.getTitle().toString(), Color.BLACK));
        itemBfh.setTitle(AppUtils.styledTitle(context, itemBfh.getTitle().toString(), Color.BLACK));
        itemWth.setTitle(AppUtils.styledTitle(context, itemWth.getTitle().toString(), Color.BLACK));
        itemCc.setTitle(AppUtils.styledTitle(context, itemCc.getTitle().toString(), Color.BLACK));
        itemHelp.setTitle(AppUtils.styledTitle(context, itemHelp.getTitle().toString(), Color.BLACK));
    }

    @Override
    public void onPurchaseResult(boolean success, String productId)
    {
        // A successful purchase removes the banner at once; the title and icon then reflect the
        // result either way.
        if (success) clearBannerAds();
        String itemTitle = success ? "Premium" : "Buy Premium";
        int image = success ? R.drawable.ic_user_premium : R.drawable.ic_user_normal;
        itemPurchase.setTitle(AppUtils.styledTitle(context, itemTitle, Color.BLACK));
        itemPurchase.setIcon(getResources().getDrawable(image));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();

        // Home swaps in a fresh AppListFragment, copies the item title into the action bar and
        // highlights the item.
        if (id == R.id.nav_home) {
            showFragment(new AppListFragment());
            getSupportActionBar().setTitle(AppUtils.styledTitle(context, item.getTitle().toString(), Color.WHITE));
            styleMenuTitles();
            item.setTitle(AppUtils.styledTitle(context, item.getTitle().toString(), getResources().getColor(R.color.colorPrimary)));
        }
        else if (id == R.id.nav_wth || id == R.id.nav_bfh) {
            getSupportActionBar().setTitle(AppUtils.styledTitle(context, item.getTitle().toString(), Color.WHITE));
            styleMenuTitles();
            item.setTitle(AppUtils.styledTitle(context, item.getTitle().toString(), getResources().getColor(R.color.colorPrimary)));
        }
        else if (id == R.id.nav_cc) {
            // Opening the website re-checks Home, so the drawer shows Home as current and not this
            // external link.
            styleMenuTitles();
            itemHome.setChecked(true);
            openWebsite();
        }
        else if (id == R.id.nav_help) {
            getSupportActionBar().setTitle(AppUtils.styledTitle(context, item.getTitle().toString(), Color.WHITE));
            styleMenuTitles();
        }
        else if (id == R.id.nav_more) {
            openMoreApps();
        }
        else if (id == R.id.nav_share) {
            shareApp();
        }
        else if (id == R.id.nav_rate) {
            rateApp();
        }
        else if (id == R.id.nav_purchase) {
            styleMenuTitles();
            showPremiumDialog();
        }

        // The drawer closes after every selection, including the ones that leave the app.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // The about-developer text opens the website; its click handler is attached here, after a
        // drawer item has been selected.
        TextView tv = findViewById(R.id.tvAboutDeveloper);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openWebsite();
            }
        });
        // Returning true marks the tapped item as the selected drawer entry.
        return true;
    }

    @Override
    public void onPremiumStatus(boolean status, String extra)
    {
        // A true status shows the premium title and icon; false shows the purchase entry and, when
        // online, loads the banner and interstitial.
        if (status) {
            itemPurchase.setTitle(AppUtils.styledTitle(context, "Premium", Color.BLACK));
            itemPurchase.setIcon(getResources().getDrawable(R.drawable.vc_premium));
        }
        else {
            itemPurchase.setTitle(AppUtils.styledTitle(context, "Buy Premium", Color.BLACK));
            itemPurchase.setIcon(getResources().getDrawable(R.drawable.vc_purchase));
            if (NetworkUtils.isNetworkAvailable(context)) loadBannerAd();
        }

        // From Android M the storage write permission must be granted at runtime; request code 24
        // is matched in onRequestPermissionsResult. Below M it is granted at install, so the list
        // is shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
            } else showFragment(new AppListFragment());
        } else {
            showFragment(new AppListFragment());
        }
    }

    public void openDetails()
    {
        // A ready interstitial is shown first; the details screen opens when it is closed
        if(premiumPrefs.isPremium() || interstitialAd == null || !interstitialAd.isLoaded() || !premiumPrefs.canShowInterstitial()) {
            startActivity(new Intent(context, ActivityDetail.class));
            return;
        }
        interstitialAd.show();
        // The details screen is not started here; the interstitial's onAdClosed callback starts
        // it.
        premiumPrefs.setInterstitialShown(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to billingManager, because the purchase flow returns
        // its result here.
        billingManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The order matters: an open drawer takes the back press first, then the exit prompt
        // unless it is disabled or was skipped, and only then does the activity finish.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!premiumPrefs.isExitPromptDisabled() && !exitDialogSkipped) {
                showExitDialog();
            }
            else super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        premiumPrefs = new ActivityHelper(this);

        // Firebase and the ads SDK are initialized before billing starts, because the billing
        // status callback can lead to ad loading.
        FirebaseApp.initializeApp(this);
        MobileAds.initialize(context, getResources().getString(R.string.admob_app_id));

        licenseKey = getResources().getString(R.string.license_key);
        billingManager = new PremiumManager(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Registering the toggle as the drawer listener and syncing it keeps the toolbar's drawer
        // icon in step with the drawer's open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // These cached menu items are needed by styleMenuTitles and the billing callbacks, so they
        // must be found before billing is started below.
        this.itemHome = navigationView.getMenu().findItem(R.id.nav_home);
        this.itemBfh = navigationView.getMenu().findItem(R.id.nav_bfh);
        this.itemWth = navigationView.getMenu().findItem(R.id.nav_wth);
        this.itemCc = navigationView.getMenu().findItem(R.id.nav_cc);

        this.itemMore = navigationView.getMenu().findItem(R.id.nav_more);
        itemMore.setTitle(AppUtils.styledTitle(context, itemMore.getTitle().toString(), Color.BLACK));
        this.itemPurchase = navigationView.getMenu().findItem(R.id.nav_purchase);
        itemPurchase.setTitle(AppUtils.styledTitle(context, itemPurchase.getTitle().toString(), Color.BLACK));
        this.itemShare = navigationView.getMenu().findItem(R.id.nav_share);
        itemShare.setTitle(AppUtils.styledTitle(context, itemShare.getTitle().toString(), Color.BLACK));
        this.itemRate = navigationView.getMenu().findItem(R.id.nav_rate);
        itemRate.setTitle(AppUtils.styledTitle(context, itemRate.getTitle().toString(), Color.BLACK));
        this.itemHelp = navigationView.getMenu().findItem(R.id.nav_help);
        itemHelp.setTitle(AppUtils.styledTitle(context, itemHelp.getTitle().toString(), Color.BLACK));
        this.itemSecondary = navigationView.getMenu().findItem(R.id.menuSecondary);
        itemSecondary.setTitle(AppUtils.styledTitle(context, itemSecondary.getTitle().toString(), Color.BLACK));

        // The action bar starts with the Home title, and Home is highlighted after the other
        // titles are reset to black.
        getSupportActionBar().setTitle(AppUtils.styledTitle(context, itemHome.getTitle().toString(), Color.WHITE));
        styleMenuTitles();

        itemHome.setTitle(AppUtils.styledTitle(context, itemHome.getTitle().toString(), getResources().getColor(R.color.colorPrimary)));

        // The listener is registered right after init; premium status and purchase results reach
        // this activity only through it.
        billingManager.init(licenseKey);
        billingManager.setPurchaseListener(this);

        // Cached for swapping the search item's icon; they must exist before the options menu is
        // prepared, because that step calls showSearchBar.
        closeIcon = getResources().getDrawable(R.drawable.vc_close_white);
        searchIcon = getResources().getDrawable(R.drawable.vc_search_white);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Stored so the search bar methods can change this item's icon.
        searchItem = menu.findItem(R.id.menuSearch);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        if (bannerAd != null) bannerAd.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuSearch:
                // The same menu item both opens and closes the bar, depending on searchActive.
                if (searchActive) closeSearchBar();
                else showSearchBar(searchQuery);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // The banner is paused and resumed together with the activity; it is null whenever no
        // banner was loaded.
        if (bannerAd != null) bannerAd.pause();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu is prepared, the bar is opened and then closed at once. This finds
        // the edit field and attaches its listeners, and leaves the bar closed with the query
        // cleared.
        showSearchBar(searchQuery);
        closeSearchBar();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        AppLog.log("Request", requestCode+"  "+ permissions.length);
        switch (requestCode) {
            case 24: {
                // If granted, the app list is shown. If denied, the permission is asked again only
                // when the system says a rationale should be shown, and the toast appears in
                // either case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFragment(new AppListFragment());
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
                    }
                    Toast.makeText(context, "Please accept the permissions", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        // Every permission result, whatever its request code, is also passed to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (bannerAd != null) bannerAd.resume();
    }

    public void loadInterstitialAd()
    {
        // Each call creates a new interstitial and replaces the previous reference.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_ad_full));
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            // Closing the ad opens the details screen, which is the deferred navigation from
            // openDetails. It then preloads another ad so a later openDetails can find one ready.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                startActivity(new Intent(context, ActivityDetail.class));
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // The remaining callbacks only call through to the default listener; failures are
                // not logged or retried.
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });
    }
}
