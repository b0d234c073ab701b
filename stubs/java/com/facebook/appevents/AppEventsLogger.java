// Stand-in for the Facebook SDK's app-event logger: events are written to the log only.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private AppEventsLogger() {}

    public static void activateApp(Application application) {}

    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i("AppEventsLogger", eventName + " " + valueToSum + " " + parameters);
    }
}
