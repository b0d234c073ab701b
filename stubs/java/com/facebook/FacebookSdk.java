// Stand-in for the Facebook SDK's entry point (a sign-in service, not rebuilt here): it keeps the
// application context that the app initialises it with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {}

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) throw new IllegalStateException("The SDK has not been initialized");
        return applicationContext;
    }

    public static synchronized boolean isInitialized() { return applicationContext != null; }
}
