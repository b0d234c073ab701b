package com.evtenia.speed;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps the last signal strength level (0-4) reported while the app is in front.
 */
class PZPhoneStateListener extends PhoneStateListener {
    static volatile int lastSignalLevel = -1;

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        lastSignalLevel = signalStrength.getLevel();
        PZLog.d("libpz", "signal level " + lastSignalLevel);
    }
}
