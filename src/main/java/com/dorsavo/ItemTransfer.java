/*
 * Moves, copies and combines the Items under one prefix of an ItemSpace with the Items under
 * another prefix, in the same space or another one. The boolean-taking transfer either wraps the
 * work in an optimistic transaction on dest through transferTransactionally, which retries on
 * conflict, or runs the plain transfer directly. The plain transfer takes one of three paths. The
 * first is a tuple-based pass over the EntityClass and Attribute keys of two DorsaVoMaps, which
 * calls back into transfer for each key. The second is an Item-by-Item walk when one root is a
 * prefix of the other. The third is a set of whole-subspace calls on dest followed by deleting the
 * source. When delete timestamps are kept, the dest root Item itself is then inserted or deleted
 * according to whether the source root existed before the work started.
 */
package com.dorsavo;

import com.dorsavo.map.db.DorsaVoMap;
import com.dorsavo.map.db.DorsaVoSet;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Supports moves, copies, intersections, unions and differences into and out of ItemSpaces.
 */
public class ItemTransfer {

    /**
     * transfer, transferNested and applyExistence each switch on these constants. The first two
     * throw in their default branches and applyExistence does nothing there, so a new constant
     * needs a case in each.
     */
    public enum Operation {
        COPY_SAFELY,  // may throw if dest is not empty at prefix level level 0, else simple copy
        COPY_FORCED,  // any existing dest is deleted, else simple copy 
        MOVE_SAFELY, // may throw if dest is not empty at prefix level level 0, else simple move
        MOVE_FORCED, // any existing dest is deleted, else simple move
        INTERSECT, // dest discards Items not in source, else simple intersection
        INTERSECT_AND_DELETE_SOURCE, // dest has intersection, then deletes source
        UNION, // dest has simple union of Items
        UNION_AND_DELETE_SOURCE, // dest has union, then deletes source
        DIFFERENCE, // dest has simple A/B of Items
        DIFFERENCE_AND_DELETE_SOURCE // dest has A/B, then deletes source
    }
    
    /**
     * With transactional set, the work goes through transferTransactionally and timeoutMillis
     * bounds its retries. Otherwise timeoutMillis is not used and the plain overload runs directly
     * on the given spaces.
     */
    public void transfer(Operation operation, ItemSpace source, Cu sourceRoot, ItemSpace dest, Cu destRoot,
            boolean transactional, long timeoutMillis, boolean allowNestedTransfers, boolean withDeleteTimestamps, 
            boolean tupleOptimized, int rangeBufferSize)
            throws IOException {
        if (transactional) {
            transferTransactionally(operation, source, sourceRoot, dest, destRoot, timeoutMillis, allowNestedTransfers,
                    withDeleteTimestamps, tupleOptimized, rangeBufferSize);
        } else {
            transfer(operation, source, sourceRoot, dest, destRoot, allowNestedTransfers,
                    withDeleteTimestamps, tupleOptimized, rangeBufferSize);
        }
    }
    
