/*
 * Passes debug messages straight to Android's Log.d.
 */
package com.example.soundproject.commons;

import android.util.Log;

//日志工具
public class LogTool {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
