// Stand-in for the Google Cast framework's notification options.
package com.google.android.gms.cast.framework.media;

public final class NotificationOptions {
    private final String targetActivityClassName;

    private NotificationOptions(String targetActivityClassName) { this.targetActivityClassName = targetActivityClassName; }

    public String getTargetActivityClassName() { return targetActivityClassName; }

    public static final class Builder {
        private String targetActivityClassName;

        public Builder setTargetActivityClassName(String n) { targetActivityClassName = n; return this; }
        public NotificationOptions build() { return new NotificationOptions(targetActivityClassName); }
    }
}
