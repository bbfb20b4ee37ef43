/*
 * Plays one saved video, chosen by the VIDEO_ID extra, from SAVE_FOLDER/<id>.mp4, with overlay
 * controls that hide again 3 seconds after a touch. A seek bar counted in whole seconds is kept in
 * step by the updateProgress runnable, which onPrepared first posts and the play button and
 * onResume post again. The flags isCompleted and isShowDialogInfo, together with duration, carry
 * state between the click handlers, the player callbacks and onResume. The action buttons open an
 * info screen, share the file through a FileProvider, or delete the database row and the file
 * after a confirmation dialog.
 */
package com.telvonor.facebookvideosaver.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.andexert.library.RippleView;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.FbDatabase;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.db.VideoInfoDAO;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * Acts as its own click listener and as the VideoView's prepared and completion listener, so all
 * playback state lives in this one object.
 */
public class PlayVideoActivity extends AppCompatActivity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = PlayVideoActivity.class.getSimpleName();
    private LinearLayout layoutSeekBar;
    private LinearLayout layoutController;
    private LinearLayout layoutAction;
    private ConstraintLayout rootView;
    private VideoView videoView;
    private SeekBar seekBar;
    private ImageView btnPlay;
    private TextView txtCurrentDuration;
    private TextView txtDuration;
    private TextView txtTitle;
    private AlertDialog confirmDeleteDialog;

    private String videoId;
    private VideoInfo videoInfo;
    /**
     * All stored rows, loaded before getCurrentPosition searches them; currentPosition is this
     * video's index in the list, or -1.
     */
    private List<VideoInfo> videoInfoList;
    private int currentPosition;
    private String videoPath;

    private Toolbar toolbar;

    /**
     * Set by onCompletion and cleared when play is pressed again; while set, updateProgress pins
     * the bar at the end.
     */
    private boolean isCompleted;
    /**
     * Marks that the info screen was opened, so the next onResume restarts playback only after
     * returning from it and not on first launch.
     */
    private boolean isShowDialogInfo;
    /**
     * Length in whole seconds; stays 0 until onPrepared runs, and updateProgress skips its
     * position update while it is 0.
     */
    private int duration;

    private VideoInfoDAO videoInfoDAO;
    private Handler handler;

    /**
     * Shared instance so removeCallbacks can cancel exactly the hide that hideView or the seek bar
     * posted.
     */
    private Runnable hideViewCallback = () -> setHideView(true);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        handler = new Handler();
        videoInfoDAO = FbDatabase.getInstance(this).getVideoInfoDAO();
        videoInfoList = videoInfoDAO.queryAllPost();
        setUpView();
        Intent intent = getIntent();
        if (intent != null) {
            videoId = intent.getStringExtra(Constants.VIDEO_ID);
            // The id must match a stored row, because videoInfo is dereferenced at once in
            // getCurrentPosition and for the title.
            videoInfo = videoInfoDAO.queryOnePost(videoId);
            currentPosition = getCurrentPosition(videoInfo);
            // For id "abc" this gives SAVE_FOLDER/abc.mp4, which is then parsed as a URI from the
            // plain path.
            videoPath = Constants.SAVE_FOLDER + File.separator + videoId + ".mp4";
            videoView.setVideoURI(Uri.parse(videoPath));
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setKeepScreenOn(true);
            txtTitle.setText(videoId + "." + videoInfo.getType());
            // Controls start hidden; a touch on the root view brings them back.
            setHideView(true);
        }

    }

    private void setUpView() {
        rootView = findViewById(R.id.root_view);
        videoView = findViewById(R.id.video_view);
        toolbar = findViewById(R.id.toolbar);
        layoutSeekBar = findViewById(R.id.layout_seekbar);
        layoutController = findViewById(R.id.layout_controller);
        layoutAction = findViewById(R.id.layout_action);
        seekBar = findViewById(R.id.seekbar);
        btnPlay = findViewById(R.id.btn_play);
        ImageView btnPrev = findViewById(R.id.btn_prev);
        ImageView btnNext = findViewById(R.id.btn_next);
        ImageView iconBack = findViewById(R.id.icon_back);
        RippleView btnShare = findViewById(R.id.btnShare);
        RippleView btnInfo = findViewById(R.id.btnInfo);
        RippleView btnDelete = findViewById(R.id.btnDelete);
        txtCurrentDuration = findViewById(R.id.txt_time);
        txtDuration = findViewById(R.id.txt_duartion);
        txtTitle = findViewById(R.id.txt_title);

        iconBack.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        // Progress is in seconds, so dragging to 42 seeks to 42000 ms; only user drags seek, not
        // the setProgress calls from updateProgress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    videoView.seekTo(progress * 1000);
                    // Cancelling the pending hide keeps the controls up while dragging;
                    // onStopTrackingTouch posts a fresh 3-second hide.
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

        // Each touch cancels any pending hide before posting a new one, so the 3 seconds count
        // from the latest touch; returning false leaves the event unconsumed.
        rootView.setOnTouchListener((view, motionEvent) -> {
            handler.removeCallbacks(hideViewCallback);
            setHideView(false);
            hideView();
            return false;
        });

    }

    /**
     * INVISIBLE rather than GONE keeps each bar's space in the layout, so the video does not shift
     * when controls toggle.
     */
    private void setHideView(boolean isHide) {
        if (isHide) {
            toolbar.setVisibility(View.INVISIBLE);
            layoutController.setVisibility(View.INVISIBLE);
            layoutSeekBar.setVisibility(View.INVISIBLE);
            layoutAction.setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            layoutController.setVisibility(View.VISIBLE);
            layoutSeekBar.setVisibility(View.VISIBLE);
            layoutAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search by id; returns -1 when no row matches.
     */
    private int getCurrentPosition(VideoInfo videoInfo) {
        for (int i = 0; i < videoInfoList.size(); i++) {
            if (videoInfoList.get(i).getId().equals(videoInfo.getId())) {
                return i;
            }
        }
        return -1;
    }

    private void hideView() {
        handler.postDelayed(hideViewCallback, 3000);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but plays only after the info screen was shown and the video had
        // not finished.
        if (!isCompleted && isShowDialogInfo) {
            isShowDialogInfo = false;
            videoView.start();
            seekBar.postDelayed(updateProgress, 500);
            btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_pause));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon_back:
                finish();
                break;
            case R.id.btn_play:
                // onCompletion reset the player, so this branch calls resume() rather than start()
                // and does not post updateProgress itself.
                if (isCompleted) {
                    isCompleted = false;
                    videoView.resume();
                    btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_pause));
                } else if (videoView.isPlaying()) {
                    videoView.pause();
                    btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_play));
                } else {
                    videoView.start();
                    // Removing before posting keeps a single progress loop even if one is already
                    // queued.
                    seekBar.removeCallbacks(updateProgress);
                    seekBar.postDelayed(updateProgress, 500);
                    btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_pause));
                }
                break;
            case R.id.btn_prev:
                // Jumps back 5 s only when more than 5 s have played; at 3000 ms nothing happens.
                if (videoView.getCurrentPosition() > 5000)
                    videoView.seekTo(videoView.getCurrentPosition() - 5000);
                break;
            case R.id.btn_next:
                // Jumps forward 5 s only when more than 5 s remain; at 58000 ms of a 60000 ms
                // video nothing happens.
                if (videoView.getCurrentPosition() < videoView.getDuration() - 5000)
                    videoView.seekTo(videoView.getCurrentPosition() + 5000);
                break;
            case R.id.btnInfo:
                // Pausing and stopping the progress loop before leaving lets onResume restart both
                // when the info screen closes.
                Intent intent = new Intent(this, VideoInfoDialog.class);
                intent.putExtra(Constants.VIDEO_ID, videoId);
                startActivity(intent);
                isShowDialogInfo = true;
                videoView.pause();
                seekBar.removeCallbacks(updateProgress);
                btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_play));
                break;
            case R.id.btnDelete:
                showConfirmDeleteDialog();
                break;
            case R.id.btnShare:
                sharePost();
                break;
        }
    }

    private void showConfirmDeleteDialog() {
        // The dialog is built once and reused; a showing instance is dismissed first so show()
        // starts from a clean state.
        if (confirmDeleteDialog != null && confirmDeleteDialog.isShowing()) {
            confirmDeleteDialog.dismiss();
        }
        if (confirmDeleteDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm_delete, null);
            Button btnCancel = dialogView.findViewById(R.id.btn_close);
            Button btnDelete = dialogView.findViewById(R.id.btn_delete);
            btnCancel.setOnClickListener(view -> confirmDeleteDialog.dismiss());
            btnDelete.setOnClickListener(view -> {
                // Removes the row, then the file if it is present, then broadcasts
                // ACTION_RELOAD_DATA so local receivers can refresh before this screen closes.
                videoInfoDAO.deletePost(videoInfo);
                File file = new File(videoPath);
                if (file.exists()) {
                    file.delete();
                }
                confirmDeleteDialog.dismiss();
                LocalBroadcastManager.getInstance(PlayVideoActivity.this).sendBroadcast(new Intent(Constants.ACTION_RELOAD_DATA));
                finish();
            });
            builder.setView(dialogView);
            confirmDeleteDialog = builder.create();
        }
        // A ColorDrawable of 0 is fully transparent, letting the inflated layout draw its own
        // background.
        confirmDeleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        confirmDeleteDialog.show();
    }

    private void sharePost() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        File file = new File(videoPath);
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.telvonor.facebookvideosaver.provider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("video/mp4");
        startActivity(Intent.createChooser(intent, "Share video"));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Stops the loop first so a queued update cannot overwrite the filled bar; setting
        // progress to duration shows the bar full.
        seekBar.removeCallbacks(updateProgress);
        mediaPlayer.reset();
        isCompleted = true;
        seekBar.setProgress(duration);
        btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_play));
    }

    /**
     * Runs every 500 ms and reschedules itself only while the video is playing,
     * so pausing ends the loop.
     */
    private Runnable updateProgress = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null) {
                if (isCompleted) {
                    // After completion the bar stays at its maximum instead of reading the reset
                    // player's position.
                    seekBar.setProgress(duration);
                } else if (duration != 0) {
                    // Milliseconds are truncated to seconds, so 65400 ms sets progress 65 and the
                    // same value goes to the time label.
                    int seconds = videoView.getCurrentPosition() / 1000;
                    seekBar.setProgress(seconds);
                    txtCurrentDuration.setText(Utils.convertDuration(seconds));
                }
            }
            if (videoView.isPlaying()) {
                seekBar.postDelayed(updateProgress, 500);
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Truncated to seconds to match the seek bar units, so 125900 ms gives a max of 125.
        duration = mediaPlayer.getDuration() / 1000;
        seekBar.setMax(duration);
        txtDuration.setText(Utils.convertDuration(duration));
        // The label is reset to "0" here, and updateProgress overwrites it with formatted times
        // once its first run after the 500 ms delay finds a non-zero duration.
        txtCurrentDuration.setText("0");
        videoView.start();
        btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.bt_pause));
        // Starts the progress loop that the play button, onResume and onCompletion later stop and
        // restart.
        seekBar.postDelayed(updateProgress, 500);
    }
}
