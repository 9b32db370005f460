package com.vmware.vixapi;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This class represents a shared folder between host and guest operating
 * systems. The name of the shared folder, together with a location in the
 * local filesystem form a share folder object, accessible from an operating
 * system.
 * </p>
 * This class provides methods and fields to handle this construct.
 */
public class SharedFolder {
    /**
     * The location of the shared folder in the local filesystem.
     */
    private IPath location;
    /**
     * The name of the shared folder.
     */
    private String name;


    /**
     * Creates a new shared folder object.
     *
     * @param name
     *            The name of the shared folder.
     * @param location
     *            The location of the shared folder.
     */
    public SharedFolder(String name, IPath location) {
        this.name = name;
        this.location = location;
    }

    /**
     * Creates a new shared folders object.
     *
     * @param name
     *            The name of the shared folder.
     * @param path
     *            The location of the shared folder in the filesystem.
     */
    public SharedFolder(String name, String path) {
        this.name = name;
        this.location = new Path(path);
        // Checked only when assertions are enabled. Otherwise an invalid path string is kept as
        // given.
        assert (location.isValidPath(path));
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof SharedFolder) {
            SharedFolder folder = (SharedFolder) o;
            // Two folders are equal only when both name and location match. The other folder's
            // name and location must be non-null here.
            result = folder.getShareName().equals(this.name)
                    && folder.getLocation().equals(location);
        }
        return result;
    }

    /**
     * Returns the location of the shared folder in the filesystem.
     *
     * @return The location of the shared folder.
     */
    public IPath getLocation() {
        return location;
    }

    /**
     * Returns the name of the shared folder.
     *
     * @return The name of the shared folder.
     */
    public String getShareName() {
        return name;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the name alone, which stays consistent with equals because equal folders share a
        // name. Changing the name while the folder sits in a hashed collection makes it
        // unreachable there.
        return name.hashCode();
    }

    /**
     * Sets the location of the shared folder in the filesystem.
     *
     * @param location
     *            The location of the shared folder.
     */
    public void setLocation(IPath location) {
        this.location = location;
    }

    /**
     * Sets the name of the shared folder.
     *
     * @param name
     *            The name of the shared folder.
     */
    public void setShareName(String name) {
        this.name = name;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns only the name, so folders with the same name but different locations print
        // alike.
        return getShareName();
    }
}
