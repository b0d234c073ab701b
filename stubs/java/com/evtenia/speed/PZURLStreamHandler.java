package com.evtenia.speed;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Comparator;

/**
 * Stand-in: the speed SDK's URL handler would open connections through its proxy server, which
 * can't be had here; it opens the platform's own connection to the URL.
 */
class PZURLStreamHandler extends java.net.URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile()).openConnection();
    }

    /** Oldest request first. */
    static class ProxyURLComparator implements Comparator<ProxyURLConnection> {
        @Override
        public int compare(ProxyURLConnection a, ProxyURLConnection b) {
            return Long.compare(a.createdAt, b.createdAt);
        }
    }
}
