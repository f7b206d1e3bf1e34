package com.dorsavo.patternquery;

import com.dorsavo.Cu;
import com.dorsavo.IndirectItemSpace;
import com.dorsavo.ItemSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A TriggerItemSpace is an ItemSpace with an association of trigger procedures 
 * attached to ranges in the ItemSpace.
 * It allows each trigger action to call one or more trigger procedures when an 
 * insert, delete, or move involves a key in its range.
 */
public class TriggerItemSpace extends IndirectItemSpace {
    /**
     * Each set is a separately swapped table. A trigger added by addTrigger sits in four tables,
     * and an operation reads only the table for its own kind.
     */
    final CopyOnWriteTriggers preMoveTriggers = new CopyOnWriteTriggers(new TriggerTable());
    final CopyOnWriteTriggers postMoveTriggers = new CopyOnWriteTriggers(new TriggerTable());
    final CopyOnWriteTriggers insertTriggers = new CopyOnWriteTriggers(new TriggerTable());
    final CopyOnWriteTriggers deleteTriggers = new CopyOnWriteTriggers(new TriggerTable());
    
    /**
     * Construct a new TriggerItemSpace wrapping the given baseSpace.
     */
    public TriggerItemSpace(final ItemSpace baseSpace)
    {
        super(baseSpace);
    }

    /**
     * Add a Trigger to all four trigger sets of this TriggerItemSpace.
     */
    public void addTrigger(final Trigger trigger)
    {
        // The same Trigger object goes into every set, so removeTrigger with that object takes it
        // out of all four.
        addPreMoveTrigger(trigger);
        addPostMoveTrigger(trigger);
        addInsertTrigger(trigger);
        addDeleteTrigger(trigger);
    }

    /**
     * Add a preMove Trigger to this TriggerItemSpace.
     */
    public void addPreMoveTrigger(final Trigger trigger)
    {
        preMoveTriggers.add(trigger);
    }

    /**
     * Add a postMove Trigger to this TriggerItemSpace.
     */
    public void addPostMoveTrigger(final Trigger trigger)
    {
        postMoveTriggers.add(trigger);
    }

    /**
     * Add an insert Trigger to this TriggerItemSpace.
     */
    public void addInsertTrigger(final Trigger trigger)
    {
        insertTriggers.add(trigger);
    }

    /**
     * Add a delete Trigger to this TriggerItemSpace.
     */
    public void addDeleteTrigger(final Trigger trigger)
    {
        deleteTriggers.add(trigger);
    }

    /**
     * Add a new Trigger to all four trigger sets of this TriggerItemSpace.
     */
    public void addTrigger(final Cu prefix, boolean cumulative, final TriggerAction action)
    {
        addPreMoveTrigger(prefix, cumulative, action);
        addPostMoveTrigger(prefix, cumulative, action);
        addInsertTrigger(prefix, cumulative, action);
        addDeleteTrigger(prefix, cumulative, action);
    }

    /**
     * Add a new preMove Trigger to this TriggerItemSpace.
     */
    public void addPreMoveTrigger(final Cu prefix, boolean cumulative, final TriggerAction action)
    {
        addPreMoveTrigger(new Trigger(prefix, cumulative, action));
    }

    /**
     * Add a new postMove Trigger to this TriggerItemSpace.
     */
    public void addPostMoveTrigger(final Cu prefix, boolean cumulative, final TriggerAction action)
    {
        addPostMoveTrigger(new Trigger(prefix, cumulative, action));
    }

    /**
     * Add a new insert Trigger to this TriggerItemSpace.
     */
    public void addInsertTrigger(final Cu prefix, boolean cumulative, final TriggerAction action)
    {
        addInsertTrigger(new Trigger(prefix, cumulative, action));
    }

    /**
     * Add a new delete Trigger to this TriggerItemSpace.
     */
    public void addDeleteTrigger(final Cu prefix, boolean cumulative, final TriggerAction action)
    {
        addDeleteTrigger(new Trigger(prefix, cumulative, action));
    }

    /**
     * Remove the given trigger from all four trigger sets.
     */
    public void removeTrigger(final Trigger trigger)
    {
        // Sets that never held the trigger are still rebuilt and swapped, with their contents
        // unchanged.
        removePreMoveTrigger(trigger);
        removePostMoveTrigger(trigger);
        removeInsertTrigger(trigger);
        removeDeleteTrigger(trigger);
    }

