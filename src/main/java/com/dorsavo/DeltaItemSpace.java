package com.dorsavo;

import java.io.IOException;

/**
 * Implements an ItemSpace for a temporary work-area that starts with a copy of
 * another ItemSpace and applies changes to the other ItemSpace only when
 * copyChangesToBaseSpace() or moveChangesToBaseSpace() is called.
 * <p>
 * You construct it with the following:
 * <ul>
 * <li>An underlying ItemSpace on which it operates</li>
 * <li>An ItemSpace to which insertions are recorded (a VolatileItemSpace by default)</li>
 * <li>An ItemSpace to which deletions are recorded (a VolatileItemSpace by default)</li>
 * </ul>
 * The DeltaItemSpace always returns the union of records in the insert space
 * and any record in the original space that is not in the delete space.
 * <p>
 * Having a "work space" that stores deltas like this gives two useful features:
 * <ul>
 * <li>You can leave the underlying ItemSpace untouched during an edit.</li>
 * <li>You can undo the edits of a DeltaItemSpace just by clearing the
 * insert and delete spaces.</li>
 * </ul>
 * 
 */
public class DeltaItemSpace extends ItemSpace {

    private ItemSpace baseSpace;

    private ItemSpace insertSpace;

    private ItemSpace deleteSpace;

    /**
     * When set, insertSpace holds only items absent from baseSpace and deleteSpace only items
     * present in it, as checked when each change is made.
     */
    private boolean minimizeDeltas;

    private boolean passThroughRetrievals;

    /**
     * Constructor.
     * 
     * @param baseSpace
     *            ItemSpace on which this DeltaItemSpace is based
     */
    public DeltaItemSpace(ItemSpace baseSpace) {
        this(baseSpace, new VolatileItemSpace(), new VolatileItemSpace(), false);
    }

    public DeltaItemSpace(ItemSpace baseSpace, boolean minimizeDeltas) {
        this(baseSpace, new VolatileItemSpace(), new VolatileItemSpace(), minimizeDeltas);
    }

    /**
     * Constructor.
     * 
     * @param baseSpace
     *            ItemSpace on which this DeltaItemSpace is based
     * @param insertSpace
     *            ItemSpace in which inserted records are stored before being
     *            merged into the baseSpace
     * @param deleteSpace
     *            ItemSpace in which deleted records are stored before baseSpace
     *            is updated
     */
    public DeltaItemSpace(ItemSpace baseSpace, ItemSpace insertSpace, ItemSpace deleteSpace) {
        this(baseSpace, insertSpace, deleteSpace, false);
    }

    public DeltaItemSpace(ItemSpace baseSpace, ItemSpace insertSpace, ItemSpace deleteSpace,
            boolean minimizeDeltas) {
        this.baseSpace = baseSpace;
        this.insertSpace = insertSpace;
        this.deleteSpace = deleteSpace;
        this.minimizeDeltas = minimizeDeltas;
    } // DeltaItemSpace

