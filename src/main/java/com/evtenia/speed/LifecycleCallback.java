/*
 * Tracks whether the app is in the foreground by counting resumed activities, and ties network and
 * signal listening to that state. A resume records the activity and registers a connectivity
 * receiver once. On a return from background it also restarts the session and resumes signal
 * listening. A pause removes the activity and, when none remain, schedules a 5-second check on a
 * one-thread executor. If none are still resumed then, the check marks background, sends session
 * metrics and stops both listeners. Pause, resume and the delayed check all lock this object, so
 * the set and the state change in a single order.
 */
package com.evtenia.speed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Determines if we are in foreground or background state for health checks
 * Listens to network connectivity changes while in the foreground
 * Listens to signal strength changes while in the foreground
 */
class LifecycleCallback implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "libpz";

    /**
     * One worker thread runs the delayed background checks.
     */
    private ScheduledThreadPoolExecutor scheduledExecutorService = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> scheduledFuture;
    private PZPhoneStateListener psListener;

    public enum AppState {
        background,
        foreground
    }

    /**
     * Starts as foreground because the constructor already begins signal listening; only the
     * delayed check sets background, and only a resume sets it back.
     */
    private AppState state = AppState.foreground;
    /**
     * Names of the activity classes currently resumed; two live instances of one class share a
     * single entry.
     */
    private Set<String> activeScreens = new HashSet<String>();
    private TelephonyManager telephonyManager;
    private NetworkReceiver networkReceiver;

    public LifecycleCallback(Context context) {
        listenNetworkStrength(context);
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    public void onActivityDestroyed(Activity activity) {

    }

    public synchronized void onActivityPaused(final Activity activity) {
        if (activeScreens.contains(activity.getClass().getName())) {
            activeScreens.remove(activity.getClass().getName());
        }

        // An empty set starts a grace period instead of switching state at once, so moving from
        // one activity to another does not count as leaving the app.
        if (activeScreens.size() == 0) {
            PZLog.d(TAG, "no visible activities: starting bg timer");
            // Cancelling the earlier pending check leaves only the newest timer armed.
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
            }

            scheduledFuture = scheduledExecutorService.schedule(new Runnable() {
                public void run() {
                    // The recheck runs under the same lock because an activity may resume during
                    // the delay: pausing A empties the set, but if B resumes within 5 seconds the
                    // set holds B and this block does nothing.
                    synchronized (LifecycleCallback.this) {
                    // recheck the number of active activities
                    if (activeScreens.size() == 0) {
                        PZLog.d(TAG, "app background state");
                        state = AppState.background;

                        // send health metrics
                        if (EvteNiaClient.instance != null && EvteNiaClient.session != null) {
                            EvteNiaClient.session.sendAppSessionMetrics();
                        }

                        unlistenNetworkStrength();
                        // The paused activity is used only to reach the application context, where
                        // the receiver was registered.
                        unregisterBroadcastReceiver(activity);
                    }
                    }

                }
            }, 5, TimeUnit.SECONDS);
        }
        PZLog.d(TAG, "onActivityPaused: " + activity.getClass().getName() + " count:" + activeScreens.size());
    }

    public synchronized void onActivityResumed(Activity activity) {
        activeScreens.add(activity.getClass().getName());
        // Called on every resume; the null check inside makes repeat calls register nothing new.
        registerBroadcastReceiver(activity);

        // Only a return from background restarts the session; resumes while already in the
        // foreground skip this.
        if (state == AppState.background) {
            // app is entering the foreground state
            PZLog.d(TAG, "app foreground state");
            state = AppState.foreground;

            // restart the app session
            if (EvteNiaClient.instance != null && EvteNiaClient.session != null) {
                EvteNiaClient.session.restartAppSession();
            }

            listenNetworkStrength(activity);
        }
        PZLog.d(TAG, "onActivityResumed: " + activity.getClass().getName() + " count:" + activeScreens.size());

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public void onActivityStarted(Activity activity) {

    }

    public void onActivityStopped(Activity activity) {

    }

    private void registerBroadcastReceiver(Activity activity) {
        if (networkReceiver == null) {
            PZLog.d(TAG, "registerBroadcastReceiver");
            networkReceiver = new NetworkReceiver();
            // Registered on the application context, so it outlives the activity that triggered
            // it.
            activity.getApplicationContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void unregisterBroadcastReceiver(Activity activity) {
        if (networkReceiver != null) {
            PZLog.d(TAG, "unregisterBroadcastReceiver");
            activity.getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    private void listenNetworkStrength(Context context) {
        try {
            // The listener and manager are created once and reused on later calls;
            // getSystemService may return null, hence the second check.
            if (telephonyManager == null) {
                psListener = new PZPhoneStateListener();
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            if (telephonyManager != null && psListener != null) {
                telephonyManager.listen(psListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        } catch (Exception e) {
        }
    }

    private void unlistenNetworkStrength() {
        if (telephonyManager != null && psListener != null) {
            // LISTEN_NONE stops callbacks but keeps both objects, so a later resume from
            // background can listen again.
            telephonyManager.listen(psListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