    /**
     * Remove a preMove trigger.
     */
    public void removePreMoveTrigger(final Trigger trigger)
    {
        preMoveTriggers.remove(trigger);
    }

    /**
     * Remove a postMove trigger.
     */
    public void removePostMoveTrigger(final Trigger trigger)
    {
        postMoveTriggers.remove(trigger);
    }

    /**
     * Remove an insert trigger.
     */
    public void removeInsertTrigger(final Trigger trigger)
    {
        insertTriggers.remove(trigger);
    }

    /**
     * Remove a delete trigger.
     */
    public void removeDeleteTrigger(final Trigger trigger)
    {
        deleteTriggers.remove(trigger);
    }

    /**
     * Remove the triggers of all four sets that are selected by the given spec.
     */
    public void removeTriggers(final Cu prefix, boolean cumulative, boolean exact)
    {
        // The cumulative and exact flags are passed through to Trigger.isSelectedBy for each
        // trigger in each set.
        removePreMoveTriggers(prefix, cumulative, exact);
        removePostMoveTriggers(prefix, cumulative, exact);
        removeInsertTriggers(prefix, cumulative, exact);
        removeDeleteTriggers(prefix, cumulative, exact);
    }

    /**
     * Remove the preMove triggers that are selected by the given spec.
     */
    public void removePreMoveTriggers(final Cu prefix, boolean cumulative, boolean exact)
    {
        preMoveTriggers.removeMatching(prefix, cumulative, exact);
    }

    /**
     * Remove the postMove triggers that are selected by the given spec.
     */
    public void removePostMoveTriggers(final Cu prefix, boolean cumulative, boolean exact)
    {
        postMoveTriggers.removeMatching(prefix, cumulative, exact);
    }

    /**
     * Remove the insert triggers that are selected by the given spec.
     */
    public void removeInsertTriggers(final Cu prefix, boolean cumulative, boolean exact)
    {
        insertTriggers.removeMatching(prefix, cumulative, exact);
    }

    /**
     * Remove the delete triggers that are selected by the given spec.
     */
    public void removeDeleteTriggers(final Cu prefix, boolean cumulative, boolean exact)
    {
        deleteTriggers.removeMatching(prefix, cumulative, exact);
    }

    /**
     * @return a new list holding the triggers of all four sets.
     */
    public Iterable<Trigger> triggerIterator()
    {
        // A trigger registered in several sets appears once per set here. Each set is read
        // separately, so a concurrent change can show up in some sets and not in others.
        ArrayList<Trigger> list = new ArrayList<Trigger>();
        list.addAll(preMoveTriggers.get().triggers);
        list.addAll(postMoveTriggers.get().triggers);
        list.addAll(insertTriggers.get().triggers);
        list.addAll(deleteTriggers.get().triggers);
        return list;
    }

    /**
     * @return the current preMove triggers.
     */
    public Iterable<Trigger> preMoveTriggerIterator()
    {
        // This returns the published table itself. Tables are replaced rather than changed, so
        // iterating it sees a fixed snapshot.
        return preMoveTriggers.get();
    }

    /**
     * @return the current postMove triggers.
     */
    public Iterable<Trigger> postMoveTriggerIterator()
    {
        return postMoveTriggers.get();
    }

    /**
     * @return the current insert triggers.
     */
    public Iterable<Trigger> insertTriggerIterator()
    {
        return insertTriggers.get();
    }

    /**
     * @return the current delete triggers.
     */
    public Iterable<Trigger> deleteTriggerIterator()
    {
        return deleteTriggers.get();
    }

    /**
     * A TriggerTable is a hash of Triggers on a prefix of the key.
     * It is not changed once it has been published.
     */
    static class TriggerTable implements Iterable<Trigger>
    {
        /** all the triggers in this table */
        private final ArrayList<Trigger> triggers = new ArrayList<Trigger>();

        public boolean isEmpty()
        {
            return triggers.isEmpty();
        }

        /** the hashtable, which is rebuilt by rebuildBuckets */
        private TriggerNode buckets[] = new TriggerNode[1000];

        /**
         * Buckets are singly linked lists of immutable nodes. rebuildBuckets pushes at the head,
         * so a bucket lists its triggers in reverse of the triggers list.
         */
        private static class TriggerNode
        {
            final Trigger trigger;
            final TriggerNode next;