    /*
     * implements ItemSpace.move.
     */
    @Override
    public int move(final Cu at, int prefixLength, boolean inclusive, boolean forward,
            final boolean locate) throws IOException {
        // Only move() is bypassed; exists() and the count methods still merge all three spaces.
        if (passThroughRetrievals) {
            return baseSpace.move(at, prefixLength, inclusive, forward, locate);
        }
        int insertMove = 0;
        final Cu insertCursor = Cu.alloc(at);
        final Cu baseCursor = Cu.alloc();
        try {
            final int insertCursorLengthBeforeMove = insertCursor.length();
            // Every inner move passes locate as false. When a result equals the cursor length, it
            // is returned without copying the moved cursor into at.
            insertMove = insertSpace.move(insertCursor, prefixLength, inclusive, forward, false);
            final int insertCursorLengthAfterMove = insertCursor.length();
            // See if move succeeded in the insertSpace
            if (insertMove == (forward ? insertCursorLengthAfterMove
                    : insertCursorLengthBeforeMove))
                return insertMove;

            baseCursor.copyFrom(at);
            int baseMove = baseSpace.move(baseCursor, prefixLength, inclusive, forward, false);

            if (baseMove == baseCursor.length()) { // success
                final boolean inDelete = deleteSpace.exists(baseCursor);
                if (inDelete == false) {
                    return baseMove;
                }// else fall through, do next
                // The retry passes inclusive as false, so it moves strictly past the deleted item.
                baseMove = baseSpace.move(baseCursor, prefixLength, false, forward, false);
            }
            while (baseMove != -1) {
                if (insertMove != -1) {
                    final int compareInsertCursorBaseCursor = insertCursor.compare(baseCursor);
                    // On a tie, the insertSpace item wins, matching exists(), where insertSpace
                    // takes precedence.
                    final boolean insertCursorIsCloser = (forward ? compareInsertCursorBaseCursor <= 0
                            : compareInsertCursorBaseCursor >= 0);
                    if (insertCursorIsCloser) {
                        at.copyFrom(insertCursor);
                        return insertMove;
                    }
                }// else
                // check if deleted
                final boolean inDelete = deleteSpace.exists(baseCursor);
                if (inDelete) { // deleted, so do next in base space
                    baseMove = baseSpace.move(baseCursor, prefixLength, false, forward, false);
                } else { // exists, return it
                    at.copyFrom(baseCursor);
                    return baseMove;
                }
            }
            // baseSpace is exhausted, so only the insertSpace candidate is left.
            if (insertMove != -1) {
                at.copyFrom(insertCursor);
                return insertMove;
            }
            return -1; // not found
        } finally {
            insertCursor.dispose();
            baseCursor.dispose();
        }
    }

    @Override
    public synchronized void insert(final Cu value) throws IOException {
        if (minimizeDeltas) {
            // Reinserting a base item that was deleted just cancels the delete.
            if (baseSpace.exists(value) == false)
                insertSpace.insert(value);
            else
                deleteSpace.delete(value);
        } else
            insertSpace.insert(value);
    }

    @Override
    public synchronized void delete(final Cu value) throws IOException {
        if (minimizeDeltas) {
            // Deleting an item that is not in baseSpace just cancels its insert.
            if (baseSpace.exists(value) == true)
                deleteSpace.insert(value);
            else
                insertSpace.delete(value);
        } else {
            insertSpace.delete(value); // delete from insertSpace in case it was added there
            // Reinserting later adds the item to insertSpace but leaves it here; exists() still
            // reports it because insertSpace is checked first.
            deleteSpace.insert(value); // and also ensure deleted from base space
        }
    }

    @Override
    public synchronized void update(Cu array, int prefixLength, boolean isDeletingPrefix)
            throws IOException {
        final Cu prev = Cu.alloc(array);
        try {
            // prev keeps only the first prefixLength positions of array.
            prev.setLength(prefixLength);
            if (isDeletingPrefix)
                delete(prev);
            // Removes the item that next(prev, prefixLength) reaches, so that array replaces it.
            if (next(prev, prefixLength))
                delete(prev);
            insert(array);
        } finally {
            Cu.dispose(prev);
        }
    }

    @Override
    public void deleteSubspace(final Cu prefix, boolean isDeletingPrefix) throws IOException {
        // baseSpace itself is untouched. Each base item under the prefix is recorded in
        // deleteSpace one by one, so this costs one insert per base item.
        insertSpace.deleteSubspace(prefix, isDeletingPrefix);
        if (isDeletingPrefix) {
            deleteSpace.insert(prefix);
        }
        try (Cu cur = Cu.alloc(prefix)) {
            final int splitPos = prefix.length();
            while (baseSpace.next(cur, splitPos)) {
                deleteSpace.insert(cur);
            }
        }
    }

    @Override
    public synchronized boolean exists(final Cu array) throws IOException {
        return insertSpace.exists(array) || (!deleteSpace.exists(array) && baseSpace
            .exists(array));
    }

