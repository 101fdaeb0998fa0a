/*
 * Shows a device-information screen: onCreate inflates activity_detail, sets the toolbar as action
 * bar with an up arrow and a white "Device Info" title, adds an OsInfoFragment into llMain, and
 * finally asks loadAd for a banner. The banner is built only for non-premium users with a network
 * connection, so adView can stay null for the whole life of the activity, which is why onDestroy
 * checks it. Tapping the up arrow is routed through onBackPressed.
 */
package com.selletor;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.selletor.ui.OsInfoFragment;
import com.selletor.utils.ActivityHelper;
import com.selletor.utils.AppLog;
import com.selletor.utils.AppUtils;
import com.selletor.utils.NetworkUtils;

import selletor.apkextractor.generator.R;

public class ActivityDetail extends AppCompatActivity {

    /**
     * Null until loadAd passes its premium and network checks; released in onDestroy.
     */
    private AdView adView;
    private FrameLayout adLayout;
    private Context context;
    private Toolbar toolbar;
    private ActivityHelper premiumPrefs;

    private void loadAd()
    {
        // Premium users and offline devices get no banner at all; returning here leaves layoutAd
        // empty and adView null.
        if (premiumPrefs.isPremium() || !NetworkUtils.isNetworkAvailable(context)) return;
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // The listener only logs each ad lifecycle event under the tag "AD"; none of the callbacks
        // change the layout or the activity state.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AppLog.log("AD",  "OnClose");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The int argument is the ads SDK's failure code, logged unchanged for diagnosis.
                AppLog.log("AD",  "OnFailed: "+i);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                AppLog.log("AD",  "OnImpression");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                AppLog.log("AD",  "OnLeftApp");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppLog.log("AD",  "OnLoaded");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                AppLog.log("AD",  "OnOpened");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AppLog.log("AD",  "OnClick");
            }
        });

        // The banner is attached to layoutAd before the request is sent, so it shows in place as
        // soon as an ad fills it.
        adLayout = findViewById(R.id.layoutAd);
        adLayout.addView(adView);

        Bundle extras = new Bundle();
        extras.putString("color_bg", "00995e");
        extras.putString("color_bg_top", "00995e");
        extras.putString("color_border", "00995e");
        extras.putString("color_link", "ffffff");
        extras.putString("color_text", "ffffff");
        extras.putString("color_url", "ffffff");
        AdRequest request = new AdRequest.Builder().build();

        adView.loadAd(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        context = this;
        premiumPrefs = new ActivityHelper(this);

        // Initialization runs before loadAd is called at the end of onCreate, so the banner
        // request goes to an initialized SDK.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Safe to dereference here because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppUtils.styledTitle(this, "Device Info", getResources().getColor(R.color.colorWhite)));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.llMain, OsInfoFragment.newInstance(true));
        ft.commit();

        loadAd();
    }

    @Override
    protected void onDestroy()
    {
        // Guarded because loadAd may have returned before creating the banner.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow behaves like the back key; the call still falls through to super, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
