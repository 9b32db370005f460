package com.vmware.vixapi;

/**
 * This class represents a host.
 *
 */
public class VixHost {

    /**
     * Singleton instance
     */
    private static VixHost instance = null;

    private VixHost() {
        // This class acts as a singleton.
    }

    /**
     * @return the singleton instance, created on first use
     */
    public static VixHost getInstance() {
        // Created on the first call. Every later call returns that same object.
        if (instance == null) {
            instance = new VixHost();
        }
        return instance;
    }
}
