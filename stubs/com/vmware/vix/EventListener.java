/*
 * Stand-in for the callback of the VIX binding. See README.md.
 */
package com.vmware.vix;

/**
 * Receives the events of a job.
 */
public interface EventListener {
    /**
     * Called for each event of a job.
     *
     * @param jobHandle the job
     * @param eventType the kind of event, such as VIX_EVENTTYPE_FIND_ITEM
     * @param moreEventInfo a handle with the event's properties
     */
    void eventReceived(VixHandle jobHandle, int eventType, VixHandle moreEventInfo);
}
