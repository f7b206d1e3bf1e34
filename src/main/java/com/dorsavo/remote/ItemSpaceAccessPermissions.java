package com.dorsavo.remote;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Permissions for a item space.
 */
public class ItemSpaceAccessPermissions
{
    public final static ItemSpaceAccessPermissions READ = 
            new ItemSpaceAccessPermissions("read");
    public final static ItemSpaceAccessPermissions WRITE = 
            new ItemSpaceAccessPermissions("write");
    public final static ItemSpaceAccessPermissions READ_WRITE =
            new ItemSpaceAccessPermissions("read write");
    private final Set<AccessMode> permissions = new HashSet<AccessMode>();
    private boolean writable, readable;

    ItemSpaceAccessPermissions()
    {
    }
    
    public boolean isWrite()
    {
        return writable;
    }
    
    public boolean isRead()
    {
        return readable;
    }

    /**
     * A string of permissions separated by spaces, e.g. "read write".
     */
    public ItemSpaceAccessPermissions(String permissions) throws IllegalArgumentException
    {
        for (String s : permissions.split(" "))
        {
            AccessMode a = AccessMode.fromString(s);
            this.permissions.add(a);
        }
        updateFlags();
    }
    
    private void updateFlags()
    {
        writable=permissions.contains(AccessMode.WRITE);
        readable=permissions.contains(AccessMode.READ);
    }

    /**
     * Adds an access mode as a String, e.g. "read" to the set. If it is already
     * present then it has no effect.
     *
     * @param access
     *            a String form of the access permission
     */
    public void add(String access)
    {
        permissions.add(AccessMode.fromString(access));
        updateFlags();
    }

    /**
     * Tests whether an access mode is permitted.
     */
    public boolean contains(AccessMode access)
    {
        return permissions.contains(access);
    }

    /**
     * Returns true when every permission in the given set is also granted by this set.
     */
    public boolean containsAll(ItemSpaceAccessPermissions perms)
    {
        return permissions.containsAll(perms.permissions);
    }

    /**
     * Returns true when any permission in the given set is also granted by this set.
     */
    public boolean containsAny(ItemSpaceAccessPermissions perms)
    {
        Iterator<AccessMode> myAccessModes = perms.permissions.iterator();
        while (myAccessModes.hasNext())
            if (permissions.contains(myAccessModes.next()))
                return true;
        return false;
    }

    /**
     * Compares two sets of permissions.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ItemSpaceAccessPermissions))
            return false;

        ItemSpaceAccessPermissions aap = (ItemSpaceAccessPermissions) obj;

        return permissions.equals(aap.permissions);
    }

    /**
     * Computes a hashCode for the set of permissions.
     */
    @Override
    public int hashCode()
    {
        return permissions.hashCode();
    }

    /**
     * Returns a representation of the permissions as a space separated string, like "read write".
     */
    @Override
    public String toString()
    {
        String cm = "";
        Iterator<AccessMode> myAccessModes = permissions.iterator();
        while (myAccessModes.hasNext())
            cm += " " + (myAccessModes.next()).toString();
        return cm.trim();
    }

}
