/*
 * Hosts the app's main screen, which has two tabs: a browser fragment and a history fragment, kept
 * in one container and switched by hiding one and showing the other. onCreate wires the toolbar
 * and tab views, restores or adds the fragments, starts a Remote Config fetch, registers a local
 * broadcast receiver and begins loading an interstitial ad. A view-all broadcast or the history
 * tab moves the user to history, and the rate dialog may appear there or on back. Declining to
 * rate opens a feedback dialog whose text is uploaded to Firebase Storage behind a progress
 * dialog.
 */
package com.telvonor.facebookvideosaver.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.ui.fragment.FbFragment;
import com.telvonor.facebookvideosaver.ui.fragment.HistoryFragment;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.FeedbackDialog;
import com.telvonor.facebookvideosaver.utils.LogUtil;
import com.telvonor.facebookvideosaver.utils.RateUsDialog;
import com.telvonor.facebookvideosaver.utils.SharePreferenceHelper;
import com.telvonor.facebookvideosaver.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener, RateUsDialog.IRateDialogListener, FeedbackDialog.IFeedbackDialogListener {
    private static final String TAG = "MainActivity";

    private FragmentManager fragmentManager;

    private LinearLayout tabBrowser;
    private TextView txtBrowser;
    private View dividerBrowser;

    private LinearLayout tabHistory;
    private TextView txtHistory;
    private View dividerHistory;

    private TextView btnAdClose;

    private FbFragment fbFragment;
    private HistoryFragment historyFragment;
    /**
     * Whichever of the two fragments is currently shown; every tab switch hides this one first and
     * then updates it, so it must always match the visible fragment.
     */
    private Fragment activeFragment;
    private AdLoader adLoader;
    private InterstitialAd mInterstitialAd;
    private FeedbackDialog feedbackDialog;
    private Dialog dialogProgress;

    private FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
    private FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();

    private boolean isAdClicked;
    public boolean isAdLoaded;
    /**
     * Set on the first back press that shows the rate dialog, so that a later back press in the
     * same activity instance exits even when the stored preference is still false.
     */
    private boolean isShowRateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setUpNavigationView();
        setUpView();
        initFragment();
        initFirebaseConfig();

        // Registered here and unregistered in onDestroy, so the receiver is never left holding a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(Constants.ACTION_VIEW_ALL));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ads_full_click_video_id));
        // The first load starts at launch so an ad can already be loaded when a view-all broadcast
        // asks to show it.
        requestNewInterstitial();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "Got message: " + action);
            // Reacts only when the action matches and the view-all extra carries the same constant
            // as its value; any other broadcast is logged and ignored.
            if (action != null && action.equals(Constants.ACTION_VIEW_ALL)) {
                String viewAllFlag = intent.getStringExtra(Constants.VIEW_ALL);
                if (viewAllFlag != null && viewAllFlag.equals(Constants.VIEW_ALL)) {
                    // commitAllowingStateLoss lets the switch run even after the activity has
                    // saved its state, where a plain commit would throw; the hidden/shown state
                    // may then not be saved.
                    fragmentManager.beginTransaction().hide(activeFragment).show(historyFragment).commitAllowingStateLoss();
                    activeFragment = historyFragment;
                    setUpPageSelected(1);

                    boolean isShowRateDialog = SharePreferenceHelper.getSharedPreferenceBoolean(
                            context, Constants.PREF_IS_SHOW_RATE_DIALOG, false);
                    // With the preference unset (default false) the rate dialog is shown instead
                    // of an ad; only once it reads true does this path try the interstitial.
                    if (!isShowRateDialog) {
                        showRateDialog();
                    } else {
                        // Each close requests the next ad, so a later view-all can show a fresh
                        // one; if no ad is loaded yet, nothing is shown and the user just lands on
                        // history.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                requestNewInterstitial();
                            }
                        });
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void initFirebaseConfig() {
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        // Defaults come from an XML resource and are set before the fetch, so values such as
        // link_gp read in onButtonRateClicked are available even if the fetch fails or has not
        // finished.
        config.setDefaults(R.xml.remote_config_defaults);
        // The 3600 second minimum interval makes fetches within an hour of the last one return
        // cached values instead of calling the server.
        config.setConfigSettingsAsync(configSettings);

        config.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            LogUtil.d(TAG, "Config params updated: " + updated);
                        }
                    }
                });
    }

    private void setUpNavigationView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here because setSupportActionBar was just called with
        // the layout's toolbar.
        getSupportActionBar().setHomeButtonEnabled(false); //disable the button
        getSupportActionBar().setDisplayHomeAsUpEnabled(false); //remove the left caret
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void setUpView() {
        tabBrowser = findViewById(R.id.tab_browser);
        txtBrowser = findViewById(R.id.txt_browser);
        dividerBrowser = findViewById(R.id.divider_browser);

        tabHistory = findViewById(R.id.tab_history);
        txtHistory = findViewById(R.id.txt_history);
        dividerHistory = findViewById(R.id.divider_history);

        ImageView homeButton = findViewById(R.id.home);
        ImageView openFacebookButton = findViewById(R.id.open_facebook);

        // The browser tab is highlighted by default; initFragment may switch the highlight to
        // history when it restores fragments after recreation.
        setUpPageSelected(0);

        homeButton.setOnClickListener(this);
        openFacebookButton.setOnClickListener(this);
        tabBrowser.setOnClickListener(this);
        tabHistory.setOnClickListener(this);
    }

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        // A recreated activity gets its fragments back from the manager. They are used again, with
        // the visible one active, instead of adding a second pair.
        fbFragment = (FbFragment) fragmentManager.findFragmentByTag("browser");
        historyFragment = (HistoryFragment) fragmentManager.findFragmentByTag("history");
        if (fbFragment != null && historyFragment != null) {
            activeFragment = historyFragment.isHidden() ? fbFragment : historyFragment;
            setUpPageSelected(activeFragment == fbFragment ? 0 : 1);
            return;
        }
        fbFragment = new FbFragment();
        historyFragment = new HistoryFragment();
        // The history fragment is added already hidden in its own transaction, so only the browser
        // fragment is visible on a fresh start and activeFragment can start as the browser.
        fragmentManager.beginTransaction().add(R.id.container, historyFragment, "history").hide(historyFragment).commit();
        fragmentManager.beginTransaction().add(R.id.container, fbFragment, "browser").commit();
        activeFragment = fbFragment;
    }

    /**
     * Position 0 styles the browser tab as selected and dims history; any other value does the
     * reverse, so callers pass 0 for browser and 1 for history.
     */
    private void setUpPageSelected(int position) {
        if (position == 0) {
            txtBrowser.setTextColor(getResources().getColor(R.color.colorWhite));
            txtHistory.setTextColor(getResources().getColor(R.color.color38ffffff));
            dividerBrowser.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            dividerHistory.setBackgroundColor(getResources().getColor(R.color.color38ffffff));
        } else {
            txtBrowser.setTextColor(getResources().getColor(R.color.color38ffffff));
            txtHistory.setTextColor(getResources().getColor(R.color.colorWhite));
            dividerBrowser.setBackgroundColor(getResources().getColor(R.color.color38ffffff));
            dividerHistory.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
    }

    public void onTabHistoryClicked() {
        setUpPageSelected(1);
        fragmentManager.beginTransaction().hide(activeFragment).show(historyFragment).commitAllowingStateLoss();
        activeFragment = historyFragment;
    }

    private void openFacebook() {
        // A null launch intent means no installed app handles that package, so the code falls back
        // to opening its store listing.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.facebook.katana"));
                this.startActivity(intent);
            } catch (Exception e) {
                LogUtil.e(Utils.class.getSimpleName(), "Can not open Google play.\n" + e);
                Toast.makeText(this, "Can not open Google play", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showRateDialog() {
        // A new dialog is built on each call; the transparent window background lets the layout's
        // own shape show, and disabling outside-touch cancel leaves the dialog's buttons as the
        // way out.
        RateUsDialog rateUsDialog = new RateUsDialog(this, this);
        rateUsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateUsDialog.setCanceledOnTouchOutside(false);
        rateUsDialog.show();
    }

    private void showFeedbackDialog() {
        // Created once and reused, so the success handler in submitFeedback can dismiss the same
        // instance that was shown.
        if (feedbackDialog == null) {
            feedbackDialog = new FeedbackDialog(this, this);
        }
        feedbackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        feedbackDialog.setCanceledOnTouchOutside(false);
        feedbackDialog.show();
    }

    private void submitFeedback(String content) {
        // Empty text returns before any upload or progress dialog, leaving the feedback dialog
        // open.
        if (content.isEmpty()) {
            Log.d(TAG, " feedback empty");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        baos.write(bytes, 0, bytes.length);
        String deviceName = Build.MANUFACTURER + "_" + Build.DEVICE;
        // The object name joins manufacturer, device and the formatted current time, e.g.
        // manufacturer "Acme", device "x1" and formatted time T give "feedback/Acme_x1_T.txt".
        String fileName = deviceName + "_" + Utils.convertLongToDate(System.currentTimeMillis());
        String path = "feedback/" + fileName + ".txt";
        StorageReference storageRef = firebaseStorage.getReference(path);
        // The progress dialog is not cancelable, so it stays up until one of the two upload
        // listeners below dismisses it.
        showProgress();
        UploadTask uploadTask = storageRef.putBytes(baos.toByteArray());
        // These listeners are scoped to the activity and are removed when it stops.
        uploadTask.addOnSuccessListener(this, new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                if (feedbackDialog != null) {
                    feedbackDialog.dismiss();
                }
                if (dialogProgress != null) {
                    dialogProgress.dismiss();
                }
                Toast.makeText(MainActivity.this, getResources().
                        getText(R.string.str_feedback_finish), Toast.LENGTH_SHORT).show();
            }
        });
        // On failure only the progress dialog closes; the feedback dialog stays open so the user
        // can submit again.
        uploadTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (dialogProgress != null) {
                    dialogProgress.dismiss();
                }
                Toast.makeText(MainActivity.this, getResources().
                        getText(R.string.str_feedback_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProgress() {
        // Built lazily on the first upload and reused afterwards.
        if (dialogProgress == null) {
            dialogProgress = new Dialog(MainActivity.this, R.style.DialogTransparent);
            dialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogProgress.setContentView(R.layout.circle_progress);
            dialogProgress.setCancelable(false);
        }
        dialogProgress.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array means the permission request was interrupted, so the browser
        // fragment is only told about completed requests.
        if (grantResults.length > 0) {
            fbFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first navigates the web history inside the browser fragment; only when it cannot go
        // back does the rate-dialog or exit logic run.
        if (fbFragment != null && fbFragment.canWebGoBack()) {
            fbFragment.onBackPress();
        } else {
            // Trace: preference false, first back press shows the rate dialog and sets the flag; a
            // second back press then reaches super and leaves.
            if (!isShowRateDialog && !SharePreferenceHelper.getSharedPreferenceBoolean(
                    this, Constants.PREF_IS_SHOW_RATE_DIALOG, false)) {
                isShowRateDialog = true;
                showRateDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close_ad_full:
                fbFragment.streamVideo();
                break;
            case R.id.home:
                Intent settingsIntent = new Intent(this, SettingActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.open_facebook:
                openFacebook();
                break;
            // Mirrors onTabHistoryClicked but shows the browser fragment, hiding whatever is
            // active.
            case R.id.tab_browser:
                setUpPageSelected(0);
                fragmentManager.beginTransaction().hide(activeFragment).show(fbFragment).commitAllowingStateLoss();
                activeFragment = fbFragment;
                break;
            case R.id.tab_history:
                onTabHistoryClicked();
                break;
        }
    }

    @Override
    public void onButtonRateClicked(boolean isRate) {
        if (isRate) {
            // The store link is the remote-config prefix plus this app's package name, e.g. prefix
            // P yields P followed by the package name, passed to Utils.gotoPlaystore.
            String linkGp = config.getString("link_gp");
            String appPackageName = linkGp + getPackageName(); // getPackageName() from Context or Activity object
            Utils.gotoPlaystore(this, appPackageName);
        } else {
            // Declining the rating leads to the feedback dialog, whose submit button returns
            // through onButtonSubmitClicked.
            showFeedbackDialog();
        }
    }

    @Override
    public void onButtonSubmitClicked(String content) {
        submitFeedback(content);
    }

    private void requestNewInterstitial() {
        // Skips the request while an ad is loading or already loaded, so repeated calls from
        // onCreate and onAdClosed never start a second load.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            // Requests from the listed test devices receive test ads rather than live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("1B836852859B9E73EBD345D395557530")
                    .addTestDevice("B3C9D77AB4A968AF71D7C22F1D5A53F7")
                    .addTestDevice("2C4867D7F03AD701227AAF359D037927")
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
}
