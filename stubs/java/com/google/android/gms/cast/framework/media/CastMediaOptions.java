// Stand-in for the Google Cast framework's media options.
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {
    private final NotificationOptions notificationOptions;
    private final String expandedControllerActivityClassName;

    private CastMediaOptions(Builder b) {
        notificationOptions = b.notificationOptions;
        expandedControllerActivityClassName = b.expandedControllerActivityClassName;
    }

    public NotificationOptions getNotificationOptions() { return notificationOptions; }
    public String getExpandedControllerActivityClassName() { return expandedControllerActivityClassName; }

    public static final class Builder {
        private NotificationOptions notificationOptions;
        private String expandedControllerActivityClassName;

        public Builder setNotificationOptions(NotificationOptions o) { notificationOptions = o; return this; }
        public Builder setExpandedControllerActivityClassName(String n) { expandedControllerActivityClassName = n; return this; }
        public CastMediaOptions build() { return new CastMediaOptions(this); }
    }
}
