package com.amazon.alexa.vsk.clientlib;

/**
 * The library's log, handed on to Android's.
 */
final class Log {

    private Log() {
    }

    static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    static void i(String tag, String message, Throwable throwable) {
        android.util.Log.i(tag, message, throwable);
    }

    static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