            TriggerNode(final Trigger trigger, final TriggerNode next)
            {
                this.trigger = trigger;
                this.next = next;
            }
        }

        /** The minimum prefix length of any trigger in the hash */
        int minKeyLength = 0;

        /**
         * An empty table has minKeyLength 0 and all buckets null. Every lookup on it returns early
         * because triggers is empty.
         */
        TriggerTable()
        {
        }

        /**
         * Replica constructor.
         * 
         * @param copyHash
         */
        TriggerTable(final TriggerTable copyHash)
        {
            // Trigger references are shared, not copied. The copy gets its own list and buckets,
            // so the source table is never touched.
            for (final Trigger t : copyHash.triggers)
            {
                triggers.add(t);
            }
            rebuildBuckets();
        }

        private void rebuildBuckets()
        {
            // Every trigger hashes on its first minKeyLength chars, which every prefix has, so
            // keys sharing those chars land in one bucket. With no triggers, minKeyLength becomes
            // Integer.MAX_VALUE and bucketIndex returns -1 for every key.
            minKeyLength = computeMinKeyLength();
            // A fresh array is needed because the old nodes chain the earlier trigger set.
            buckets = new TriggerNode[1000];

            // Add all triggers to the buckets
            for (final Trigger t : triggers)
            {
                final int idx = bucketIndex(t.prefix);
                TriggerNode node = new TriggerNode(t, buckets[idx]);
                buckets[idx] = node;
            }
        }

        /**
         * Run the mutation actions of the triggers in the given bucket that match the key.
         * 
         * @param key
         *            the key being inserted or deleted
         * @return false if any matching action rejected the operation
         */
        boolean executeMutations(final Cu key, boolean insert, int hashNdx,
                final ItemSpace baseSpace,
                final TriggerItemSpace triggerSpace)
                throws IOException
        {
            // A key shorter than every prefix cannot match any trigger. This check also covers a
            // hashNdx of -1, which bucketIndex returns only in that case.
            if (triggers.isEmpty() || key.length() < minKeyLength)
            {
                return true;
            }

            boolean result = true;
            TriggerNode n = buckets[hashNdx];
            while (n != null)
            {
                final Trigger t = n.trigger;
                if (t.isMatchedBy(key))
                {
                    // This uses &= rather than && so that every matching action runs, even after
                    // one has rejected the operation.
                    result &= t.action.executeMutation(key, insert, baseSpace,
                            triggerSpace, t);
                }
                n = n.next;
            }
            return result;
        }

        /**
         * Run the move actions of the triggers in the given bucket that match the key.
         * 
         * @param key
         *            the key being moved
         * @param preMove
         *            true before the base move, false after it
         * @return false if any matching action rejected the move
         */
        boolean executeMoves(final Cu key, final int prefixLength, final boolean inclusive,
                final boolean forward,
                final boolean locate, final int count, final boolean preMove,
                final int hashNdx, final ItemSpace baseSpace, final TriggerItemSpace triggerSpace)
                throws IOException
        {
            // Unlike executeMutations there is no length check here; the callers pass only a
            // hashNdx other than -1.
            if (triggers.isEmpty())
            {
                return true;
            }

            boolean result = true;
            TriggerNode n = buckets[hashNdx];
            while (n != null)
            {
                final Trigger t = n.trigger;

                if (t.isMatchedBy(key))
                {
                    // As in executeMutations, each matching action runs whatever the earlier ones
                    // returned.
                    result &= t.action.executeMove(key, prefixLength, inclusive, forward,
                            locate, count, preMove, baseSpace, triggerSpace, t);
                }
                n = n.next;
            }
            return result;
        }

        /**
         * Check whether a key matches anything in the hash.
         * 
         * @param key
         *            - the key to match against
         * @param hashNdx
         *            the bucket to search
         * @return true if the key is covered by a trigger in the hash
         */
        boolean hasMatchingTrigger(final Cu key, int hashNdx) throws IOException
        {
            // -1 means the key is shorter than every prefix, so no trigger can match it.
            if (triggers.isEmpty()  || hashNdx == -1) return false;

            TriggerNode n = buckets[hashNdx];
            while (n != null)
            {
                final Trigger t = n.trigger;
                if (t.isMatchedBy(key)) return true;
                n = n.next;
            }

            return false;
        }