    /**
     * Runs the transfer against a new transactional ItemSpace obtained from dest's manager. The
     * source is passed as given, unless it is dest, in which case the transactional ItemSpace
     * is used for it too. The whole attempt restarts on an
     * OptimisticLockConflictException until timeoutMillis is used up.
     */
    public void transferTransactionally(Operation operation, ItemSpace source, Cu sourceRoot, ItemSpace dest, Cu destRoot,
            long timeoutMillis, boolean allowNestedTransfers, boolean withDeleteTimestamps, boolean tupleOptimized,
            int rangeBufferSize) throws IOException {
        // Writes to dest go through this transactional space; a source that is a different object
        // from dest is still passed through as given.
        ItemSpace tSpace = dest.getTransactionManager().getNewTransactionalItemSpace();
        ItemSpaceTransactionManager tManager = tSpace.getTransactionManager();

        // The first QUICK_INITIAL_RETRIES conflicts (100) restart at once. After that the sleep
        // doubles from 1 ms and is capped at maxDelay, 100 ms.
        int restartCount = 0;
        long nextDelay = 1;
        long maxDelay = 100;

        while (true) {
            try {
                tManager.begin();
                tSpace.exists(destRoot);
                tSpace.exists(sourceRoot);
                // source == dest compares object identity, so only the very same object is
                // replaced by tSpace.
                transfer(operation, source == dest ? tSpace : source, sourceRoot, tSpace, destRoot, allowNestedTransfers,
                        withDeleteTimestamps, tupleOptimized, rangeBufferSize);
                tManager.commit();
                return;
            } catch (OptimisticLockConflictException e) {
                // On a conflict the transaction is restarted, first at once,
                // then after growing delays until the timeout is used up.
                if (restartCount++ < QUICK_INITIAL_RETRIES) {
                    continue;
                } else {
                    // Each slow retry charges the delay from before doubling, so a charge is half
                    // the sleep that follows it. With timeoutMillis 10, charges of 1, 2 and 4
                    // leave 3 after sleeps of 2, 4 and 8; the next charge of 8 makes it -5, and
                    // the conflict is rethrown.
                    timeoutMillis -= nextDelay;
                    nextDelay <<= 1;
                    if (nextDelay > maxDelay)
                        nextDelay = maxDelay;
                    if (timeoutMillis < 0)
                        throw e;
                    try {
                        Thread.sleep(nextDelay);
                    } catch (InterruptedException ex) {
                        // The interrupt flag is restored before converting to an IOException, so
                        // callers further up still see that the thread was interrupted.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("interrupted while waiting to retry");
                    }
                }
            } catch (IOException e) {
                throw e;
            }
        }
    }
    
    /**
     * Transfers the Items under sourceRoot in source to destRoot in dest.
     * 
     * If allowNestedTransfers is set and source is a descendant of dest or vice
     * versa, the transfer is done by transferNested().
     */
    public void transfer(Operation operation, ItemSpace source, Cu sourceRoot, ItemSpace dest, Cu destRoot,
            boolean allowNestedTransfers, boolean withDeleteTimestamps, boolean tupleOptimized, 
            int rangeBufferSize)
            throws IOException {
        // intersections read both sides through range buffers
        switch (operation) {
        // Intersections fall through to the default break after wrapping both sides. Every later
        // step of this call, including deleting the source subspace, sees the wrapped spaces.
        case INTERSECT:
        case INTERSECT_AND_DELETE_SOURCE:
            source = new RangeBufferedItemSpace(source, rangeBufferSize);
            dest = new RangeBufferedItemSpace(dest, rangeBufferSize);
        default:
            break;
        }

        // The tuple path skips the nesting check. transferTupleBased calls back here for each key
        // with tupleOptimized false, so it recurses only one level.
        if (tupleOptimized) {
            transferTupleBased(operation, source, sourceRoot, dest, destRoot, withDeleteTimestamps, rangeBufferSize);
        } else {

            boolean everything = false;
            boolean sourceDestNested = false;

            if (allowNestedTransfers) {
                // Example: with sourceRoot (a) and destRoot (a, b) the first test matches; with
                // the two roots swapped, the second test matches.
                every: {
                    // the roots are nested when one of them is a prefix of the other
                    sourceDestNested = sourceRoot.isPrefixOf(destRoot);
                    if (sourceDestNested) {
                        everything = true;
                        break every;
                    }
                    sourceDestNested = destRoot.isPrefixOf(sourceRoot);
                    if (sourceDestNested) {
                        everything = true;
                        break every;
                    }
                }
                
                if (everything) {
                    transferNested(operation, source, sourceRoot, dest, destRoot, withDeleteTimestamps);
                    return;
                }
            }
            
            // This is read before the operation runs, because moves and the *_AND_DELETE_SOURCE
            // operations delete the source subspace below, and applyExistence needs the state from
            // before.
            boolean sourceRootExists = source.exists(sourceRoot);
            
            switch (operation) {
            case INTERSECT:
            case INTERSECT_AND_DELETE_SOURCE:
                dest.intersect(destRoot, source, sourceRoot);
                break;
            // The safe variants only add a check on dest and then fall through into the matching
            // forced case.
            case COPY_SAFELY:
                if (!dest.isEmpty(destRoot, true))
                    throw new IOException("destination is not empty");
            case COPY_FORCED:
                dest.copyFrom(destRoot, source, sourceRoot, withDeleteTimestamps);
                break;
            // A move copies here; the source is removed by the next switch, only after dest holds
            // the data.
            case MOVE_SAFELY:
                if (!dest.isEmpty(destRoot, true))
                    throw new IOException("destination is not empty");
            case MOVE_FORCED:
                dest.copyFrom(destRoot, source, sourceRoot,  withDeleteTimestamps);
                break;
            case UNION:
            case UNION_AND_DELETE_SOURCE:
                dest.union(destRoot, source, sourceRoot);
                break;
            case DIFFERENCE:
            case DIFFERENCE_AND_DELETE_SOURCE:
                dest.difference(destRoot, source, sourceRoot);
                break;
            // Every current constant has a case, so this is reached only by a constant added
            // without one.
            default:
                throw new IOException("internal error: bad transfer operation code");
            }

            // Moves and the three *_AND_DELETE_SOURCE operations remove the source after dest has
            // been written.
            switch (operation) {
            case INTERSECT_AND_DELETE_SOURCE:
            case MOVE_SAFELY:
            case MOVE_FORCED:
            case UNION_AND_DELETE_SOURCE:
            case DIFFERENCE_AND_DELETE_SOURCE:
                source.deleteSubspace(sourceRoot);
                break;
            default:
                break;
            }

            // The existence flag captured before the source was deleted decides the dest root
            // Item.
            if (withDeleteTimestamps) {
                applyExistence(operation, dest, destRoot, sourceRootExists);
            }

            // Only this path flushes within this call. The nested path returns before reaching
            // here, and the tuple path reaches it once per key through its recursive calls.
            dest.flush();
        }
    }

