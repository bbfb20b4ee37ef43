/*
 * Streams a video given by URL in the intent extras through a VideoView. Overlay controls
 * (toolbar, play button, seek bar and download button) appear on touch and hide again after 3
 * seconds. Playback begins in onPrepared, which sizes the seek bar in whole seconds and starts a
 * self-reposting progress loop. onCompletion stops that loop, resets the player and marks the
 * video completed, so the next play tap reloads it. The download button records the video as
 * downloading and hands over to DownloadActivity, but only when no record exists for that id.
 */
package com.telvonor.facebookvideosaver.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.FbDatabase;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.db.VideoInfoDAO;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.Utils;

public class StreamingVideoActivity extends AppCompatActivity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private VideoView videoView;
    private ConstraintLayout rootView;
    private Toolbar toolbar;
    private LinearLayout layoutSeekBar;
    private LinearLayout layoutController;
    private LinearLayout btnDownload;
    private ImageView btnPlay;
    private ImageView btnBack;
    private TextView txtCurrentDuration;
    private TextView txtDuration;
    private TextView txtTitle;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    private Handler handler;
    private String videoUrl;
    private String videoId;
    /**
     * Video length in whole seconds, set in onPrepared. It stays 0 until then, which keeps the
     * progress loop from moving the seek bar.
     */
    private int duration;
    /**
     * Set when playback ends and cleared by the next play tap, which then reloads the video
     * instead of resuming from a pause.
     */
    private boolean isCompleted;
    /**
     * Posted on handler to hide all overlay controls. It is removed whenever the user touches the
     * screen or drags the bar, so the controls stay up.
     */
    private Runnable hideViewCallback = () -> {
        setHideView(true);
    };

    /**
     * Runs every 500 ms and reposts itself only while the video is playing, so
     * pausing stops the updates.
     */
    private Runnable updateProgress = new Runnable() {
        public void run() {
            if (seekBar != null) {
                // After completion the bar is pinned to the end rather than read from the reset
                // player.
                if (isCompleted) {
                    seekBar.setProgress(duration);
                } else if (duration != 0) {
                    // The position is truncated to whole seconds to match the bar's range; for
                    // example, 12,700 ms gives 12.
                    int second = videoView.getCurrentPosition() / 1000;
                    seekBar.setProgress(second);
                    txtCurrentDuration.setText(Utils.convertDuration(second));
                }
            }

            if (videoView.isPlaying()) {
                seekBar.postDelayed(updateProgress, 500);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming_video);
        setUpView();
        handler = new Handler();
        Intent intent = getIntent();

        // Without a URL extra the video view is never given a source.
        if (intent != null) {
            videoUrl = intent.getStringExtra(Constants.VIDEO_URL);
            videoId = intent.getStringExtra(Constants.VIDEO_ID);
            // The title shows the video id, not a name.
            txtTitle.setText(videoId);

            if (videoUrl != null)
                streamingVideo(videoUrl);
        }
    }

    private void setUpView() {
        rootView = findViewById(R.id.root_view);
        videoView = findViewById(R.id.video_view);
        toolbar = findViewById(R.id.toolbar);
        layoutSeekBar = findViewById(R.id.layout_seekbar);
        layoutController = findViewById(R.id.layout_controller);
        seekBar = findViewById(R.id.seekbar);
        btnPlay = findViewById(R.id.btn_play);
        btnBack = findViewById(R.id.icon_back);
        txtCurrentDuration = findViewById(R.id.txt_time);
        txtDuration = findViewById(R.id.txt_duartion);
        txtTitle = findViewById(R.id.txt_title);
        btnDownload = findViewById(R.id.layout_download);
        progressBar = findViewById(R.id.progress);

        // Controls start hidden, and the first touch on the root view reveals them.
        setHideView(true);

        btnBack.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnDownload.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser) {
                    // Bar units are seconds, so a drag to 30 seeks to 30,000 ms.
                    videoView.seekTo(i * 1000);
                    // Cancels the pending hide while the user drags; onStopTrackingTouch schedules
                    // it again.
                    handler.removeCallbacks(hideViewCallback);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.postDelayed(hideViewCallback, 3000);
            }
        });

        // Each touch shows the controls and restarts the 3 second hide timer. Returning false
        // leaves the event unconsumed for other handlers.
        rootView.setOnTouchListener((v, event) -> {
            handler.removeCallbacks(hideViewCallback);
            setHideView(false);
            hideView();
            return false;
        });
    }

    /**
     * Only sets the source and registers listeners; playback and the progress loop start in
     * onPrepared.
     */
    private void streamingVideo(String videoUrl) {
        Uri uri = Uri.parse(videoUrl);
        videoView.setVideoURI(uri);
        // Keeps the display awake while this view is on screen.
        videoView.setKeepScreenOn(true);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
    }

    private void setHideView(boolean isHide) {
        if (isHide) {
            toolbar.setVisibility(View.INVISIBLE);
            layoutController.setVisibility(View.INVISIBLE);
            layoutSeekBar.setVisibility(View.INVISIBLE);
            btnDownload.setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            layoutController.setVisibility(View.VISIBLE);
            layoutSeekBar.setVisibility(View.VISIBLE);
            btnDownload.setVisibility(View.VISIBLE);
        }
    }

    private void hideView() {
        // Callers remove any pending hide first; otherwise an earlier timer could hide the
        // controls before the full 3 seconds.
        handler.postDelayed(hideViewCallback, 3000);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon_back:
                finish();
                break;

            case R.id.btn_play:
                // The player was reset in onCompletion, so resume() reloads the video and
                // onPrepared starts it again from the beginning.
                if (isCompleted) {
                    isCompleted = false;
                    videoView.resume();
                    btnPlay.setImageDrawable(getResources()
                            .getDrawable(R.drawable.bt_pause));
                } else {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        btnPlay.setImageDrawable(getResources()
                                .getDrawable(R.drawable.bt_play));
                    } else {
                        videoView.start();
                        // Pausing ended the position updates; removed first so repeated taps
                        // never leave two loops running.
                        seekBar.removeCallbacks(updateProgress);
                        seekBar.postDelayed(updateProgress, 500);
                        btnPlay.setImageDrawable(getResources()
                                .getDrawable(R.drawable.bt_pause));
                    }
                }

                break;

            case R.id.layout_download:
                // Builds a new record marked as downloading. It is saved, and the download screen
                // opened, only if the database has no entry for this id; otherwise the tap does
                // nothing.
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setId(videoId);
                videoInfo.setUrl(videoUrl);
                videoInfo.setDownloadStatus(Constants.STATUS_DOWNLOADING);
                VideoInfoDAO videoInfoDAO = FbDatabase.getInstance(this).getVideoInfoDAO();
                VideoInfo tmp = videoInfoDAO.queryOnePost(videoId);

                if (tmp == null) {
                    videoInfoDAO.insert(videoInfo);
                    Intent intent = new Intent(this, DownloadActivity.class);
                    intent.putExtra(Constants.VIDEO_ID, videoId);
                    startActivity(intent);
                    // Finishing stops streaming, so the download screen replaces this one.
                    finish();
                }

                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        progressBar.setVisibility(View.GONE);
        // Milliseconds are floored to seconds; for example, 95,400 ms gives a bar maximum of 95.
        duration = mediaPlayer.getDuration() / 1000;
        seekBar.setMax(duration);
        txtDuration.setText(Utils.convertDuration(duration));
        txtCurrentDuration.setText("0");
        videoView.start();
        btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_pause));
        // First run of the progress loop, which keeps reposting itself while the video plays.
        seekBar.postDelayed(updateProgress, 500);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        seekBar.removeCallbacks(updateProgress);
        // reset() leaves the player unprepared, which is why the next play tap goes through
        // resume() rather than start().
        mediaPlayer.reset();
        isCompleted = true;
        seekBar.setProgress(duration);
        btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_play));
    }
}
