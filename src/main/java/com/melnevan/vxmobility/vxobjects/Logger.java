/*
 * Wraps android.util.Log with an optional copy to a file. The boolean overloads print only when
 * the caller passes true for is_debug. The Context overload for errors, and the verbose one when
 * is_debug is true, also append the message to one file in the public Downloads directory; for
 * errors the stack trace is included.
 */
package com.melnevan.vxmobility.vxobjects;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Logger {

    // TAG devrait être unique pour chaque couche de log "TAG_ACCOUNT, TAG_ALARM, TAG_DEBUG, TAG_LOGIN, etc"
    public static void e(boolean is_debug, final String TAG, final String MESSAGE){
        // By default ERROR is loggable for any tag, so in practice is_debug decides, and calls
        // with false write nothing.
        if (!Log.isLoggable(TAG, Log.ERROR)) {
            return; // Prevent String construction when not logging.
        }
        if (is_debug) {
            Log.e(TAG, MESSAGE);
        }
    }

    public static void e(Context mContext, String TAG, String MESSAGE, Throwable e){
        if (!Log.isLoggable(TAG, Log.ERROR)) {
            return; // Prevent String construction when not logging.
        }
        // Log.e returns the number of bytes written, and only a positive count triggers the file
        // copy. That copy holds the message, a CRLF and the full stack trace.
        if (Log.e(TAG, MESSAGE, e) > 0) {
            logToFile(mContext, TAG, MESSAGE + "\r\n" + Log.getStackTraceString(e));
        }
    }

    public static void v(Context mContext, String TAG, String MESSAGE, boolean is_debug){
        if (is_debug) {
            if (Log.v(TAG, MESSAGE) > 0) {
                logToFile(mContext, TAG, MESSAGE );
            }
        }
    }

    // Ne fait rien.
    public static void v(Context mContext, String TAG, String MESSAGE, Throwable e){

    }

    public static void v(boolean is_debug, final String TAG, final String MESSAGE) {
        if (is_debug) {
            Log.v(TAG, MESSAGE);
        }
    }

    // ==================================================================
    // Permettant de traverser avec succès un string de plus de 4000 char
    public static void largeLog(String tag, String content) {
        // The text is split recursively into 4000-character pieces; for example, 9500 characters
        // log as pieces of 4000, 4000 and 1500.
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }
    }
    // ==================================================================

    // ----------------------------------------------------------
    // Time Stamp String Generation
    private static String getDateTimeStamp() {
        Date dateNow = Calendar.getInstance().getTime();
        // Uses short date and time in the Canadian French locale whatever the device language is.
        return DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT, Locale.CANADA_FRENCH).format(dateNow);
    }
    // ==========================================================
    // Write the Log to the File
    private static void logToFile(Context mContext, String TAG, String MESSAGE) {
        try {
            // Appends to the single file VXMobilityLog, creating it on first use. Each entry is
            // one line of the form "timestamp [TAG]:message" ending in CRLF.
            File traceFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VXMobilityLog");
            if (!traceFile.exists()) traceFile.createNewFile();
            BufferedWriter bWriter = new BufferedWriter(new FileWriter(traceFile, true));
            bWriter.write(String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(), TAG, MESSAGE));
            bWriter.close();
            // Scanning registers the updated file with the media store, so file browsers and USB
            // hosts see the latest content.
            MediaScannerConnection.scanFile(mContext, new String[]{traceFile.toString()}, null, null);
        } catch (IOException e) {
            // Write failures are reported only to logcat; the caller is never told.
            Log.e("VXMOBILITY", "Unable to log exception to file.");
        }
    }
}