    /**
     * Walks the source one Item at a time and writes each Item under destRoot, jumping over the
     * range where the two roots overlap. Any checks or clearing of dest come before the walk, and
     * the root Item comes after it. Combination operations skip that last step.
     */
    public void transferNested(Operation operation, ItemSpace source, Cu sourceRoot, ItemSpace dest, Cu destRoot,
            boolean withDeleteTimestamps) throws IOException {
        // sourceCursor and destCursor start at the roots and are extended in place; sourceLen and
        // destLen are kept to cut them back. All the cursors are closed by try-with-resources.
        try (Cu sourceCursor = Cu.alloc(sourceRoot); 
                Cu destCursor = Cu.alloc(destRoot); 
                Cu commonPrefix = Cu.alloc()) {
            int sourceLen = sourceCursor.length();
            int destLen = destCursor.length();

            // This is true when destRoot is a prefix of sourceRoot. commonPrefix is then copied
            // from the source root using the dest length; otherwise it is copied from the dest
            // root using the source length.
            boolean sourceIsPrefix = destCursor.isPrefixOf(sourceCursor);
            
            if (sourceIsPrefix)
                commonPrefix.copyFrom(sourceCursor, destLen);
            else
                commonPrefix.copyFrom(destCursor, sourceLen);
            
            boolean sourceRootExists = source.exists(sourceRoot);
            
            try (Cu cursor = Cu.alloc()) {
            
            switch (operation) {
            // The dest root Item itself must not exist. The first probe finds the lowest Item
            // under destRoot and rejects it unless it is sourceRoot or lies below it. The second
            // starts just past everything under sourceRoot and rejects anything found there.
            // Together they let dest hold Items only inside the source range.
            case COPY_SAFELY:
            case MOVE_SAFELY:
                if (sourceIsPrefix) {
                    if (dest.exists(destCursor))
                            throw new IOException("destination is not empty: destination prefix Item exists");
                    if (!dest.isEmpty(destCursor, true)) {
                        cursor.copyFrom(destRoot);
                        if (dest.next(cursor, destLen) 
                            && !cursor.equals(sourceCursor)
                            && !sourceRoot.isPrefixOf(cursor))
                        throw new IOException("destination is not empty");
                        cursor.copyFrom(sourceRoot).appendInfinity();
                        if (dest.next(cursor, destLen))
                                throw new IOException("destination is not empty");
                    }
                }
                else if (!dest.isEmpty(destRoot, true))
                    throw new IOException("destination is not empty");
                break;
            case COPY_FORCED:
            case MOVE_FORCED:
                // The walk over dest jumps over the source range by cutting the cursor to
                // sourceLen and appending infinity, so those Items are left for the copy. Other
                // Items are deleted only when withDeleteTimestamps is set. When sourceRoot is the
                // shorter root, dest is cleared with deleteSubspace instead.
                if (sourceIsPrefix) {
                    
                    cursor.copyFrom(destRoot);
                    while (dest.next(cursor, destLen)) {
                        if (cursor.equals(sourceRoot) || sourceRoot.isPrefixOf(cursor))
                            cursor.setLength(sourceLen).appendInfinity();
                        else if (withDeleteTimestamps)
                            dest.delete(cursor);
                    }
                }
                else
                    dest.deleteSubspace(destCursor, withDeleteTimestamps);
                break;
            // Combinations make no check and clear nothing before the walk.
            default: // INTERSECT, INTERSECT_AND_DELETE_SOURCE, UNION, UNION_AND_DELETE_SOURCE,
                     // DIFFERENCE, DIFFERENCE_AND_DELETE_SOURCE
                break;
                
            }

            // Each step moves sourceCursor to the next Item under sourceRoot. The part of that
            // Item past sourceLen goes into cursor for the overlap test.
            while (source.next(sourceCursor, sourceLen)) {
                cursor.copyFrom(sourceCursor, sourceLen);
                // A remainder that starts with commonPrefix lies in the overlap. The cursor is cut
                // to sourceRoot plus commonPrefix and pushed past that range in one step. The
                // else-if branch makes the same jump for a remainder equal to commonPrefix, but
                // only when timestamps are kept.
                if (commonPrefix.isPrefixOf(cursor))
                    sourceCursor.setLength(sourceLen + commonPrefix.length()).appendInfinity();
                else if (withDeleteTimestamps && commonPrefix.equals(cursor))
                        sourceCursor.setLength(sourceLen + commonPrefix.length()).appendInfinity();
                else {
                    // destCursor is cut back to destLen before each append, so it holds destRoot
                    // plus this Item's remainder and earlier remainders do not pile up.
                    destCursor.setLength(destLen).append(sourceCursor, sourceLen);
                    switch (operation) {
                    // This throws only when the first non-overlapping source Item is reached, so
                    // an empty source returns without error.
                    case INTERSECT:
                    case INTERSECT_AND_DELETE_SOURCE:
                        throw new IOException("Intersect of nested ItemSpaces not supported");
                    case COPY_SAFELY:
                    case COPY_FORCED:
                    case UNION:
                        dest.insert(destCursor);
                        break;
                    // UNION_AND_DELETE_SOURCE behaves exactly like a move on this path.
                    case MOVE_SAFELY:
                    case MOVE_FORCED:
                    case UNION_AND_DELETE_SOURCE:
                        source.delete(sourceCursor);
                        dest.insert(destCursor);
                        break;
                    // This falls through, so the dest Item is deleted as well.
                    case DIFFERENCE_AND_DELETE_SOURCE:
                        source.delete(sourceCursor);
                    case DIFFERENCE:
                        dest.delete(destCursor);
                        break;
                    default: // should not happen
                        throw new IOException("internal error: bad transfer operation");
                    }
                }
            }

            // Combinations return here, so only copies and moves go on to set the dest root Item.
            switch (operation) {
            case COPY_SAFELY:
            case COPY_FORCED:
                break;
            case MOVE_SAFELY:
            case MOVE_FORCED:
                if (withDeleteTimestamps) 
                    dest.delete(sourceRoot);
                break;
            default: // INTERSECT, INTERSECT_AND_DELETE_SOURCE, UNION, UNION_AND_DELETE_SOURCE,
                     // DIFFERENCE, DIFFERENCE_AND_DELETE_SOURCE
                return;
            }
            
            // The same rule applyExistence uses for copies and moves: the dest root Item mirrors
            // whether the source root existed before the walk.
            if (withDeleteTimestamps) {
                if (sourceRootExists)
                    dest.insert(destRoot);
                else
                    dest.delete(destRoot);
            }
            }
        }
    }

