/*
 * Dialog-styled screen that downloads one stored video and shows its progress. It reads the
 * VIDEO_ID extra, loads the matching record through VideoInfoDAO and starts a DownloadAsyncTask
 * with itself as the observer. Observer callbacks arrive on the task's worker thread. UI changes
 * are posted with runOnUiThread, while the database updates run directly on that worker thread.
 * The isDownloading and isDownloadFailed flags decide what back, close and the main button do.
 * While a download runs, they ask for confirmation to cancel, which deletes the record. After a
 * failure, closing deletes the record. After success, the main button becomes "view all". A native
 * ad is loaded alongside and is shown only once one has been filled in.
 */
package com.telvonor.facebookvideosaver.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.FbDatabase;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.db.VideoInfoDAO;
import com.telvonor.facebookvideosaver.service.DownloadAsyncTask;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.LogUtil;
import com.telvonor.facebookvideosaver.utils.SquareImageView;
import com.telvonor.facebookvideosaver.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DownloadActivity extends AppCompatActivity implements
        DownloadAsyncTask.IDownloadObserver, View.OnClickListener {
    private static final String TAG = "DownloadActivity";
    private LocalBroadcastManager broadcastManager;
    private DownloadAsyncTask downloadAsyncTask;
    private VideoInfo videoInfo;
    /**
     * Set by download() and cleared by onDownloadCompleted or onFailed on the worker thread. It is
     * read on the UI thread by back, close and the main button.
     */
    private boolean isDownloading;
    /**
     * Set only by onFailed and cleared on retry; it decides whether closing the screen deletes the
     * record.
     */
    private boolean isDownloadFailed;

    // UI
    private Button btnCancelView;
    private LinearLayout btnTry;
    private AlertDialog confirmCancelDialog;
    private SquareImageView imgThumb;
    private TextView txtStatus, txtTitle;
    private VideoInfoDAO infoDAO;
    private CircleProgressBar progressBar;

    // Ad
    private AdLoader adLoader;
    /**
     * Becomes true when an ad has been filled in, and false on load failure or when an ad closes.
     */
    public boolean isAdLoaded;
    public UnifiedNativeAdView adViewSetting;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced only below API 26; on Android O and later no orientation is requested
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Window features must be requested before setContentView, or the platform throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download);
        // Views must be bound before download() runs below, since it touches progressBar and the
        // title and status text.
        setUpView();
        setUpAdView();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        infoDAO = FbDatabase.getInstance(this).getVideoInfoDAO();
        Intent intent = getIntent();
        if (intent != null) {
            String id = intent.getStringExtra(Constants.VIDEO_ID);
            // When no record matches the id, the screen finishes at once without downloading.
            videoInfo = infoDAO.queryOnePost(id);
            if (videoInfo != null) {
                download(videoInfo);
                // The title shows the record id, not a video name.
                txtTitle.setText(id);
                txtStatus.setText(getResources().getString(R.string.str_downloading));
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(R.drawable.reg_rounded_solid_trans_10dp);
    }

    private void setUpView() {
        btnCancelView = findViewById(R.id.btn_cancel_view);
        btnTry = findViewById(R.id.btn_try);
        imgThumb = findViewById(R.id.img_thumbnail);
        txtStatus = findViewById(R.id.status);
        txtTitle = findViewById(R.id.title);
        progressBar = findViewById(R.id.progress);
        ImageView btnClose = findViewById(R.id.btn_close);
        // Starting state: the main button reads Cancel and the retry button is hidden, until a
        // callback changes them.
        btnCancelView.setVisibility(View.VISIBLE);
        btnTry.setVisibility(View.GONE);
        btnCancelView.setText(getResources().getString(R.string.str_cancel));
        // Set onClick
        btnCancelView.setOnClickListener(this);
        btnTry.setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

    // Ads
    private void setUpAdView() {
        // Registers each asset view with the native ad view and keeps the container hidden.
        // Loading starts at the end, and the container becomes visible only in the ad callback.
        adViewSetting = findViewById(R.id.ad_view);

        // The MediaView will display a video asset if one is present in the ad, and the
        // first image asset otherwise.
        adViewSetting.setMediaView(adViewSetting.findViewById(R.id.ad_media));

        // Set other ad assets.
        adViewSetting.setHeadlineView(adViewSetting.findViewById(R.id.ad_headline));
        adViewSetting.setBodyView(adViewSetting.findViewById(R.id.ad_body));
        adViewSetting.setCallToActionView(adViewSetting.findViewById(R.id.ad_call_to_action));
        adViewSetting.setIconView(adViewSetting.findViewById(R.id.ad_icon));
        adViewSetting.setVisibility(View.GONE);
        loadNativeAds(this, adViewSetting);
    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd        the object containing the ad's assets
     * @param adView the view to be populated
     */
    public void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Some assets are guaranteed to be in every UnifiedNativeAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        NativeAd.Image icon = nativeAd.getIcon();

        // INVISIBLE keeps the icon's layout space when the ad has no icon, so the layout does not
        // shift.
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Requests up to three ads with one loader. The ad callback fires once per ad, but isLoading()
     * stays true while more are pending, so only an ad that arrives after loading ends fills the
     * view. Opening an ad starts a fresh load into the same view, and clicking one hides the
     * container.
     */
    public void loadNativeAds(final Context context, final UnifiedNativeAdView adView) {
        // The field is reassigned on every call, and the lambda reads the field, so isLoading() is
        // checked on the newest loader.
        adLoader = new AdLoader.Builder(context, context.getString(R.string.ads_native_advanced_download_id))
                .forUnifiedNativeAd(nativeAd -> {
                    if (!adLoader.isLoading()) {
                        populateNativeAdView(nativeAd, adView);
                        adViewSetting.setVisibility(View.VISIBLE);
                        isAdLoaded = true;
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Reloading here replaces adLoader, so later isLoading() checks refer to
                        // the new request.
                        loadNativeAds(DownloadActivity.this, adView);
                        LogUtil.d(TAG, "onAdOpened");
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        LogUtil.d(TAG, "onAdImpression");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Handle the failure by logging, altering the UI, and so on.
                        isAdLoaded = false;
                        LogUtil.e("Settings", "The previous native ad failed to load. Attempting to" + " load another.");
                    }

                    @Override
                    public void onAdClosed() {
                        isAdLoaded = false;
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        LogUtil.d(TAG, "onAdClicked");
                        adView.setVisibility(View.GONE);
                    }
                }).build();

        // The second argument, 3, is the maximum number of ads requested in this load.
        adLoader.loadAds(new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build(), 3);
    }
    // End ads

    private void download(VideoInfo videoInfo) {
        // The activity is both the context and the observer, so the task keeps a reference to it
        // until doInBackground returns.
        downloadAsyncTask = new DownloadAsyncTask(this, this, videoInfo);
        // Plain execute() uses AsyncTask's serial executor, so a retry started while an earlier
        // task is still running waits behind it.
        downloadAsyncTask.execute();
        progressBar.setVisibility(View.VISIBLE);
        isDownloading = true;
        // Lists are refreshed as soon as the download starts; the thumbnail step in the task sends
        // a second refresh.
        sendActionReloadData();
    }

    private void sendActionReloadData() {
        // Tell listeners to reload data
        Intent intent = new Intent(Constants.ACTION_RELOAD_DATA);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the dialog once and reuses it; an already showing instance is dismissed before being
     * shown again.
     */
    private void showConfirmCancelDialog() {
        if (confirmCancelDialog != null && confirmCancelDialog.isShowing()) {
            confirmCancelDialog.dismiss();
        }
        if (confirmCancelDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_confirm_cancel_download, null);
            Button btnCancel = view.findViewById(R.id.btn_close);
            Button btnOk = view.findViewById(R.id.btn_ok);
            // The lambda reads the field when clicked, which is after the field has been assigned
            // below.
            btnCancel.setOnClickListener(v -> confirmCancelDialog.dismiss());
            btnOk.setOnClickListener(v -> {
                if (downloadAsyncTask != null) {
                    // cancel(true) marks the task cancelled, which the copy loop polls, and
                    // interrupts its thread. The record is deleted right away, so a later onFailed
                    // with ERROR_CANCEL_DOWNLOAD can find no record.
                    downloadAsyncTask.cancel(true);
                    infoDAO.deletePost(videoInfo);
                    sendActionReloadData();
                    LogUtil.d(TAG, "Cancel download");
                }
                confirmCancelDialog.dismiss();
                finish();
            });
            builder.setView(view);
            confirmCancelDialog = builder.create();
        }
        // Both settings are reapplied on every show, whether the dialog is new or reused.
        confirmCancelDialog.setCanceledOnTouchOutside(false);
        confirmCancelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmCancelDialog.show();
    }

    @Override
    public void onBackPressed() {
        // While a download runs, back asks to cancel instead of leaving.
        if (isDownloading) {
            showConfirmCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPublishProgress(String id, int progress) {
        // Progress arrives on the worker thread, so only the view update is posted to the UI
        // thread.
        runOnUiThread(() -> progressBar.setProgress(progress));
    }

    @Override
    public void onDownloadCompleted(String id) {
        // The flag is written on the worker thread before the UI work is posted, so a button press
        // after this point already sees the download as finished.
        isDownloading = false;
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            btnTry.setVisibility(View.GONE);
            btnCancelView.setVisibility(View.VISIBLE);
            txtStatus.setText(getResources().getString(R.string.str_downloaded));
            btnCancelView.setText(getResources().getString(R.string.str_view_all));
        });
        // The re-query, metadata fill and update all run on the task's worker thread, after the UI
        // update has been queued.
        VideoInfo videoInfo = infoDAO.queryOnePost(id);
        videoInfo.setDownloadStatus(Constants.STATUS_DONE);
        Utils.retrieveMetadata(this, videoInfo);
        // The stored date is the completion time, not the time the download started.
        videoInfo.setDate(Utils.convertLongToDate(System.currentTimeMillis()));
        infoDAO.updatePost(videoInfo);
        sendActionReloadData();
    }

    @Override
    public void onFailed(String id, String message) {
        isDownloading = false;
        isDownloadFailed = true;
        // Every failure shows the same str_download_failed text; the message parameter is not
        // displayed.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            txtStatus.setText(getResources().getString(R.string.str_download_failed));
            btnCancelView.setVisibility(View.GONE);
            btnTry.setVisibility(View.VISIBLE);
        });
        VideoInfo videoInfo = infoDAO.queryOnePost(id);
        // The null check covers a record already deleted by the cancel confirmation before the
        // task reports ERROR_CANCEL_DOWNLOAD.
        if (videoInfo != null) {
            videoInfo.setDownloadStatus(Constants.STATUS_FAILED);
            infoDAO.updatePost(videoInfo);
        }
    }

    @Override
    public void onThumbnailDownloadDone(String path) {
        runOnUiThread(() -> {
            // The thumbnail is resized to a 110 dp square in pixels and center-cropped to fill it.
            int dp110 = Utils.dpToPx(this, 110);
            Picasso.get().load(new File(path)).resize(dp110, dp110).centerCrop().into(imgThumb);
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel_view:
                if (isDownloading) {
                    showConfirmCancelDialog();
                } else {
                    // if download completed we show all posted
                    Intent intentViewAll = new Intent(Constants.ACTION_VIEW_ALL);
                    intentViewAll.putExtra(Constants.VIEW_ALL, Constants.VIEW_ALL);
                    LocalBroadcastManager.getInstance(DownloadActivity.this).sendBroadcast(intentViewAll);
                    LogUtil.d(TAG, "Button view all click");
                    finish();
                }
                break;
            case R.id.btn_try:
                if (videoInfo != null) {
                    // Retry reuses the record loaded in onCreate and creates a new task;
                    // download() also sets isDownloading, and the lines below reset the failed
                    // state and the buttons.
                    download(videoInfo);
                    isDownloading = true;
                    isDownloadFailed = false;
                    txtStatus.setText(getResources().getString(R.string.str_downloading));
                    btnCancelView.setText(getResources().getString(R.string.str_cancel));
                    btnCancelView.setVisibility(View.VISIBLE);
                    btnTry.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_close:
                if (isDownloading) {
                    showConfirmCancelDialog();
                } else {
                    // Only a failed record is deleted on close; a completed one is kept.
                    if (isDownloadFailed) {
                        infoDAO.deletePost(videoInfo);
                        sendActionReloadData();
                    }
                    finish();
                }
                break;
        }
    }
}
