// Stand-in for Play services' ExceptionReporter: it sends an exception hit to the tracker, then
// hands the exception on to the handler before it.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Map<String, String> hit = new HashMap<>();
        hit.put("t", "exception");
        hit.put("exd", String.valueOf(e));
        hit.put("exf", "1");
        if (tracker != null) tracker.send(hit);
        if (previous != null) previous.uncaughtException(t, e);
    }
}
