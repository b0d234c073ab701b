package com.evtenia.speed;

import android.util.Log;

/**
 * Stand-in: the speed SDK's client needs its native library and proxy server, which can't be had
 * here, so nothing starts it: instance and session stay null until something does.
 */
public class EvteNiaClient {
    static EvteNiaClient instance;
    static Session session;

    /** The app session whose metrics the SDK reports. */
    static class Session {
        void sendAppSessionMetrics() {
            Log.i("libpz", "app session metrics");
        }

        void restartAppSession() {
            Log.i("libpz", "app session restarted");
        }
    }
}
