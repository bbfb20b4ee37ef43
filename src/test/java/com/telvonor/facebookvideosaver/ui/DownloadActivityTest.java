/*
 * Drives DownloadActivity end to end against a local HTTP server on a random port. Each test
 * stores a row with status 11 pointing at one of the server's paths, starts the activity with that
 * row's id, then polls the database until the background download sets the status. The three
 * registered paths give a fixed-length body, a chunked body and one that stops halfway and holds
 * the connection open; an unregistered path gives the failure case.
 */
package com.telvonor.facebookvideosaver.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvonor.facebookvideosaver.AppTestCase;
import com.telvonor.facebookvideosaver.R;
import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class DownloadActivityTest extends AppTestCase {
    /**
     * Ten thousand bytes, all set to 7, so a byte-for-byte compare catches a truncated file.
     */
    private static final byte[] VIDEO = new byte[10000];

    private HttpServer server;
    /**
     * Keeps the stalled handler blocked until stopServer counts it down, so a test can watch the
     * activity mid-download.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        Arrays.fill(VIDEO, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video.mp4", exchange -> {
            exchange.sendResponseHeaders(200, VIDEO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(VIDEO);
            }
        });
        server.createContext("/chunked.mp4", exchange -> {
            // In HttpServer.sendResponseHeaders a length of 0 means chunked transfer, so the
            // client gets no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(VIDEO);
            }
        });
        server.createContext("/stalled.mp4", exchange -> {
            exchange.sendResponseHeaders(200, VIDEO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // Only half of the declared length is sent and flushed before the handler blocks,
                // so the download stays in progress.
                body.write(VIDEO, 0, 5000);
                body.flush();
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Released before stop so that a handler thread waiting on the latch can return.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ActivityController<DownloadActivity> start(String id, String path) {
        // storeVideo sets a URL without a port, so it is replaced with one on this test's server
        // before the activity reads the row.
        VideoInfo videoInfo = storeVideo(id, 11, 0);
        videoInfo.setUrl(url(path));
        dao().updatePost(videoInfo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("VIDEO_ID", id);
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup();
    }

    private DownloadActivity download(String id, String path) {
        return start(id, path).get();
    }

    @Test
    public void downloadStoresFileAndMetadataAndViewAllShowsHistory() throws Exception {
        String id = "1700000000001";
        File file = new File(Constants.SAVE_FOLDER, id + ".mp4");
        // The file URI must match the one the app passes to MediaMetadataRetriever, or these
        // metadata entries are not found.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
        ShadowMediaMetadataRetriever.addMetadata(source, 32, "900");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2048000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The frame is registered for the server address rather than the saved file, so the
        // thumbnail is expected to be taken from the address at time 1.
        ShadowMediaMetadataRetriever.addFrame(url("/video.mp4"), new HashMap<>(), 1,
                Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        // MainActivity is built first so the View all click has a running main screen to switch to
        // its history tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        DownloadActivity activity = download(id, "/video.mp4");
        // waitUntil polls for up to ten seconds; if the status never reaches 10, the assertions
        // below fail.
        waitUntil(() -> dao().queryOnePost(id).getDownloadStatus() == 10);

        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
        assertTrue(new File(Constants.SAVE_FOLDER, "thumb/" + id + ".jpg").isFile());
        ImageView thumbnail = activity.findViewById(R.id.img_thumbnail);
        assertEquals(Utils.dpToPx(activity, 110), thumbnail.getDrawable().getIntrinsicWidth());
        VideoInfo done = dao().queryOnePost(id);
        assertEquals(30000, done.getDuration());
        assertEquals(30, done.getFrame());
        // The reported 2048000 divided by 1024.
        assertEquals(2000, done.getBitrate());
        assertEquals("MP4", done.getType());
        assertEquals("1280x720", done.getResolution());
        // 10000 / 1024 = 9.77, rounded to one decimal.
        assertEquals("9.8 KB", done.getSize());
        assertEquals(Utils.convertLongToDate(System.currentTimeMillis()), done.getDate());
        assertEquals("Downloaded", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        Button viewAll = activity.findViewById(R.id.btn_cancel_view);
        assertEquals("View all", viewAll.getText().toString());

        viewAll.performClick();
        idle();
        assertTrue(activity.isFinishing());
        // A full-white history label shows that main switched to that tab, and a dialog must be
        // showing afterwards.
        assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.txt_history)).getCurrentTextColor());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadOfUnknownLengthCompletes() throws Exception {
        String id = "1700000000004";
        DownloadActivity activity = download(id, "/chunked.mp4");
        waitUntil(() -> dao().queryOnePost(id).getDownloadStatus() == 10);
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(Constants.SAVE_FOLDER, id + ".mp4").toPath()));
        assertEquals("Downloaded", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void turningTheDeviceKeepsTheOneRunningDownload() {
        ActivityController<DownloadActivity> controller = start("1700000000005", "/stalled.mp4");
        DownloadActivity activity = controller.get();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame means the controller kept the same activity instead of recreating it, so the
        // stalled download is not started a second time.
        assertSame(activity, controller.configurationChange(turned).get());
    }

    @Test
    public void failedDownloadIsMarkedAndCloseDeletesIt() throws Exception {
        String id = "1700000000002";
        DownloadActivity activity = download(id, "/missing.mp4");
        // /missing.mp4 has no handler, so the server answers 404 and the row must end with status
        // 12.
        waitUntil(() -> dao().queryOnePost(id).getDownloadStatus() == 12);

        assertEquals("Download failed", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_try).isShown());
        assertFalse(activity.findViewById(R.id.btn_cancel_view).isShown());

        activity.findViewById(R.id.btn_close).performClick();
        // Close deletes the failed row as well as finishing the activity.
        assertNull(dao().queryOnePost(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileDownloadingAsksThenCancelsAndDeletesTheRow() {
        String id = "1700000000003";
        DownloadActivity activity = download(id, "/stalled.mp4");
        assertEquals("Downloading…", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // While a download runs, back only opens a confirmation; the activity keeps running until
        // the dialog is accepted.
        activity.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(activity.isFinishing());

        confirm.findViewById(R.id.btn_ok).performClick();
        assertNull(dao().queryOnePost(id));
        assertTrue(activity.isFinishing());
    }
}
