package com.vmware.vixapi.events;

import java.util.EventListener;

/**
 * Listener interface for listening for job's output events.
 *
 */
public interface VixOutputListener extends EventListener {
    /**
     * Called whenever output data is ready.
     *
     * @param event
     *            the output event.
     */
    @SuppressWarnings("javadoc")
    public void outputReady(VixOutputEvent event);
}
