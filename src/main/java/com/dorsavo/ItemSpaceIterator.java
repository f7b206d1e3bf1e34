/*
 * Walks the components that follow a fixed prefix held in a cursor Cu, asking the ItemSpace for
 * the next or previous Item relative to the cursor. Each constructor builds the prefix and records
 * its length, and every result is read from the cursor at prefixLength. hasNext advances ahead of
 * time and sets peeked, so the following next returns that position without moving again;
 * exhausted latches a failed forward scan until previous or setItem repositions the cursor. With
 * scanSubspace set, each step cuts the cursor back to the end of the composite after the prefix.
 */
package com.dorsavo;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the components that follow a prefix in an ItemSpace.
 */
public class ItemSpaceIterator implements ItemHolder, Iterator {

    ItemSpace space;
    Cu cursor;
    int prefixLength;
    boolean scanSubspace;
    /**
     * True when hasNext has already moved the cursor to the element next must return.
     */
    boolean peeked;
    boolean exhausted;

    /**
     * scanSubspace stays false here, so each step lands wherever space.next leaves the cursor.
     */
    public ItemSpaceIterator(ItemSpace space, EntityClass ec, Object id, Attribute attr) {
        this.space = space;
        cursor = Cu.alloc();
        cursor.append(ec);
        cursor.append(id);
        cursor.append(attr);
        prefixLength = cursor.length();
    }

    public ItemSpaceIterator(ItemSpace space, EntityClass ec) {
        this.space = space;
        cursor = Cu.alloc();
        cursor.append(ec);
        prefixLength = cursor.length();
        scanSubspace = true;
    }

    public ItemSpaceIterator(ItemSpace space, Object id, boolean scanSubspace) {
        this.space = space;
        cursor = Cu.alloc();
        cursor.append(id);
        prefixLength = cursor.length();
        this.scanSubspace = scanSubspace;
    }

    public ItemSpaceIterator(ItemSpace space, Cu cu, int pl, boolean scanSubspace) {
        this.space = space;
        cursor = Cu.alloc();
        cursor.append(cu, pl);
        prefixLength = cursor.length();
        this.scanSubspace = scanSubspace;
    }

    public ItemSpaceIterator(ItemSpace space, boolean scanSubspace) {
        this.space = space;
        cursor = Cu.alloc();
        // An empty cursor gives prefixLength 0, so the scan is not bounded by any prefix.
        prefixLength = cursor.length();
        this.scanSubspace = scanSubspace;
    }

    @Override
    public boolean hasNext() {
        // Once a scan fails, exhausted stays set until the iterator is repositioned, and later
        // hasNext calls return false without querying the space.
        if (exhausted) {
            return false;
        }
        if (peeked) {
            return true;
        }
        if (advance()) {
            peeked = true;
            return true;
        }
        peeked = false;
        exhausted = true;
        return false;
    }

    @Override
    public Object next() {
        if (peeked) {
            peeked = false;
            return cursor.componentAt(prefixLength);
        }
        // Without a prior hasNext, next advances directly and neither reads nor sets exhausted.
        peeked = false;
        if (advance()) {
            return cursor.componentAt(prefixLength);
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Gives the holder the cursor from prefixLength onward instead of a single component.
     */
    public void next(ItemHolder holder) throws IOException {
        if (peeked) {
            peeked = false;
            holder.setItem(cursor, prefixLength);
            return;
        }
        peeked = false;
        if (advance()) {
            holder.setItem(cursor, prefixLength);
        } else {
            throw new NoSuchElementException();
        }
    }

    boolean advance() {
        try {
            boolean r;
            if (scanSubspace) {
                // Saved so a failed search leaves the cursor at its last position.
                int startLength = cursor.length();
                // The extension is temporary: on success the cursor is cut at the composite end,
                // on failure back to startLength.
                cursor.appendAfterAttributes();
                r = space.next(cursor, prefixLength);
                if (r) {
                    // The length from skipComposite at prefixLength becomes the cursor length,
                    // dropping whatever space.next placed beyond that composite.
                    int lengthOfRC = cursor.skipComposite(prefixLength);
                    cursor.setLength(lengthOfRC);
                } else {
                    cursor.setLength(startLength); // restore to start position;
                    return false;
                }
                return true;
            } else {
                r = space.next(cursor, prefixLength);
                return r;
            }
        } catch (IOException ex) {
            // Iterator methods cannot throw checked exceptions, so IO failures surface unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void remove() {
        try {
            // After a hasNext the cursor sits one step ahead, so it is stepped back first; the
            // deletion then removes the whole subspace under the cursor.
            if (peeked) {
                retreat();
                peeked = false;
            }
            space.deleteSubspace(cursor);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Method supported but not required in Iterator interface.
     */
    public boolean hasPrevious() {
        // The probe works on a copy so the cursor does not move; the copy is disposed even when
        // the search throws.
        Cu cu = Cu.alloc(cursor);
        try {
            boolean r = space.previous(cu, prefixLength);
            return r;
        } catch (IOException caught) {
            throw new RuntimeException(caught);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Method supported but not required in Iterator interface.
     * @return previous Object value
     */
    public Object previous() throws IOException {
        // Clearing both flags makes the next hasNext search again from the new position.
        peeked = false;
        exhausted = false;
        if (retreat()) {
            return cursor.componentAt(prefixLength);
        } else {
            throw new NoSuchElementException();
        }
    }

    public void previous(ItemHolder holder) throws IOException {
        peeked = false;
        exhausted = false;
        if (retreat()) {
            holder.setItem(cursor, prefixLength);
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * sets the cursor to the previous atom in iteration order
     *
     * @return false if there is no earlier Atom
     */
    boolean retreat() throws IOException {
        if (scanSubspace == false) {
            boolean r = space.previous(cursor, prefixLength);
            return r;
        } else {
            // As in advance, a hit is cut back to the composite after the prefix; there is no
            // temporary extension before the search.
            boolean r = space.previous(cursor, prefixLength);
            if (r) {
                int lengthOfRC = cursor.skipComposite(prefixLength);
                cursor.setLength(lengthOfRC);
            } else {
                return false;
            }
            return true;
        }
    }

    @Override
    public void appendTo(Cu cu) {
        cu.append(cursor, prefixLength);
    }

    @Override
    public void setItem(Object id) {
        peeked = false;
        exhausted = false;
        // Keeps the prefix and replaces everything after it, so the next forward or backward step
        // starts from id.
        cursor.setLength(prefixLength).append(id);
    }

    @Override
    public int setItem(Cu cu, int off) {
        peeked = false;
        exhausted = false;
        cursor.setLength(prefixLength).append(cu, off);
        // Returns the full length of cu, not the number of components appended.
        return cu.length();
    }

    public void dispose() {
        // The iterator must not be used after its cursor is released.
        cursor.dispose();
    }
}
