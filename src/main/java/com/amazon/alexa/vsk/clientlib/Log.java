package com.amazon.alexa.vsk.clientlib;

/**
 * The library's log: each line goes to standard output as "level/tag: message", which Android
 * hands on to logcat and a run on the JVM shows as it is.
 */
final class Log {

    private Log() {
    }

    static void d(String tag, String message) {
        print("D", tag, message, null);
    }

    static void i(String tag, String message) {
        print("I", tag, message, null);
    }

    static void i(String tag, String message, Throwable throwable) {
        print("I", tag, message, throwable);
    }

    static void w(String tag, String message) {
        print("W", tag, message, null);
    }

    static void e(String tag, String message) {
        print("E", tag, message, null);
    }

    static void e(String tag, String message, Throwable throwable) {
        print("E", tag, message, throwable);
    }

    private static void print(String level, String tag, String message, Throwable throwable) {
        System.out.println(level + "/" + tag + ": " + message + (throwable != null ? " " + throwable : ""));
    }
}
