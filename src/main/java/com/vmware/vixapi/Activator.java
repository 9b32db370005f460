package com.vmware.vixapi;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator, started by the OSGi framework from the bundle manifest.
 */
public class Activator extends Plugin {

    /**
     * The running plug-in, set from start to stop.
     */
    private static Activator plugin;

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Writes the exception's status to the plug-in's log while the bundle runs. Outside a running
     * framework there is no Eclipse log, so the status is printed to System.err.
     *
     * @param ex the exception to log
     */
    public static void log(CoreException ex) {
        if (plugin != null) {
            plugin.getLog().log(ex.getStatus());
        } else {
            System.err.println(ex.getStatus());
        }
    }
}
