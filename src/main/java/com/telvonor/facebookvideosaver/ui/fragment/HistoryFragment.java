/*
 * Lists saved videos from the database in a RecyclerView, or shows a placeholder with a how-to
 * link when there are none. The list is loaded in onCreate and reloaded whenever a local
 * ACTION_RELOAD_DATA broadcast arrives; the receiver is registered from onCreate to onDestroy.
 * Tapping a video reaches showVideoPlayer through the adapter's VideoListener. A loaded
 * interstitial ad is shown first and the player opens when it closes; otherwise the player opens
 * at once.
 */
package com.telvonor.facebookvideosaver.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.FbDatabase;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.db.VideoInfoDAO;
import com.telvonor.facebookvideosaver.ui.HistoryAdapter;
import com.telvonor.facebookvideosaver.ui.PlayVideoActivity;
import com.telvonor.facebookvideosaver.ui.SplashActivity;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment implements View.OnClickListener, HistoryAdapter.VideoListener {
    private static final String TAG = "HistoryFragment";
    private RecyclerView recyclerView;
    private Context context;
    private Activity activity;
    private LinearLayout layoutNoVideo;
    private HistoryAdapter historyAdapter;
    private InterstitialAd mInterstitialAd;
    private AdLoader adLoader;

    private List<VideoInfo> videoInfoList;
    private VideoInfoDAO videoInfoDAO;

    /**
     * On ACTION_RELOAD_DATA, refills the list from the database, then checkNoVideo either builds a
     * fresh adapter or shows the placeholder.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "Got message: " + action);
            if (action != null && action.equals(Constants.ACTION_RELOAD_DATA)) {
                layoutNoVideo.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The list is cleared and refilled in place rather than replaced, so the same list
                // object is passed to each new adapter.
                videoInfoList.clear();
                videoInfoList.addAll(videoInfoDAO.queryAllPost());
                checkNoVideo();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data is loaded here, before onCreateView, so checkNoVideo there already sees it.
        videoInfoDAO = FbDatabase.getInstance(context).getVideoInfoDAO();
        videoInfoList = new ArrayList<>();
        videoInfoList.addAll(videoInfoDAO.queryAllPost());
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
                new IntentFilter(Constants.ACTION_RELOAD_DATA));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_history, container, false);

        recyclerView = view.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        layoutNoVideo = view.findViewById(R.id.layout_no_image);

        LinearLayout btnHow2Download = view.findViewById(R.id.btn_how_to_download);
        btnHow2Download.setOnClickListener(this);
        // Runs after layoutNoVideo and recyclerView are found, since it toggles both.
        checkNoVideo();

        btnHow2Download.setOnClickListener(v -> {
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtra(Constants.HOW_TO_USE, Constants.HOW_TO_USE);
            context.startActivity(intent);
        });

        // The ad is made with each view and starts loading right away so it may be ready by the
        // first tap.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(getString(R.string.ads_full_play_video_id));
        requestNewInterstitial();

        return view;
    }

    /**
     * A non-empty list shows the RecyclerView with a new HistoryAdapter over videoInfoList; an
     * empty one shows the placeholder and hides the list.
     */
    private void checkNoVideo() {
        if (videoInfoList.size() > 0) {
            layoutNoVideo.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            historyAdapter = new HistoryAdapter(context, activity, videoInfoList, this);
            recyclerView.setAdapter(historyAdapter);
        } else {
            layoutNoVideo.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_how_to_download:
                Intent intent = new Intent(context, SplashActivity.class);
                intent.putExtra(Constants.HOW_TO_USE, Constants.HOW_TO_USE);
                context.startActivity(intent);
                break;
        }
    }

    @Override
    public void showVideoPlayer(VideoInfo videoInfo) {
        // The listener is set before showing, so closing the ad both starts loading the next one
        // and opens the player for this video.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                startVideoPlayer(videoInfo);
            }
        });
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            startVideoPlayer(videoInfo);
        }
    }

    private void startVideoPlayer(VideoInfo videoInfo) {
        // Only the id is passed. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is
        // not an activity.
        Intent intent = new Intent(context, PlayVideoActivity.class);
        intent.putExtra(Constants.VIDEO_ID, videoInfo.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void requestNewInterstitial() {
        // Skips when an ad is already loading or loaded, so repeated calls start at most one load
        // at a time.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("1B836852859B9E73EBD345D395557530")
                    .addTestDevice("B3C9D77AB4A968AF71D7C22F1D5A53F7")
                    .addTestDevice("2C4867D7F03AD701227AAF359D037927")
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
}
