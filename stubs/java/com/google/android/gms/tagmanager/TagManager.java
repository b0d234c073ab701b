// Stand-in for Play services' Tag Manager (v4): the data layer keeps the events the app pushes;
// a container loads at once with no rules, so it fires no tags.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public final class TagManager {
    private static TagManager instance;
    private final DataLayer dataLayer = new DataLayer();

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) instance = new TagManager();
        return instance;
    }

    public DataLayer getDataLayer() { return dataLayer; }
    public void setVerboseLoggingEnabled(boolean enabled) {}

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return new PendingResult<>(new ContainerHolder(new Container(containerId)));
    }
}
