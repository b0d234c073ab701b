package com.evtenia.speed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hears connectivity changes while the app is in front and logs the network now in use.
 */
class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "libpz";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        PZLog.i(TAG, "network changed: " + (info == null ? "none" : info.getTypeName()));
    }
}
