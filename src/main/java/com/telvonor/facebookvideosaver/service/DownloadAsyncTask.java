/*
 * Downloads one video described by a VideoInfo on an AsyncTask background thread and reports
 * everything through IDownloadObserver. It first grabs a frame from the remote URL as a JPEG
 * thumbnail and broadcasts ACTION_RELOAD_DATA. It then streams the response body with OkHttp into
 * SAVE_FOLDER/<id>.mp4. Every observer callback is made from inside doInBackground, so it runs on
 * the worker thread and the observer must move UI work to the main thread itself. Cancellation is
 * polled after each written chunk.
 */
package com.telvonor.facebookvideosaver.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.telvonor.facebookvideosaver.db.VideoInfo;
import com.telvonor.facebookvideosaver.utils.Constants;
import com.telvonor.facebookvideosaver.utils.LogUtil;
import com.telvonor.facebookvideosaver.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Outcomes are reported only through the observer, because no onPostExecute is defined; the
 * Boolean result carries no callback of its own.
 */
public class DownloadAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "DownloadAsyncTask";
    /**
     * A new client is built on every run of doInBackground, so timeouts are never shared between
     * tasks.
     */
    private OkHttpClient client;
    /**
     * Used only to get the LocalBroadcastManager in downloadThumbnail.
     */
    private Context context;
    private VideoInfo videoInfo;
    private IDownloadObserver observer;

    public DownloadAsyncTask(Context context, IDownloadObserver observer, VideoInfo videoInfo) {
        this.context = context;
        this.observer = observer;
        this.videoInfo = videoInfo;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        LogUtil.d(TAG, "doInBackground");
        // The same URL serves both as the MediaMetadataRetriever source for the thumbnail and as
        // the HTTP download target.
        String url = videoInfo.getUrl();
        // Download thumbnail
        downloadThumbnail(url, videoInfo.getId());
        // Download video
        String fileName = videoInfo.getId();
        // For example, id "abc" gives SAVE_FOLDER/abc.mp4, so a second download with the same id
        // writes to the same path.
        String filePath = Constants.SAVE_FOLDER + File.separator + fileName + ".mp4";
        try {
            // Each limit is 30 seconds; the read timeout applies to a single wait for data, not to
            // the whole transfer.
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();
            Request request = new Request.Builder()
                    .url(url)
                    .tag(TAG)
                    .build();
            // Blocks this worker thread until the response headers arrive.
            Response response = client.newCall(request).execute();
            // Only exactly 200 counts as success; any other status closes the response and reports
            // ERROR_NO_RESPONSE.
            if (response.code() == 200) {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    File fileDownload = new File(filePath);
                    File objectDirectory = fileDownload.getParentFile();
                    if (!objectDirectory.exists()) {
                        objectDirectory.mkdirs();
                    }
                    if (fileDownload.createNewFile() || fileDownload.isFile()) {
                        fileDownload.createNewFile();
                    }
                    if (!fileDownload.exists()) {
                        fileDownload.mkdirs();
                        fileDownload.createNewFile();
                    }
                    // Opening without append mode truncates any existing file at this path.
                    outputStream = new FileOutputStream(fileDownload);
                    inputStream = response.body().byteStream();
                    byte[] buffer = new byte[1024 * 4];
                    long total = 0;
                    // OkHttp returns -1 when the server sent no Content-Length.
                    long fileSize = response.body().contentLength();
                    int progress;
                    // Sends 0 before the first chunk, so the observer's progress display starts
                    // from empty.
                    observer.onPublishProgress(videoInfo.getId(), 0);
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read != -1) {
                            outputStream.write(buffer, 0, read);
                            total += read;
                            // Percentage of Content-Length received so far; e.g. 2048 of 8192
                            // bytes gives 25. An unknown length (-1) gives no percentage.
                            if (fileSize > 0) {
                                progress = (int) (total * 100 / fileSize);
                                observer.onPublishProgress(videoInfo.getId(), progress);
                            }
                            // Checked only after a chunk is written, so cancel() takes effect at
                            // the next completed read, at most one 4 KiB buffer later.
                            if (isCancelled()) {
                                observer.onFailed(videoInfo.getId(), Constants.ERROR_CANCEL_DOWNLOAD);
                                return false;
                            }
                        } else {
                            break;
                        }
                    }
                    // Completion is reported, and the file flushed and closed here, only when the
                    // byte count matches Content-Length or no length was sent (-1); if it does not
                    // match, true is still returned without any callback.
                    if (total == fileSize || fileSize == -1) {
                        // Done in background
                        observer.onDownloadCompleted(videoInfo.getId());
                        outputStream.flush();
                        outputStream.close();
                        response.close();
                    }
                    return true;
                } catch (IOException e) {
                    // Covers I/O errors while creating the file, reading or writing, then falls
                    // through to return false.
                    observer.onFailed(videoInfo.getId(), Constants.ERROR_DOWNLOAD_FAILED);
                    e.printStackTrace();
                } finally {
                    // The finally block runs on every exit from the inner try, including the
                    // cancel return and the true return.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    response.close();
                }
            } else {
                response.close();
                observer.onFailed(videoInfo.getId(), Constants.ERROR_NO_RESPONSE);
            }
        } catch (Exception e) {
            // Reached for any other exception, such as a malformed URL or a failed execute(), and
            // also for an IOException thrown by the close calls in the inner finally block.
            e.printStackTrace();
            observer.onFailed(videoInfo.getId(), Constants.ERROR);
        }
        return false;
    }

    /**
     * Extracts a frame, saves it as <videoId>.jpg, broadcasts a reload and hands the path to the
     * observer. Any Throwable on the way is only printed, so no observer callback follows a
     * failure.
     */
    private void downloadThumbnail(String videoPath, String videoId) {
        try {
            Bitmap bitmap = retrieveVideoFrameFromVideo(videoPath);
            File thumbnailSaveDir = new File(Constants.SAVE_THUMBNAIL_FOLDER);
            // Also recreates the directory when the path exists but is a plain file.
            if (!thumbnailSaveDir.exists() || !thumbnailSaveDir.isDirectory()) {
                thumbnailSaveDir.mkdirs();
            }
            String thumbnail = Constants.SAVE_THUMBNAIL_FOLDER + File.separator + videoId + ".jpg";
            Utils.saveToFile(thumbnail, bitmap);
            // Send event reload data
            Intent intent = new Intent(Constants.ACTION_RELOAD_DATA);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            observer.onThumbnailDownloadDone(thumbnail);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Uses a fresh retriever on each call and releases it in finally, even when the call fails.
     * The empty header map makes setDataSource fetch the remote URL. getFrameAtTime takes
     * microseconds, so 1 with OPTION_CLOSEST asks for the frame nearest the start. The result can
     * be null when no frame is available. Failures are rethrown as a Throwable whose message has
     * the cause's message appended.
     */
    private Bitmap retrieveVideoFrameFromVideo(String videoPath) throws Throwable {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath, new HashMap<>());
            bitmap = mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retrieveVideoFrameFromVideo(String videoPath)" + e.getMessage());
        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    /**
     * Callbacks from DownloadAsyncTask all arrive on its background thread.
     */
    public interface IDownloadObserver {
        /**
         * Called when publish progress download
         *
         * @param id       : id post
         * @param progress : Progress percent
         */
        void onPublishProgress(String id, int progress);

        /**
         * Called when post downloaded
         *
         * @param id : id post
         */
        void onDownloadCompleted(String id);

        /**
         * Called when download failed
         */
        void onFailed(String id, String message);

        /**
         * Called when thumbnail was download done
         *
         * @param path : path of the saved thumbnail
         */
        void onThumbnailDownloadDone(String path);
    }
}