    /**
     * The maps are rooted at sourceRoot and destRoot, and each key's subtree is transferred with a
     * separate call, so no single call spans the whole subspace. The source root's existence is
     * read before any key is moved.
     */
    public void transferTupleBased(Operation operation, ItemSpace sourceSpace, Cu sourceRoot, 
            ItemSpace destSpace, Cu destRoot, boolean withDeleteTimestamps, int rangeBufferSize) 
            throws IOException {
        DorsaVoMap sourceMap = new DorsaVoMap<>(sourceSpace).getMap(sourceRoot);
        DorsaVoMap destMap = new DorsaVoMap<>(destSpace).getMap(destRoot);

        boolean sourceExists = sourceSpace.exists(sourceRoot);

        switch (operation) {
        case COPY_SAFELY:
        case MOVE_SAFELY:
            // Each loop throws on its first key. The two loops together therefore only test
            // whether destMap has any key of either kind, and then fall through.
            for (EntityClass ec : (DorsaVoSet<EntityClass>) destMap.keyEntityClassSet())
                throw new IOException("destination is not empty");
            for (Attribute attribute : (DorsaVoSet<Attribute>) destMap.keyAttributeSet())
                throw new IOException("destination is not empty");
        default:
            break;
        }

        // Forced copies and moves, and intersections, also pass over the dest keys, so that
        // dest keys absent from the source are cleared.
        switch (operation) {
        case COPY_FORCED:
        case MOVE_FORCED:
        case INTERSECT:
        case INTERSECT_AND_DELETE_SOURCE:
            transferKeys(operation, destMap, sourceSpace, sourceMap, destSpace, destMap, rangeBufferSize);
            break;
        default:
            break;
        }

        // Every source key is then transferred. For the forced and intersect operations, a key
        // present in both maps is processed twice, once in each pass.
        transferKeys(operation, sourceMap, sourceSpace, sourceMap, destSpace, destMap, rangeBufferSize);

        if (withDeleteTimestamps)
            applyExistence(operation, destSpace, destRoot, sourceExists);
    }

