// Stand-in for the Outbrain SDK's web bridge helper: a paid-recommendation link goes through
// Outbrain's paid redirect host.
package com.outbrain.OBSDK;

import android.net.Uri;

public final class OBBridge {
    private OBBridge() {}

    public static boolean isOutbrainPaidUrl(String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        return host != null && host.equals("paid.outbrain.com");
    }
}
