/*
 * Stand-in for the one method of RSE's PathUtility that VixVM calls; RSE is not served by a
 * registry. See README.md.
 */
package org.eclipse.rse.services.clientserver;

/**
 * Path helpers of the remote system explorer.
 */
public class PathUtility {

    /**
     * Tells the separator that a path uses.
     *
     * @param path a local or remote path
     * @return "\\" for a Windows path (one with a drive letter, or with a backslash and no
     *         slash), else "/"
     */
    public static String getSeparator(String path) {
        boolean driveLetter = path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0));
        if (driveLetter || (path.indexOf('\\') != -1 && path.indexOf('/') == -1)) {
            return "\\"; //$NON-NLS-1$
        }
        return "/"; //$NON-NLS-1$
    }
}
