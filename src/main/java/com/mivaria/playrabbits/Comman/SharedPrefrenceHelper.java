/*
 * Static get and set helpers for string, int and boolean values in one private SharedPreferences
 * file. Every method reads the static context field, which only the constructor sets, so an
 * instance must be created before any static call or it throws NullPointerException. Missing keys
 * read back as an empty string, 0 or false.
 */
package com.mivaria.playrabbits.Comman;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefrenceHelper {

    /**
     * Shared by every caller; each new instance replaces it with its own context.
     */
    private static Context context;
    public static final String PREFS_NAME = "playrabbit_prefs";

    public SharedPrefrenceHelper(Context ctx) {
        context = ctx;
    }

    public static void setStr(String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a getStr right
        // after sees the new value.
        editor.apply();
    }

    public static String getStr(String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setInt(String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void setBool(String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBool(String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void clearPreferences() {
        SharedPreferences.Editor editor = context.getSharedPreferences(SharedPrefrenceHelper.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        // Unlike the setters' apply, commit writes synchronously, so the file is cleared on disk
        // by the time this returns.
        editor.commit();
    }

}
