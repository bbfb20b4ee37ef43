/*
 * Checks three Utils helpers: duration formatting, file-size formatting and metadata extraction
 * from a saved video. The metadata tests write a 2048-byte file into Constants.SAVE_FOLDER named
 * after the VideoInfo id. They register values with ShadowMediaMetadataRetriever under that file's
 * data source, so Utils reads them as if they came from the file.
 */
package com.telvonor.facebookvideosaver.utils;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.telvonor.facebookvideosaver.AppTestCase;
import com.telvonor.facebookvideosaver.db.VideoInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

public class UtilsTest extends AppTestCase {

    @Test
    public void durationsAreMinutesAndPaddedSeconds() {
        // Seconds become minutes and two-digit seconds, and minutes never roll over into hours:
        // 3700 is 61 minutes 40 seconds.
        assertEquals("0:00", Utils.convertDuration(0));
        assertEquals("0:09", Utils.convertDuration(9));
        assertEquals("2:05", Utils.convertDuration(125));
        assertEquals("61:40", Utils.convertDuration(3700));
    }

    @Test
    public void fileSizesUseTheLargestWholeUnit() {
        // Zero prints with no unit. Up to 1023 the size stays in bytes, with a grouping separator.
        // From 1024 the largest unit is used: 1536/1024 gives 1.5 KB and 2621440/1048576 gives 2.5
        // MB.
        assertEquals("0", Utils.getFileSize(0));
        assertEquals("1,023 B", Utils.getFileSize(1023));
        assertEquals("1 KB", Utils.getFileSize(1024));
        assertEquals("1.5 KB", Utils.getFileSize(1536));
        assertEquals("2.5 MB", Utils.getFileSize(2621440));
    }

    @Test
    public void missingMetadataFallsBackAndOtherTypesAreKept() throws Exception {
        File file = new File(Constants.SAVE_FOLDER, "1700000000300.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[2048]);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setId("1700000000300");

        // With nothing registered, the fallbacks are a duration of 1000, frame and bitrate 0, type
        // "MP4" and resolution "0x0". Size still comes from the file's 2048 bytes, shown as "2
        // KB".
        Utils.retrieveMetadata(RuntimeEnvironment.getApplication(), videoInfo);
        assertEquals(1000, videoInfo.getDuration());
        assertEquals(0, videoInfo.getFrame());
        assertEquals(0, videoInfo.getBitrate());
        assertEquals("MP4", videoInfo.getType());
        assertEquals("0x0", videoInfo.getResolution());
        assertEquals("2 KB", videoInfo.getSize());

        // Registering only a MIME type replaces the "MP4" fallback with the raw MIME string.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/webm");
        assertEquals("video/webm", Utils.retrieveMetadata(RuntimeEnvironment.getApplication(), videoInfo).getType());
    }

    @Test
    public void frameRateOfAVideoUnderOneSecond() throws Exception {
        File file = new File(Constants.SAVE_FOLDER, "1700000000301.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[2048]);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        // Duration 500 with key 32 set to 15 must give a frame value of 30, twice the registered
        // value, for a clip shorter than one second.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        ShadowMediaMetadataRetriever.addMetadata(source, 32, "15");
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setId("1700000000301");
        assertEquals(30, Utils.retrieveMetadata(RuntimeEnvironment.getApplication(), videoInfo).getFrame());
    }
}
