package com.beldavan.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each message goes to logcat, then to appendLog with a timestamp and a level letter in front.
 */
public class FileLog {

    public static void d(String message) {
        Log.d("etst", message);
        // A new SimpleDateFormat is built on every call because one shared instance is not safe
        // across threads. It uses the default time zone.
        String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ": d: " + message;
        appendLog(str);
    }

    public static void e(String message) {
        Log.e("etst", message);
        String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ": e: " + message;
        appendLog(str);
    }

    public static void w(String message) {
        Log.w("etst", message);
        String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ": w: " + message;
        appendLog(str);
    }

    public static void appendLog(String text) {
    }
}
