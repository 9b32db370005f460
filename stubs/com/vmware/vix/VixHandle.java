/*
 * Stand-in for the handle of the VIX binding: a host, a VM, a job, a snapshot or a found item of
 * the stand-in VIX host. See README.md.
 */
package com.vmware.vix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A handle. An empty handle is filled by the calls that take it as an out-parameter.
 */
public class VixHandle {
    /** What a handle stands for. */
    enum Kind { NONE, HOST, VM, JOB, SNAPSHOT, ITEM }

    Kind kind = Kind.NONE;
    volatile boolean released;
    /** The host that a VM handle was opened through. */
    VixHandle host;
    /** The VM of a VM or snapshot handle. */
    Vix.VmState vm;
    /** The number N of a snapshot handle's snapshotN keys. */
    String snapshotId;
    /** The error code of a job. */
    long error;
    /** The process of a job that runs a script; the job ends when it ends. */
    Process process;
    final Map<Integer, Object> properties = new ConcurrentHashMap<Integer, Object>();

    /**
     * Creates an empty handle, to be filled by an out-parameter call.
     */
    public VixHandle() {
    }

    VixHandle(Kind kind) {
        this.kind = kind;
    }

    /**
     * @return whether the handle was filled and not released, nor the host of a VM handle
     */
    public boolean isValid() {
        return kind != Kind.NONE && !released && (host == null || host.isValid());
    }

    boolean isDone() {
        return process == null || !process.isAlive();
    }

    /**
     * Blocks until the job ends.
     *
     * @return the job's error code
     */
    public long waitDone() {
        if (!isValid() || kind != Kind.JOB) {
            return VixConstants.VIX_E_INVALID_HANDLE;
        }
        while (!isDone()) {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // wait again
            }
        }
        return error;
    }

    /**
     * @param propertyId such as VIX_PROPERTY_JOB_RESULT_HANDLE
     * @return the handle stored under that property, or null
     */
    public VixHandle getPropertyHandle(int propertyId) {
        Object value = isValid() ? properties.get(propertyId) : null;
        return value instanceof VixHandle ? (VixHandle) value : null;
    }
}
