/*
 * Opens one SQLite database through SQLiteOpenHelper and creates the video table on its first
 * open. It hands out a single VideoInfoDAO bound to this helper, and getInstance builds the lone
 * instance lazily, so all callers share one helper and one DAO.
 */
package com.telvonor.facebookvideosaver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, holding the saved videos.
 */
public class FbDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fb_video.db";
    private static final int DATABASE_VERSION = 1;
    private static FbDatabase instance;

    private final VideoInfoDAO videoInfoDAO = new VideoInfoDAO(this);

    private FbDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized FbDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any Activity that calls this, so the singleton
            // keeps no finished screen alive.
            instance = new FbDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public VideoInfoDAO getVideoInfoDAO() {
        return videoInfoDAO;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match the strings VideoInfoDAO reads and writes; making id the
        // primary key rejects a second row with the same id.
        db.execSQL("CREATE TABLE " + VideoInfoDAO.TABLE + " (id TEXT PRIMARY KEY, url TEXT,"
                + " download_status INTEGER, duration INTEGER, frame INTEGER, bitrate INTEGER,"
                + " size TEXT, resolution TEXT, type TEXT, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
