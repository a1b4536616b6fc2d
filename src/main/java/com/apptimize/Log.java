/*
 * Thin static wrappers over android.util.Log that pass the tag, message and throwable through
 * unchanged; error and exception are identical, and both log at error level.
 */
package com.apptimize;

class Log
{
    static void debug(String tag, String message)
    {
        android.util.Log.d(tag, message);
    }

    static void info(String tag, String message)
    {
        android.util.Log.i(tag, message);
    }

    static void warn(String tag, String message)
    {
        android.util.Log.w(tag, message);
    }

    static void error(String tag, String message, Throwable throwable)
    {
        android.util.Log.e(tag, message, throwable);
    }

    static void exception(String tag, String message, Throwable throwable)
    {
        android.util.Log.e(tag, message, throwable);
    }
}
