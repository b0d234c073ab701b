// Stand-in for Firebase messaging's RemoteMessage: the data of one push message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    /** The message's data pairs (its string extras). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (v instanceof String) data.put(key, (String) v);
        }
        return data;
    }

    public String getMessageId() { return bundle.getString("google.message_id"); }
}
