package com.evtenia.speed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Stand-in: the speed SDK's fetcher sends a request over its proxy (which can't be had here) and
 * falls back to plain HTTP when told to; here the plain connection is all it has.
 */
class StreamFetcher {
    private final HttpURLConnection connection;
    private boolean killed;

    StreamFetcher(HttpURLConnection connection) {
        this.connection = connection;
    }

    /** Gives up the proxy path for this request. */
    void killSwitch() {
        killed = true;
    }

    OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }
}
