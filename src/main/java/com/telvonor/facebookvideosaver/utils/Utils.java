/*
 * Static helpers: dp-to-pixel conversion, PNG saving, reading a saved video's metadata into its
 * VideoInfo, formatting sizes, durations and dates, and opening a store page.
 */
package com.telvonor.facebookvideosaver.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.telvonor.facebookvideosaver.db.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    /**
     * The result is truncated, not rounded: 3 dp at density 2.625 gives 7.875, which becomes 7.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. An IOException is only printed, so
     * callers cannot tell that the save failed.
     */
    public static void saveToFile(String path, Bitmap bmp) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file "<id>.mp4" in SAVE_FOLDER. It fills the passed VideoInfo in place and returns
     * the same object.
     */
    public static VideoInfo retrieveMetadata(Context context, VideoInfo videoInfo) {
        String filePath = Constants.SAVE_FOLDER + File.separator + videoInfo.getId() + ".mp4";
        File file = new File(filePath);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file));
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // When the duration is missing it falls back to 1000 ms, which keeps the frame-rate
        // division below non-zero.
        long milliseconds = duration != null ? Long.parseLong(duration) : 1000;
        String frame = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        // Frames per second: 900 frames over 30000 ms gives 900 * 1000 / 30000 = 30.
        int framesPerSecond = frame != null ? (int) (Integer.parseInt(frame) * 1000L / milliseconds) : 0;
        String bitrate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Bits per second divided by 1024 with integer division: 2048000 becomes 2000.
        int bitrateKbps = bitrate != null ? Integer.parseInt(bitrate) / 1024 : 0;
        String type = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        // "video/mp4" and a missing type both become "MP4"; any other MIME type is kept as
        // reported.
        type = type != null && !type.equals("video/mp4") ? type : "MP4";
        String videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        // A missing width or height becomes "0", giving resolutions such as "0x0".
        if (videoWidth == null) videoWidth = "0";
        String videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (videoHeight == null) videoHeight = "0";
        String resolution = videoWidth + "x" + videoHeight;
        // A missing file has length 0, so its size is shown as "0".
        String videoSize = getFileSize(file.length());

        videoInfo.setDuration(milliseconds);
        videoInfo.setFrame(framesPerSecond);
        videoInfo.setBitrate(bitrateKbps);
        videoInfo.setSize(videoSize);
        videoInfo.setResolution(resolution);
        videoInfo.setType(type);
        // release() declares IOException on newer SDKs
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return videoInfo;
    }

    public static String getFileSize(long size) {
        if (size <= 0) return "0";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Whole powers of 1024 in size: 1536000 gives about 2.05, so 2, meaning MB; 1536000 /
        // 1048576 is about 1.46, which formats as "1.5 MB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
        return decimalFormat.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Takes seconds: 125 gives minute 2 and second 5, so "2:05"; minutes are not wrapped into
     * hours.
     */
    public static String convertDuration(long videoDuration) {
        int second = (int) videoDuration % 60;
        int minute = (int) (videoDuration / 60);
        String time;
        if (second < 10) time = minute + ":0" + second;
        else time = minute + ":" + second;
        return time;
    }

    public static String convertLongToDate(long longTime) {
        Date date = new Date(longTime);
        // Day/month/year in the device's default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.format(date);
    }

    /**
     * Opens the given URL first. If no activity can handle it, it falls back to the web store page
     * for this app's package; that second call is not guarded.
     */
    public static void gotoPlaystore(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (
                ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

}
