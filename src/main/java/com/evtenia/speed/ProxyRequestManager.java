/*
 * Throttles proxied connections through a shared list kept sorted by ProxyURLComparator.
 * addRequestAndBlock inserts a connection and reports whether the list has reached five entries.
 * removeRequest deletes a connection and, if it was present, sets a flag and wakes a daemon
 * thread. That thread then calls signalToUnblock on the first five connections in sorted order.
 * The list and the flag are only touched while holding queueLock.
 */
package com.evtenia.speed;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps track of pending proxy requests. Whenever a request is removed,
 * a worker thread signals up to MAX_CONCURRENT_REQUESTS waiting connections.
 */
class ProxyRequestManager {

    private final static int MAX_CONCURRENT_REQUESTS = 5;
    private final static String TAG = "libpz";

    private final static Lock queueLock = new ReentrantLock(); // guards plist and queueChanged
    private static PZUtils.SortedList<ProxyURLConnection> plist = new PZUtils.SortedList<ProxyURLConnection>(
            new PZURLStreamHandler.ProxyURLComparator());

    private static Condition queueChanged = queueLock.newCondition(); // must only be used while holding queueLock
    private static boolean queueRemoved = false; // guarded by queueLock

    // waits for changes to the request queue and unblocks the first waiting connections
    private static Thread queueThread = new Thread("ProxyRequestManager") {
        @Override
        public void run() {
            for (; ; ) {
                try {
                    queueLock.lock();
                    // The loop guards against spurious wakeups, and it also catches a signal sent
                    // before the thread reached await, because the flag stays set until it is
                    // consumed here.
                    while (!queueRemoved) {
                        queueChanged.await();
                    }
                    // Several removals made before this thread runs collapse into a single
                    // signalling pass.
                    queueRemoved = false;

                    // signal up to MAX_CONCURRENT_REQUESTS connections
                    int count = 0;
                    String requestIds = "";
                    PZLog.i(TAG, "queueThread length: " + plist.size());

                    for (ProxyURLConnection pUrlConnection : plist) {
                        pUrlConnection.signalToUnblock();
                        requestIds = requestIds + " " + pUrlConnection.requestid;

                        count++;
                        if (count == MAX_CONCURRENT_REQUESTS) {
                            break;
                        }
                    }

                    if (plist.size() > 0) {
                        PZLog.i(TAG, "queueThread signalled: " + requestIds);
                    }
                } catch (InterruptedException e) {
                    // ignored, keep waiting
                } finally {
                    // Runs after an interrupt too, because await reacquires the lock before it
                    // throws, so this unlock stays balanced.
                    queueLock.unlock();
                }

            }
        }
    };

    static {
        // As a daemon, this thread does not keep the JVM alive; it starts once, when the class is
        // first initialized.
        queueThread.setDaemon(true);
        queueThread.start();
    }

    static boolean addRequestAndBlock(ProxyURLConnection proxyUrlConnection) {
        queueLock.lock();

        plist.add(proxyUrlConnection);

        if (plist.containsElement(proxyUrlConnection) < 0) {
            PZLog.e(TAG, "failed to add item: " + proxyUrlConnection.requestid);
        }

        PZLog.i(TAG, "Add request : " + plist.size() + " id: " + proxyUrlConnection.requestid);
        // Measured after the insert, so with four requests already pending, the fifth caller gets
        // true.
        boolean block = plist.size() >= MAX_CONCURRENT_REQUESTS;
        queueLock.unlock();

        return block;
    }

    static void removeRequest(ProxyURLConnection proxyUrlConnection) {
        queueLock.lock();
        if (plist.remove(proxyUrlConnection)) {
            PZLog.i(TAG, "remove request id: " + proxyUrlConnection.requestid);
            queueRemoved = true;
            // signal is enough here, not signalAll, because only the queue thread waits on this
            // condition.
            queueChanged.signal(); // wake the queue thread
        }
        queueLock.unlock();
    }
}
