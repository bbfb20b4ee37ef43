/*
 * Static get and set helpers over one private SharedPreferences file named by PREF_FILE, so every
 * key written here shares one namespace. Setters write through apply(), which updates the
 * in-memory values at once and saves to disk in the background. Getters return the caller's
 * default when a key is absent.
 */
package com.telvonor.facebookvideosaver.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceHelper {

    private static final String PREF_FILE = "PREF";

    /**
     * MODE_PRIVATE limits the file to this app. Every helper reopens it by name, and that returns
     * the same shared instance.
     */
    private static SharedPreferences getDefaultPreference(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences preferences = getDefaultPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getSharedPreferenceString(Context context, String key, String defVal) {
        SharedPreferences preferences = getDefaultPreference(context);
        return preferences.getString(key, defVal);
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        SharedPreferences preferences = getDefaultPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * A key stored with a different type makes the typed getter throw ClassCastException instead
     * of returning the default.
     */
    public static int getSharedPreferenceInt(Context context, String key, int defVal) {
        SharedPreferences preferences = getDefaultPreference(context);
        return preferences.getInt(key, defVal);
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = getDefaultPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defVal) {
        SharedPreferences preferences = getDefaultPreference(context);
        return preferences.getBoolean(key, defVal);
    }
}
