/*
 * Wrappers over android.util.Log that write every message under one shared tag as "header: log",
 * e.g. d("Main", "start") logs "Main: start".
 */
package com.telvonor.facebookvideosaver.utils;

import android.util.Log;

public class LogUtil {
    private static String TAG = "FB_DOWNLOADER";
    public static void d(String header, String log){Log.d(TAG, header + ": " + log);}
    public static void i(String header, String log){Log.i(TAG, header + ": " + log);}
    public static void w(String header, String log){Log.w(TAG, header + ": " + log);}
    public static void e(String header, String log){Log.e(TAG, header + ": " + log);}
}
