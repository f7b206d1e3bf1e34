/*
 * An ItemSpace that holds no items: every lookup finds nothing, every write is silently ignored,
 * and it reports itself as read-only and never closed.
 */
package com.dorsavo;

public class EmptyItemSpace extends ItemSpace {

    /**
     * Returns -1, which callers such as EntityItemSpace.move treat as no result, so any navigation
     * ends at once.
     */
    @Override
    public int move(Cu cu, int prefixLength, boolean inclusive, boolean forward, boolean locate) {
        return -1;
    }

    @Override
    public boolean exists(Cu cu) {
        return false;
    }

    @Override
    public void delete(Cu cu) {
    }

    @Override
    public void deleteSubspace(Cu cu, boolean isDeletingPrefix) {
    }

    @Override
    public void insert(Cu cu) {
    }

    @Override
    public void update(Cu cu, int prefixLength, boolean isDeletingPrefix) {
    }

    @Override
    public long getMaxDiff(Cu cu0, Cu cu1) {
        return 0;
    }

    @Override
    public long getMinDiff(Cu cu0, Cu cu1) {
        return 0;
    }

    /**
     * Still reports the general Cu item limit, even though nothing can be stored here.
     */
    @Override
    public int getMaxItemLength() {
        return Cu.MAX_ITEM_LENGTH;
    }

    @Override
    public boolean isWriteable() {
        return false;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

}
