// Stand-in for Google Cast's media-route control category builder.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {}

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) throw new IllegalArgumentException("applicationId");
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
