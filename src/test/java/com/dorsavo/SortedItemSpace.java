package com.dorsavo;

import java.util.TreeSet;

/**
 * An ItemSpace for tests: copies of the items in a sorted set in memory. The storage engine's
 * trees refuse every insert once the trial has expired, so the views are tried over this.
 */
public class SortedItemSpace extends ItemSpace {
    final TreeSet<Cu> items = new TreeSet<>((a, b) -> a.compare(b));

    @Override
    public synchronized int move(Cu c, int prefixLen, boolean inclusive, boolean forward, boolean locate) {
        Cu found = forward ? (inclusive ? items.ceiling(c) : items.higher(c))
                : (inclusive ? items.floor(c) : items.lower(c));
        if (found == null)
            return -1;
        int common = c.compareForPrefixLength(found);
        if (common < prefixLen)
            return -1;
        c.copyFrom(found);
        return common;
    }

    @Override
    public synchronized void insert(Cu cu) {
        items.add(Cu.alloc(cu));
    }

    @Override
    public synchronized void delete(Cu cu) {
        items.remove(cu);
    }

    @Override
    public long getMaxDiff(Cu left, Cu right) {
        return Integer.MAX_VALUE;
    }

    @Override
    public long getMinDiff(Cu left, Cu right) {
        return 0;
    }

    @Override
    public int getMaxItemLength() {
        return 1659;
    }
}
