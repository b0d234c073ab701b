package com.evtenia.speed;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in: a request waiting for its turn on the speed SDK's proxy (which can't be had here).
 * ProxyRequestManager keeps the waiting ones and signals the first to go on.
 */
class ProxyURLConnection {
    final String requestid;
    final long createdAt = System.nanoTime();
    private final CountDownLatch unblocked = new CountDownLatch(1);

    ProxyURLConnection(String requestid) {
        this.requestid = requestid;
    }

    void signalToUnblock() {
        unblocked.countDown();
    }
}