    @Override
    public synchronized long getMinDiff(final Cu begin, final Cu end) throws IOException {
        long result = baseSpace.getMinDiff(begin, end);
        if (!minimizeDeltas) {
            // insertSpace items may also be in baseSpace, so only the larger part is certain.
            return Math.max(insertSpace.getMinDiff(begin, end),
                    Math.max(0, result - deleteSpace.getMaxDiff(begin, end)));
        }
        result += insertSpace.getMinDiff(begin, end);
        // For the lower bound, the most that can be deleted is subtracted. For example, base
        // 10..12, insert 2..3 and delete 1..4 give 10 + 2 - 4 = 8, or 12 + 3 - 1 = 14 from
        // getMaxDiff. Both are clamped at 0.
        result -= deleteSpace.getMaxDiff(begin, end); // filter out items also in deleteSpace
        return Math.max(0, result);
    }

    @Override
    public synchronized long getMaxDiff(final Cu begin, final Cu end) throws IOException {
        long result = baseSpace.getMaxDiff(begin, end);
        result += insertSpace.getMaxDiff(begin, end);
        result -= deleteSpace.getMinDiff(begin, end); // filter out items also in deleteSpace
        return Math.max(0, result);
    }

    @Override
    public synchronized int getMaxItemLength() {
        int result = baseSpace.getMaxItemLength();
        final int insertResult = insertSpace.getMaxItemLength();
        final int deleteResult = deleteSpace.getMaxItemLength();
        // An item has to fit in whichever of the three spaces receives it, so the smallest limit
        // applies.
        result = Math.min(result, insertResult);
        result = Math.min(result, deleteResult);
        return result;
    }

    @Override
    public ItemSpaceTransactionManager getTransactionManager() {
        // This space has no transaction manager of its own.
        return null;
    }

    @Override
    public boolean isClosed() {
        return baseSpace.isClosed();
    }

    /**
     * Applies the changes recorded in deleteSpace and insertSpace to the base
     * space, leaving deleteSpace and insertSpace unchanged.
     * 
     * @throws IOException
     */
    public void copyChangesToBaseSpace() throws IOException {
        // Difference runs before union, so an item in both spaces ends up present, as exists()
        // reports it.
        baseSpace.difference(deleteSpace);
        baseSpace.union(insertSpace);
    }

    /**
     * Moves changes from insertSpace and deleteSpace into the base space, which
     * can then be retrieved by calling getBaseSpace(). insertSpace and
     * deleteSpace are cleared.
     * 
     * @throws IOException
     */
    public void moveChangesToBaseSpace() throws IOException {
        baseSpace.difference(deleteSpace);
        // Clearing each space right after it is applied keeps the same order as
        // copyChangesToBaseSpace.
        deleteSpace.clear();
        baseSpace.union(insertSpace);
        insertSpace.clear();
    }

    /**
     * Clears insertSpace and deleteSpace without moving changes to the
     * base space.
     * <p>
     * This is useful after calling copyChangesToBaseSpace().
     * 
     * @return this DeltaItemSpace
     * @throws IOException
     */
    public ItemSpace reset() throws IOException {
        // Discards all pending edits; baseSpace is not touched.
        insertSpace.clear();
        deleteSpace.clear();
        return this;
    }

    /**
     * Gets the insertSpace.
     */
    public ItemSpace getInsertSpace() {
        return insertSpace;
    }

    /**
     * Gets the deleteSpace.
     */
    public ItemSpace getDeleteSpace() {
        return deleteSpace;
    }

    /**
     * Gets the base ItemSpace, the one this editing-space was built from.
     */
    public ItemSpace getBaseSpace() {
        return baseSpace;
    }

    public boolean isMinimizeDeltas() {
        return minimizeDeltas;
    }

    /**
     * When set, move() merely passes through to the underlying
     * {@link #baseSpace}, ignoring the {@link #insertSpace} and
     * {@link #deleteSpace}.
     */
    public void setPassThroughRetrievals(boolean isBypassRetrievals) {
        this.passThroughRetrievals = isBypassRetrievals;
    }

    public boolean isPassThroughRetrievals() {
        return passThroughRetrievals;
    }

} // DeltaItemSpace