        /**
         * Check whether a key is a prefix of anything in the hash.
         * 
         * @param key
         *            - the key to match against
         * @param hashNdx
         *            the bucket to search, or -1 to search all buckets
         * @return true if any of the triggers would match any keys starting with the key.
         */
        boolean hasMatchingSubspaceTrigger(final Cu key, int hashNdx) throws IOException
        {
            if (triggers.isEmpty()) return false;

            // A key shorter than minKeyLength has no bucket, yet triggers with longer prefixes can
            // still lie under it, so every bucket must be scanned.
            if (hashNdx == -1)
            {
                for (int i = 0; i < buckets.length; i++)
                {
                    TriggerNode n = buckets[i];
                    while (n != null)
                    {
                        final Trigger t = n.trigger;
                        if (t.isSubspaceMatchedBy(key)) return true;
                        n = n.next;
                    }
                }
            }
            else
            {
                // When the key reaches minKeyLength, every key under it shares its hashed chars
                // and so its bucket.
                TriggerNode n = buckets[hashNdx];
                while (n != null)
                {
                    final Trigger t = n.trigger;
                    if (t.isSubspaceMatchedBy(key)) return true;
                    n = n.next;
                }
            }

            return false;
        }

        /**
         * Get the bucket of the key, hashing its first minKeyLength chars.
         * 
         * @param key
         *            the key to hash
         * @return the bucket index, or -1 if the key is shorter than every trigger prefix.
         */
        int bucketIndex(final Cu key)
        {
            // Returning -1 here is what lets callers skip trigger work for short keys.
            if (key.length() < minKeyLength) return -1;

            int index = 997;

            // Use just the prefix.
            for (int i = 0; i < minKeyLength; i++)
            {
                // With minKeyLength 1 and a first char of value 97, index is 997 * 31 + 97 =
                // 31004, giving bucket 4. With minKeyLength 0 every key goes to bucket 997.
                // Products may exceed int range and wrap, as Java int arithmetic does.
                index = index * 31 + key.charAt(i);
            }

            return (index < 0 ? -index : index) % buckets.length;
        }

        /** Recompute the minimum prefix length in the hash. */
        private int computeMinKeyLength()
        {
            // With no triggers this stays Integer.MAX_VALUE, so no key gets a bucket.
            int minLength = Integer.MAX_VALUE;
            for (Trigger trigger : triggers)
            {
                int triggerLength = trigger.prefix.length();
                if (minLength > triggerLength) minLength = triggerLength;
            }

            return minLength;
        }

        @Override
        public Iterator<Trigger> iterator()
        {
            return triggers.iterator();
        }

        @Override
        public String toString()
        {
            // Triggers are listed bucket by bucket with their bucket index, not in insertion
            // order.
            String s = "min=" + minKeyLength + ", Triggers[\n";
            for (int i = 0; i < buckets.length; i++)
            {
                TriggerNode n = buckets[i];
                while (n != null)
                {
                    s += " " + i + ", " + n.trigger + "\n";
                    n = n.next;
                }
            }
            s += "]\n";
            return s;
        }
    }

    /**
     * A CopyOnWriteTriggers is a thread-safe mutable trigger set based on the Java
     * {@link AtomicReference} design pattern.
     *
     */
    class CopyOnWriteTriggers extends AtomicReference<TriggerTable>
    {
        /**
         * <em>This is not a copy constructor!!!</em><br/>
         * Make a CopyOnWriteTriggers with the first (maybe empty) TriggerTable.
         *
         * @param newTable
         */
        CopyOnWriteTriggers(final TriggerTable newTable)
        {
            set(newTable);
        }

        /**
         * Add a trigger unless that same trigger is already present.
         *
         * @param trigger
         *            the trigger to add
         */
        void add(final Trigger trigger)
        {
            // Presence is tested by identity, before the retry loop and again against each table
            // that the loop copies.
            if (contains(trigger)) return;

            // The add to the trigger set and rebuild the hash table must be done atomically.
            TriggerTable original, newer;
            // Readers never see a half-built table, because the copy is filled before
            // compareAndSet publishes it. A failed compareAndSet means another writer swapped in a
            // table, so the copy is rebuilt from that one and no change is lost.
            do
            {
                original = get();
                for (final Trigger t : original.triggers)
                {
                    if (t == trigger) return;
                }
                newer = new TriggerTable(original);
                newer.triggers.add(trigger);
                // The copy constructor built buckets before the add. They must be rebuilt to
                // include the new trigger and its effect on minKeyLength.
                newer.rebuildBuckets();

            } while (!compareAndSet(original, newer));
        }

