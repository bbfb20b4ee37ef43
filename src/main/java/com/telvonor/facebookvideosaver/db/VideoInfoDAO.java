/*
 * Maps VideoInfo objects to and from the video_info table. Writes go through toValues and the
 * helper's writable database, and reads go through one shared query routine that builds a
 * VideoInfo for each cursor row. Lookups, updates and deletes all key on the id column. The helper
 * is the one FbDatabase passes in, and FbDatabase also creates the table, so the column names here
 * and there must agree.
 */
package com.telvonor.facebookvideosaver.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes VideoInfo rows. Safe to call from the download's background thread as well as
 * the main thread: SQLiteOpenHelper hands both the same connection.
 */
public class VideoInfoDAO {
    /**
     * Package-private so FbDatabase can create the table under this same name.
     */
    static final String TABLE = "video_info";
    private final SQLiteOpenHelper helper;

    VideoInfoDAO(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public void insert(VideoInfo videoInfo) {
        // SQLiteDatabase.insert signals a conflict by returning -1 instead of throwing, so a
        // duplicate id keeps the old row and nothing here reports it.
        helper.getWritableDatabase().insert(TABLE, null, toValues(videoInfo));
    }

    /**
     * Null when no row has this id.
     */
    public VideoInfo queryOnePost(String id) {
        List<VideoInfo> rows = query("id = ?", new String[]{id});
        // Because id is the primary key, the list holds either zero rows or one.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every row, oldest first.
     */
    public List<VideoInfo> queryAllPost() {
        return query(null, null);
    }

    public void updatePost(VideoInfo videoInfo) {
        // All ten columns are rewritten, so any field left unset on the object overwrites the
        // stored value with null or zero; an id that has no row changes nothing.
        helper.getWritableDatabase().update(TABLE, toValues(videoInfo), "id = ?", new String[]{videoInfo.getId()});
    }

    public void deletePost(VideoInfo videoInfo) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{videoInfo.getId()});
    }

    private List<VideoInfo> query(String selection, String[] args) {
        List<VideoInfo> rows = new ArrayList<>();
        // Null columns fetch every column, and rows come back in rowid order; try-with-resources
        // closes the cursor even if a read throws.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                VideoInfo videoInfo = new VideoInfo();
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // so a schema that drops one of these names fails here.
                videoInfo.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                videoInfo.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                videoInfo.setDownloadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("download_status")));
                videoInfo.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
                videoInfo.setFrame(cursor.getInt(cursor.getColumnIndexOrThrow("frame")));
                videoInfo.setBitrate(cursor.getInt(cursor.getColumnIndexOrThrow("bitrate")));
                videoInfo.setSize(cursor.getString(cursor.getColumnIndexOrThrow("size")));
                videoInfo.setResolution(cursor.getString(cursor.getColumnIndexOrThrow("resolution")));
                videoInfo.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
                videoInfo.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
                rows.add(videoInfo);
            }
        }
        return rows;
    }

    private ContentValues toValues(VideoInfo videoInfo) {
        ContentValues values = new ContentValues();
        values.put("id", videoInfo.getId());
        values.put("url", videoInfo.getUrl());
        values.put("download_status", videoInfo.getDownloadStatus());
        values.put("duration", videoInfo.getDuration());
        values.put("frame", videoInfo.getFrame());
        values.put("bitrate", videoInfo.getBitrate());
        values.put("size", videoInfo.getSize());
        values.put("resolution", videoInfo.getResolution());
        values.put("type", videoInfo.getType());
        values.put("date", videoInfo.getDate());
        return values;
    }
}
