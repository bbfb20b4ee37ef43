/*
 * Covers the two video screens and the info screen. StreamingVideoActivity plays an address passed
 * in the intent, and PlayVideoActivity plays a saved file found by its id and opens
 * VideoInfoDialog. Tests call prepare() to fire a screen's prepared listener with a player of
 * known length, then check controls by clicking views and moving the main looper's clock for timed
 * behaviour such as auto-hiding.
 */
package com.telvonor.facebookvideosaver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvonor.facebookvideosaver.AppTestCase;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

public class PlayerTest extends AppTestCase {

    // The host's part: a player prepared for a video of this length, handed to the app's listener.
    private static void prepare(VideoView videoView, int durationMs) throws Exception {
        // The path differs for each length, so each registered MediaInfo maps to exactly one
        // duration.
        String path = "video-" + durationMs;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The view's shadow is given the same duration as the player, so both report the length
        // used by the assertions.
        shadowOf(videoView).setDuration(durationMs);
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
    }

    /**
     * setClass points the caller's intent at the activity under test, so tests pass only its
     * extras.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static void touch(View view) {
        // A single ACTION_DOWN at (1, 1) is the whole tap that the tests send to the root view.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void watchPlaysTheAddressWithAutoHidingControlsAndOffersDownload() throws Exception {
        StreamingVideoActivity activity = open(StreamingVideoActivity.class, new Intent()
                .putExtra("VIDEO_URL", "https://video.example/a.mp4").putExtra("VIDEO_ID", "1700000000010"));
        VideoView videoView = activity.findViewById(R.id.video_view);
        ShadowVideoView shadowVideo = shadowOf(videoView);
        assertEquals("https://video.example/a.mp4", shadowVideo.getVideoURIString());
        // Before prepare, the toolbar is invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        prepare(videoView, 95400);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // 95400 ms gives a seek bar maximum of 95, whole seconds rounded down, and a label of
        // 1:35, since 95 s is 1 min 35 s.
        assertEquals(95, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:35", ((TextView) activity.findViewById(R.id.txt_duartion)).getText().toString());
        assertTrue(videoView.isPlaying());
        activity.findViewById(R.id.btn_play).performClick();
        assertFalse(videoView.isPlaying());
        // One second of looper time passes while paused before play is pressed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_play).performClick();
        assertTrue(videoView.isPlaying());
        // After Pause then Play the bar and the time follow the playing position again.
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        videoView.seekTo(40000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(40, seekBar.getProgress());
        assertEquals("0:40", ((TextView) activity.findViewById(R.id.txt_time)).getText().toString());

        // fromUser true marks this as a drag, and progress 42 must move playback to 42 × 1000 =
        // 42000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42, true);
        assertEquals(42000, videoView.getCurrentPosition());

        touch(activity.findViewById(R.id.root_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        // The download layout appears on a touch and is hidden again after 3 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_download).getVisibility());

        activity.findViewById(R.id.layout_download).performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("1700000000010", download.getStringExtra("VIDEO_ID"));
        // Choosing download must store the row with status 11 and the streamed address, open
        // DownloadActivity for that id and close the player.
        assertEquals(11, dao().queryOnePost("1700000000010").getDownloadStatus());
        assertEquals("https://video.example/a.mp4", dao().queryOnePost("1700000000010").getUrl());
        assertTrue(activity.isFinishing());
    }

    /**
     * Stores a finished row (status 10, 95400 ms) with every detail set, and creates an empty file
     * where the saved video is expected, so PlayVideoActivity finds both.
     */
    private static VideoInfo savedVideo(String id) throws Exception {
        VideoInfo videoInfo = storeVideo(id, 10, 95400);
        videoInfo.setType("MP4");
        videoInfo.setSize("1.5 MB");
        videoInfo.setBitrate(512);
        videoInfo.setFrame(30);
        videoInfo.setResolution("1280x720");
        videoInfo.setDate("17/12/2026");
        dao().updatePost(videoInfo);
        File file = new File(Constants.SAVE_FOLDER, id + ".mp4");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return videoInfo;
    }

    @Test
    public void playerPlaysSeeksAndShowsInfo() throws Exception {
        savedVideo("1700000000020");
        PlayVideoActivity activity = open(PlayVideoActivity.class, new Intent().putExtra("VIDEO_ID", "1700000000020"));
        VideoView videoView = activity.findViewById(R.id.video_view);
        // The title is the id, a dot and the stored type.
        assertEquals("1700000000020.MP4", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        prepare(videoView, 95400);
        assertTrue(videoView.isPlaying());
        activity.findViewById(R.id.btn_play).performClick();
        assertFalse(videoView.isPlaying());

        videoView.seekTo(3000);
        // At 3000 ms, previous leaves the position alone, and at 92000 ms next does too, because a
        // 5000 ms step would pass 0 or the 95400 ms end; next from 3000 lands on 8000.
        activity.findViewById(R.id.btn_prev).performClick();
        assertEquals(3000, videoView.getCurrentPosition());
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(8000, videoView.getCurrentPosition());
        activity.findViewById(R.id.btn_prev).performClick();
        assertEquals(3000, videoView.getCurrentPosition());
        videoView.seekTo(92000);
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(92000, videoView.getCurrentPosition());

        touch(activity.findViewById(R.id.root_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_action).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_action).getVisibility());

        activity.findViewById(R.id.btnInfo).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        // The info button only records an intent, so the dialog activity is built here from that
        // intent.
        VideoInfoDialog dialog = open(VideoInfoDialog.class, info);
        assertEquals("1700000000020.MP4", ((TextView) dialog.findViewById(R.id.video_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.list_item);
        // Expected rows in order: date, size, bitrate with Kbps, frame with fs, type and
        // resolution.
        String[] expected = {"17/12/2026", "1.5 MB", "512Kbps", "30fs", "MP4", "1280x720"};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.detail)).getText().toString());
        }
        dialog.findViewById(R.id.btn_close).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void deleteAsksThenRemovesRowAndFile() throws Exception {
        savedVideo("1700000000030");
        PlayVideoActivity activity = open(PlayVideoActivity.class, new Intent().putExtra("VIDEO_ID", "1700000000030"));
        activity.findViewById(R.id.btnDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming must remove both the row and the file, then finish the player.
        confirm.findViewById(R.id.btn_delete).performClick();

        assertNull(dao().queryOnePost("1700000000030"));
        assertFalse(new File(Constants.SAVE_FOLDER, "1700000000030.mp4").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() throws Exception {
        savedVideo("1700000000040");
        PlayVideoActivity activity = open(PlayVideoActivity.class, new Intent().putExtra("VIDEO_ID", "1700000000040"));
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority, not a file URI, and ends
        // in the saved file's name.
        assertEquals("com.telvonor.facebookvideosaver.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/1700000000040.mp4"));
    }
}
