/*
 * Holds pairs of an ItemSpace and a boolean flag as SpaceFlagKey objects. When the shared static
 * intern table is set, each new pair is replaced by the instance already in the table and is added
 * only if this list does not yet hold that exact object. Equality and hashing ignore element order
 * and compare elements by identity.
 */
package com.dorsavo;

import java.util.Hashtable;
import java.util.Vector;

// list of SpaceFlagKey entries; when internTable is set, entries are interned
// through it and each interned entry is added only once

class ItemSpaceList extends Vector {
    /**
     * Shared by every list; while null, addEntry neither interns nor checks for duplicates.
     */
    static Hashtable internTable = null;
    
    static void clearInternTable() {
        if (ItemSpaceList.internTable != null)
            ItemSpaceList.internTable.clear();
    }
    
    ItemSpace getItemSpace(int n) {
        return ((SpaceFlagKey)this.elementAt(n)).space;
    }
    
    boolean getFlag(int n) {
        return ((SpaceFlagKey)this.elementAt(n)).flag;
    }
    
    void addEntry(final ItemSpace itemSpace, final boolean b) {
        final SpaceFlagKey key = new SpaceFlagKey(itemSpace, b);
        if (ItemSpaceList.internTable != null) {
            SpaceFlagKey instance = (SpaceFlagKey)ItemSpaceList.internTable.get(key);
            if (instance == null) {
                instance = key;
                ItemSpaceList.internTable.put(key, key);
            }
            // The duplicate test uses ==, which works because every entry added in this branch is
            // the interned instance.
            for (int size = this.size(), i = 0; i < size; ++i) {
                if ((SpaceFlagKey)this.elementAt(i) == instance) {
                    return;
                }
            }
            super.addElement(instance);
        }
        else {
            // Without the intern table each call adds a new key object, so repeated pairs stay in
            // the list.
            super.addElement(key);
        }
    }
    
    /**
     * A sum does not depend on element order, which matches the order-free comparison in equals.
     */
    @Override
    public int hashCode() {
        int n = 0;
        for (int size = this.size(), i = 0; i != size; ++i) {
            n += this.elementAt(i).hashCode();
        }
        return n;
    }
    
    /**
     * Lists must have the same size and each element must occur by identity in the other list, so
     * [a,a,b] and [a,b,b] compare equal; non-interned keys match only if they are the same
     * objects.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ItemSpaceList)) {
            return false;
        }
        final ItemSpaceList list = (ItemSpaceList)o;
        if (list.size() != this.size()) {
            return false;
        }
        for (int size = this.size(), i = 0; i < size; ++i) {
            boolean b = false;
            for (int j = 0; j < size; ++j) {
                if (this.elementAt(i) == list.elementAt(j)) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                return false;
            }
        }
        for (int size2 = this.size(), k = 0; k < size2; ++k) {
            boolean b2 = false;
            for (int l = 0; l < size2; ++l) {
                if (list.elementAt(k) == this.elementAt(l)) {
                    b2 = true;
                    break;
                }
            }
            if (!b2) {
                return false;
            }
        }
        return true;
    }
}
