/*
 * Thin wrappers that pass the speed SDK's debug, info and error messages straight to
 * android.util.Log under the caller's tag.
 */
package com.evtenia.speed;

import android.util.Log;

/**
 * The speed SDK's log, on android.util.Log.
 */
class PZLog {
    private PZLog() {
    }

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