        boolean contains(final Trigger searchTrigger)
        {
            TriggerTable table = get();

            for (int i = 0; i < table.triggers.size(); i++)
            {
                Trigger trigger = table.triggers.get(i);

                // Identity rather than equals is used, so two equal but distinct Trigger objects
                // can both be added.
                if (trigger == searchTrigger)
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Remove a trigger.
         *
         * @param trigger
         *            the trigger to remove
         */
        void remove(final Trigger trigger)
        {
            // The remove from the trigger set and rebuild the hash table must be done atomically.
            TriggerTable original, newer;
            do
            {
                original = get();
                newer = new TriggerTable(original);
                // ArrayList.remove uses equals and drops only the first match. The table is
                // replaced even when nothing was removed.
                newer.triggers.remove(trigger);
                newer.rebuildBuckets();

            } while (!compareAndSet(original, newer));
        }

        /**
         * Remove any triggers that are selected by the given key and flags.
         *
         * @param key
         *            the key for selecting a trigger to remove
         */
        void removeMatching(final Cu key, boolean from, boolean to)
        {
            // The removeMatching from the trigger set and rebuild the hash table must be done atomically.
            TriggerTable original, newer;
            do
            {
                original = get();
                // Starting from an empty table skips the copy constructor's rebuild, since the
                // kept triggers are filtered in by hand.
                newer = new TriggerTable();
                for (Trigger trigger : original.triggers)
                {
                    // A trigger is kept unless isSelectedBy reports it selected by the key and the
                    // two flags.
                    if (!trigger.isSelectedBy(key, from, to)) newer.triggers.add(trigger);
                }
                newer.rebuildBuckets();

            } while (!compareAndSet(original, newer));
        }
    }

    /**
     * Runs the matching preMove triggers, then the base move, then the matching
     * postMove triggers. If a postMove trigger rejects the move, the key is restored
     * and -1 is returned.
     * 
     * @see ItemSpace#move(Cu, int, boolean, boolean, boolean)
     */
    @Override
    public int move(final Cu key, final int prefixLength, final boolean inclusive,
            final boolean forward,
            final boolean locate)
        throws IOException
    {
        // Both tables are read once, so triggers added or removed during this call do not affect
        // it.
        TriggerTable pretab = preMoveTriggers.get();
        TriggerTable posttab = postMoveTriggers.get();
        int hashNdx = pretab.bucketIndex(key);
        
        // preMove actions see a count of 0 because the base move has not run yet. A rejection
        // returns -1 without touching the base space or the key.
        if (hashNdx != -1 && ! pretab.executeMoves(key, prefixLength, inclusive, forward, locate, 0, true,
            hashNdx,
            getBaseSpace(),
            this))
        {
            return -1;
        }

        // With no postMove triggers, the key copy is skipped.
        if (!posttab.isEmpty())
        {
            // Must restore the key if there is a postTrigger failure.
            try (Cu oldKey = Cu.alloc(key))
            {
                int count = getBaseSpace().move(key, prefixLength, inclusive, forward, locate);

                // The base move may have changed the key, so the postMove triggers hash and match
                // on its new value.
                hashNdx = posttab.bucketIndex(key);
                if (hashNdx != -1 && !posttab.executeMoves(key, prefixLength, inclusive, forward, locate, count,
                    false,
                    hashNdx,
                    getBaseSpace(),
                    this))
                {
                    // make the key the old key
                    key.copyFrom(oldKey);
                    // The base move itself is not undone; only the caller's key is put back.
                    return -1;
                }
                return count;
            }
        }
        else
        {
            return getBaseSpace().move(key, prefixLength, inclusive, forward, locate);
        }
    }

    @Override
    public boolean exists(final Cu key) throws IOException
    {
        // A copy is moved so that the caller's key is left as it was. The key exists only if the
        // move is not rejected and leaves the copy at its original length.
        try (Cu k = Cu.alloc(key))
        {
            int count = k.length();
            // The key length is passed as the direction argument.
            int amt = move(k, count, true, true, true);
            if (amt < 0 || k.length() != count) return false;
            return true;
        }
    }

    @Override
    public void insert(final Cu key) throws IOException
    {
        TriggerTable table = insertTriggers.get();
        int hashNdx = table.bucketIndex(key);
        
        // A rejection by any matching action skips the base insert without raising an exception.
        insertWithTriggers(key, table, hashNdx);
    }

    private void insertWithTriggers(final Cu key, TriggerTable table, int hashNdx) throws IOException
    {
        if (table.executeMutations(key, true,
            hashNdx,
            getBaseSpace(),
            this))
        {
            getBaseSpace().insert(key);
        }
    }

    @Override
    public void delete(final Cu key) throws IOException
    {
        TriggerTable table = deleteTriggers.get();
        int hashNdx = table.bucketIndex(key);
        deleteWithTriggers(key, table, hashNdx);
    }

    private void deleteWithTriggers(final Cu key, TriggerTable table, int hashNdx) throws IOException
    {
        if (table.executeMutations(key, false,
            hashNdx,
            getBaseSpace(),
            this))
        {
            getBaseSpace().delete(key);
        }
    }

    @Override
    public void deleteSubspace(final Cu key, final boolean includeHead) throws IOException
    {
        TriggerTable deleteTable = deleteTriggers.get();
        
        int hashNdx = deleteTable.bucketIndex(key);

        // When no delete trigger could match inside the subspace, the whole delete goes straight
        // to the base space in one call.
        if (deleteTable.hasMatchingSubspaceTrigger(key, hashNdx))
        {
            deleteSubspaceWithTriggers(key, includeHead, deleteTable, hashNdx);
        }
        else
        {
            getBaseSpace().deleteSubspace(key, includeHead);
        }
    }

    private void deleteSubspaceWithTriggers(final Cu key, final boolean includeHead, TriggerTable deleteTable, int hashNdx)
        throws IOException
    {
        try (Cu curr = Cu.alloc(key))
        {
            ItemSpace baseSpace = getBaseSpace();

            // First delete the head item so that it goes through the triggers.
            if (includeHead)
            {
                // curr still equals key here, so the head is checked under the key's own bucket.
                if (deleteTable.executeMutations(curr, false,
                    hashNdx,
                    baseSpace,
                    this)) getBaseSpace().delete(key);
            }

            int length = key.length();
            // Without a bucket for the key, each subkey needs its own bucket.
            boolean tryAll = hashNdx == -1;
            // A rejected subkey stays in the base space, and the walk continues past it from curr.
            while (baseSpace.next(curr, length))
            {
                if (tryAll)
                    hashNdx = deleteTable.bucketIndex(curr);
                // When hashNdx came from key, every subkey shares key's first minKeyLength chars
                // and so the same bucket.
                if (deleteTable.executeMutations(curr, false,
                    hashNdx,
                    baseSpace,
                    this)) getBaseSpace().delete(curr);
            }
        }
    }

    @Override
    public void update(final Cu key, final int oldLength, final boolean oldIncludeRoot) throws IOException
    {
        TriggerTable insertTable = insertTriggers.get();
        TriggerTable deleteTable = deleteTriggers.get();

        int insertHashNdx = insertTable.bucketIndex(key);
        // Insert triggers are checked only for the key itself. Delete triggers are checked across
        // the whole subspace, since the old subspace is removed.
        boolean hasInsert = insertTable.hasMatchingTrigger(key, insertHashNdx);

        int deleteHashNdx = deleteTable.bucketIndex(key);
        boolean hasDelete = deleteTable.hasMatchingSubspaceTrigger(key, deleteHashNdx);

        if (!hasInsert && !hasDelete)
        {
            getBaseSpace().update(key, oldLength, oldIncludeRoot);
        }
        else
        {
            // The old subspace is deleted before the key is inserted. With oldIncludeRoot true,
            // the reverse order would delete the newly inserted key.
            if (hasDelete)
                deleteSubspaceWithTriggers(key, oldIncludeRoot, deleteTable, deleteHashNdx);
            else
                getBaseSpace().deleteSubspace(key, oldIncludeRoot);

            // Each half goes through triggers only where it has a match, and a delete rejection
            // does not stop the insert.
            if (hasInsert)
                insertWithTriggers(key, insertTable, insertHashNdx);
            else
                getBaseSpace().insert(key);
        }
    }

    @Override
    public String toString()
    {
        return "TriggerItemSpace[\n preMoveHash=" + preMoveTriggers.get() + " postMoveHash=" + postMoveTriggers.get()
                + " insertHash=" + insertTriggers.get() + " deleteHash=" + deleteTriggers.get() + "]\n";
    }
}
