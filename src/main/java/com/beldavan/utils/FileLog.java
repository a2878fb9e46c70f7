package com.beldavan.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each message goes to logcat, then to appendLog with a timestamp and a level letter in front.
 */
public class FileLog {
    public static final String LOG_FILE_NAME = "words_log.txt";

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

    /**
     * Appends one line to the log file in the temporary folder, which Android sets to the app's
     * cache folder; the file is created on first use and a failed write is ignored.
     */
    public static void appendLog(String text) {
        try (FileWriter writer = new FileWriter(new File(System.getProperty("java.io.tmpdir"), LOG_FILE_NAME), true)) {
            writer.write(text + "\n");
        } catch (IOException ignored) {
        }
    }
}
