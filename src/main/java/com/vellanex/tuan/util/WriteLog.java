/*
 * Static Log.d and Log.i wrappers that print only while AppConfig.isLog is true, checked on each
 * call.
 */
package com.vellanex.tuan.util;

import android.util.Log;

import com.vellanex.tuan.AppConfig;

public class WriteLog {

    public static void logDebug(String tag, String msg) {
        if (AppConfig.isLog) {
            Log.d(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (AppConfig.isLog) {
            Log.i(tag, msg);
        }
    }
}
