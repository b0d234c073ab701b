// Stand-in for a Tag Manager ContainerHolder: a loaded container, refreshed in place.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {
    private final Container container;
    private ContainerAvailableListener listener;

    ContainerHolder(Container container) { this.container = container; }

    @Override
    public Status getStatus() { return Status.RESULT_SUCCESS; }

    public Container getContainer() { return container; }
    public void setContainerAvailableListener(ContainerAvailableListener l) { listener = l; }

    /**
     * Answers the listener at once with version "0"; the library fetches from the network.
     */
    public void refresh() {
        if (listener != null) listener.onContainerAvailable(this, "0");
    }

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder holder, String containerVersion);
    }
}
