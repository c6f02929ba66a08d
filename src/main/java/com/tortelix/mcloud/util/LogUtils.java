/*
 * Sends every message to Logcat at info level under the given tag.
 */
package com.tortelix.mcloud.util;

import android.util.Log;

public class LogUtils {
    public static void logInfo(String tag, String msg){
        Log.i(tag, msg);
    }
}
