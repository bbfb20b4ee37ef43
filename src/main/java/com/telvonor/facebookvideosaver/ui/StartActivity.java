/*
 * Acts as the launch screen and decides where the user goes next. On a first open, tracked by a
 * stored preference that defaults to true, it shows only a start button that leads to
 * SplashActivity. On later opens it hides the button, starts loading an interstitial ad and, after
 * a delay, reads a Remote Config version number. A newer version opens an update dialog. Otherwise
 * the ad is shown before MainActivity if it has loaded, or MainActivity opens directly.
 */
package com.telvonor.facebookvideosaver.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.LogUtil;
import com.telvonor.facebookvideosaver.utils.SharePreferenceHelper;

import io.fabric.sdk.android.Fabric;

public class StartActivity extends AppCompatActivity {
    private static final String TAG = "StartActivity";

    private Button btnStart;
    /**
     * Created only when this is not a first open, and checkUpdate is reached only from that same
     * branch.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Built lazily by showAboutDialog and reused on later calls.
     */
    private AlertDialog aboutDialog;
    /**
     * Store address for this package, set just before the update dialog is shown and read when its
     * update button is tapped.
     */
    private String urlUpdate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        Fabric.with(this, new Crashlytics());
        btnStart = findViewById(R.id.btn_start);

        if (!isFirstOpen()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ads_full_splash_id));
            requestNewInterstitial();
            btnStart.setVisibility(View.GONE);
            // The 5 s delay gives the interstitial requested just above time to load before
            // checkUpdate either shows it or skips it.
            // Skipped once the screen is closed, e.g. by Back.
            new Handler().postDelayed(() -> {
                if (!isFinishing()) checkUpdate();
            }, 5000);

        } else
            btnStart.setVisibility(View.VISIBLE);

        // Only reachable on a first open, since the button is hidden otherwise. Finishing keeps
        // this screen off the back stack.
        btnStart.setOnClickListener(view -> {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        });
    }

    private void checkUpdate() {
        // CHECK VERSION
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Remote values are refetched at most once an hour, and calls within that window reuse the
        // cached config.
        final FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build();

        // The XML defaults apply to any key that has no activated fetched value.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        remoteConfig.setConfigSettingsAsync(configSettings);
        // The fetch runs asynchronously and its listener only logs. The reads below use whatever
        // values are active at this moment, so values fetched now apply to later reads.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        LogUtil.d(TAG, "Config params updated: " + updated);
                    }
                });

        // get version from remote
        long versionCodeRemote = remoteConfig.getLong("version_latest");

        LogUtil.d(TAG, "Latest ver: " + versionCodeRemote +
                ", current ver: 4");

        // show update
        if (versionCodeRemote > 4L) {
            // The package name is appended to the remote prefix to form the full store address.
            urlUpdate = remoteConfig.getString("link_gp")
                    + getPackageName();
            LogUtil.d(TAG, "Should update app");
            if (urlUpdate != null)
                showAboutDialog();
        } else {
            // The listener is set before show(), so closing the ad both starts a fresh load and
            // moves on to MainActivity.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                    startIntentMain();
                }
            });

            // An ad that has not loaded yet is skipped rather than waited for.
            if (mInterstitialAd != null && mInterstitialAd.isLoaded())
                mInterstitialAd.show();
            else
                startIntentMain();
        }
    }

    /**
     * Finishes this screen and opens MainActivity without a transition, so Back from the main
     * screen does not return here.
     */
    private void startIntentMain() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void requestNewInterstitial() {
        // Returns early while a load is in progress or an ad is ready, so repeated calls never
        // start a second request.
        if (mInterstitialAd.isLoading() || mInterstitialAd.isLoaded())
            return;

        // Devices registered here receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("1B836852859B9E73EBD345D395557530")
                .addTestDevice("B3C9D77AB4A968AF71D7C22F1D5A53F7")
                .addTestDevice("2C4867D7F03AD701227AAF359D037927")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    private boolean isFirstOpen() {
        // Treats a missing preference as a first open, so a fresh install always sees the start
        // button.
        return SharePreferenceHelper.getSharedPreferenceBoolean(getApplicationContext(),
                Constants.PREF_IS_FIRST_OPEN_KEY, true);
    }

    /**
     * About dialog
     */
    private void showAboutDialog() {
        // The view and its listeners are created once; later calls only show the cached dialog
        // again.
        if (aboutDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_about, null);
            TextView txtVersion = view.findViewById(R.id.txt_version);
            TextView btnClose = view.findViewById(R.id.btn_close);
            Button btnCheckUpdate = view.findViewById(R.id.btn_check_update);

            btnCheckUpdate.setText(getResources().getString(R.string.str_update));
            txtVersion.setText("Version 1.0.4");

            // Closing skips the update and continues to MainActivity.
            btnClose.setOnClickListener(v -> {
                aboutDialog.dismiss();
                startIntentMain();
            });

            // Unlike close, this neither starts MainActivity nor finishes this screen.
            btnCheckUpdate.setOnClickListener(v -> {
                gotoPlaystore(urlUpdate);
                aboutDialog.dismiss();
            });

            builder.setView(view);
            aboutDialog = builder.create();
        }

        // A transparent window background lets only the inflated layout's own shape show.
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aboutDialog.show();
    }

    /**
     * If no app handles the remote address, this falls back to the web store page for this
     * package. A failure in that second start is not caught.
     */
    private void gotoPlaystore(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?" +
                            "id=" + getPackageName())));
        }
    }
}