    /** Transfers the subtree of each EntityClass and Attribute key of keyMap, source to dest. */
    private void transferKeys(Operation operation, DorsaVoMap keyMap, ItemSpace sourceSpace, DorsaVoMap sourceMap,
            ItemSpace destSpace, DorsaVoMap destMap, int rangeBufferSize) throws IOException {
        // Each key is appended to its map's prefix to form per-key roots, which are closed after
        // use. The plain transfer then runs with nesting off, delete timestamps on and
        // tupleOptimized off.
        for (EntityClass ec : (DorsaVoSet<EntityClass>) keyMap.keyEntityClassSet())
            try (Cu sourceKey = sourceMap.getPrefix().append(ec)) {
                try (Cu destKey = destMap.getPrefix().append(ec)) {
                    transfer(operation, sourceSpace, sourceKey, destSpace, destKey, false,  true, false, rangeBufferSize);
                }
            }

        for (Attribute attribute : (DorsaVoSet<Attribute>) keyMap.keyAttributeSet())
            try (Cu sourceKey = sourceMap.getPrefix().append(attribute)) {
                try (Cu destKey = destMap.getPrefix().append(attribute)) {
                    transfer(operation, sourceSpace, sourceKey, destSpace, destKey, false, true, false, rangeBufferSize);
                }
            }
    }

    /**
     * Sets only the dest root Item itself. For example, with an existing source root a MOVE
     * inserts destRoot and a DIFFERENCE deletes it. An INTERSECT deletes destRoot only when the
     * source root was absent, and a UNION never deletes it.
     */
    void applyExistence(Operation operation, ItemSpace dest, Cu destRoot, boolean sourceRootExists) throws IOException {
        switch (operation) {
        case INTERSECT:
        case INTERSECT_AND_DELETE_SOURCE:
            if (!sourceRootExists)
                dest.delete(destRoot);
            break;
        case COPY_SAFELY:
        case MOVE_SAFELY:
        case COPY_FORCED:
        case MOVE_FORCED:
            if (sourceRootExists)
                dest.insert(destRoot);
            else
                dest.delete(destRoot);
            break;
        case UNION:
        case UNION_AND_DELETE_SOURCE:
            if (sourceRootExists)
                dest.insert(destRoot);
            break;
        case DIFFERENCE:
        case DIFFERENCE_AND_DELETE_SOURCE:
            if (sourceRootExists)
                dest.delete(destRoot);
            break;
        default:
            break;
        }
    }
    
    /**
     * This is the number of conflicts transferTransactionally retries at once before it starts
     * sleeping between attempts.
     */
    public static final int QUICK_INITIAL_RETRIES = 100;
    public static final long MAXIMUM_RETRY_DELAY_MILLIS = 100; // .1 seconds
}
