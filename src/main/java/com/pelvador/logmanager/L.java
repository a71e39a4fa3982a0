/*
 * Logs through android.util.Log only at or above a global level. Levels are ordered by their
 * declaration, so INFO lets all three through and NONE lets none through.
 */
package com.pelvador.logmanager;

import android.util.Log;

/**
 * SDK日志输出，按级别过滤
 */
public final class L {
    public enum LogLevel {
        NONE, ERROR, WARN, INFO
    }

    private static LogLevel sLevel = LogLevel.INFO;

    public static void setLogLevel(LogLevel level) {
        sLevel = level;
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", because android.util.Log does
        // not accept a null message.
        if (sLevel.compareTo(LogLevel.ERROR) >= 0) Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (sLevel.compareTo(LogLevel.WARN) >= 0) Log.w(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (sLevel.compareTo(LogLevel.INFO) >= 0) Log.i(tag, String.valueOf(msg));
    }
}
