/*
 * Shared constants used across the app: the storage paths for saved videos and their thumbnails,
 * user-facing error strings, key strings, download status codes, action strings and preference
 * keys.
 */
package com.telvonor.facebookvideosaver.utils;

import android.os.Environment;

import java.io.File;

public class Constants {
    /**
     * Root folder for saved videos. Utils.retrieveMetadata reads "<id>.mp4" from here, so
     * renaming it hides files that were already saved.
     */
    public static final String SAVE_FOLDER = Environment.getExternalStorageDirectory()
            + File.separator + "VideoDownloadForFacebook";
    /**
     * Built from SAVE_FOLDER, so the thumbnail folder is always a "thumb" subfolder of the video
     * root and moves with it.
     */
    public static final String SAVE_THUMBNAIL_FOLDER = Constants.SAVE_FOLDER
            + File.separator + "thumb";

    public static final String ERROR_DOWNLOAD_FAILED = "Download failed";
    public static final String ERROR_NO_FILE_DOWNLOAD = "No file to download";
    public static final String ERROR_CANCEL_DOWNLOAD = "Cancel download";
    public static final String ERROR_NO_INTERNET = "ERROR_NO_INTERNET";
    public static final String ERROR_NO_RESPONSE = "No response from Instagram server";

    public static final String ERROR = "Error";
    public static final String VIEW_ALL = "VIEW_ALL";
    public static final String VIDEO_ID = "VIDEO_ID";
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String HOW_TO_USE = "HOW_TO_USE";

    /**
     * The three statuses are distinct ints, so callers compare them by value rather than by
     * ordering.
     */
    public static final int STATUS_DONE = 10;
    public static final int STATUS_DOWNLOADING = 11;
    public static final int STATUS_FAILED = 12;

    public static final String ACTION_RELOAD_DATA = "com.telvonor.facebookvideosaver.RELOAD_DATA";
    public static final String ACTION_DOWNLOAD = "com.telvonor.facebookvideosaver.DOWNLOAD";
    public static final String ACTION_VIEW_ALL = "com.telvonor.facebookvideosaver.VIEW_ALL";

    /**
     * RateUsDialog sets this to true when the rate button is pressed; closing the dialog leaves it
     * unchanged.
     */
    public static final String PREF_IS_SHOW_RATE_DIALOG = "PREF_IS_SHOW_RATE_DIALOG";
    public static final String PREF_IS_FIRST_OPEN_KEY = "PREF_IS_FIRST_OPEN";
}
