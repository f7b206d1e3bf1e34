/*
 * Exposes the mappings of a ConcurrentNavigableMap as a NavigableSet of entries ordered by key
 * alone. Reads, writes and navigation go straight to the map, and lookups take only the key from
 * an entry argument. Range views wrap the matching sub-map in a new instance. The descending view
 * wraps the reversed map once and is cached.
 */
package com.dorsavo.map.wrapper;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;

public class EntrySetFromConcurrentNavigableMap<K, V>
        extends AbstractNavigableSet<Map.Entry<K, V>> {

    protected ConcurrentNavigableMap<K, V> map;
    /**
     * Compares keys only, so two entries with equal keys and different values are treated as
     * equal.
     */
    private final Comparator<Map.Entry<K, V>> entryComparator;
    private NavigableSet<Map.Entry<K, V>> descendingSetCache;

    public EntrySetFromConcurrentNavigableMap(ConcurrentNavigableMap<K, V> theMap) {
        this.map = theMap;
        // The map must be assigned first, because the EntryComparator constructor reads the map's
        // comparator.
        this.entryComparator = new EntryComparator();
    }

    @Override
    public int compare(Entry<K, V> o1, Entry<K, V> o2) {
        return this.entryComparator.compare(o1, o2);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public boolean add(Entry<K, V> e) {
        V val = e.getValue();
        // put overwrites any existing value, and the result compares object identity: with k
        // mapped to v1, adding (k, v2) returns true and replaces v1, while adding (k, v1) with
        // that same object returns false.
        V prior = this.map.put(e.getKey(), e.getValue());
        return prior != val;
    }

    @Override
    public boolean addAll(Collection<? extends Entry<K, V>> c) {
        // Each entry is put in turn, so a later entry for a key overwrites an earlier one; an
        // empty collection returns false.
        boolean modified = false;
        for (Entry<K, V> entry : c) {
            modified |= add(entry);
        }
        return modified;
    }

    @Override
    public boolean contains(Object o) {
        if (!(o instanceof Entry)) {
            return false;
        }
        Entry<K, V> entry = (Entry<K, V>) o;
        // Matches on both key and value: a missing key gives null and so false, and a present key
        // with an unequal value is also false.
        Object val = this.map.get(entry.getKey());
        return (val != null && val.equals(entry.getValue()));
    }

    @Override
    public boolean remove(Object o) {
        if (!(o instanceof Entry)) {
            return false;
        }
        Entry<K, V> entry = (Entry<K, V>) o;
        // The two-argument ConcurrentMap remove deletes only if the key is still mapped to an
        // equal value.
        return map.remove(entry.getKey(), entry.getValue());
    }

    private final class EntryComparator implements Comparator {

        private final Comparator<? super K> keyComparator;

        private EntryComparator() {
            this.keyComparator = EntrySetFromConcurrentNavigableMap.this.map.comparator();
        }

        public int compareEntries(Entry<K, V> a, Entry<K, V> b) {
            K keyA = a.getKey();
            K keyB = b.getKey();
            // Without a map comparator the keys are cast to Comparable, so keys lacking natural
            // ordering raise ClassCastException.
            return keyComparator == null ? ((Comparable) keyA).compareTo(keyB) : keyComparator.compare(keyA, keyB);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((Entry<K, V>) o1, (Entry<K, V>) o2);
        }
    }

    @Override
    public Comparator<Entry<K, V>> comparator() {
        return this.entryComparator;
    }

    @Override
    public Entry<K, V> first() {
        return this.map.firstEntry();
    }

    @Override
    public Entry<K, V> last() {
        return this.map.lastEntry();
    }

    @Override
    public Entry<K, V> lower(Entry<K, V> e) {
        // Only the key of the argument is used; its value plays no part in choosing the
        // neighbouring entry.
        return map.lowerEntry(e.getKey());
    }

    @Override
    public Entry<K, V> floor(Entry<K, V> e) {
        return map.floorEntry(e.getKey());
    }

    @Override
    public Entry<K, V> ceiling(Entry<K, V> e) {
        return map.ceilingEntry(e.getKey());
    }

    @Override
    public Entry<K, V> higher(Entry<K, V> e) {
        return map.higherEntry(e.getKey());
    }

    @Override
    public Entry<K, V> pollFirst() {
        return this.map.pollFirstEntry();
    }

    @Override
    public Entry<K, V> pollLast() {
        return this.map.pollLastEntry();
    }

    @Override
    public NavigableSet<Entry<K, V>> subSet(Entry<K, V> fromElement,
                                            boolean fromInclusive,
                                            Entry<K, V> toElement,
                                            boolean toInclusive) {
        // The new instance reads and writes through the sub-map, so changes made through it show
        // up in the map and in this set.
        return new EntrySetFromConcurrentNavigableMap<K, V>(
                this.map.subMap(fromElement.getKey(), fromInclusive,
                                toElement.getKey(), toInclusive)
        );

    }

    @Override
    public NavigableSet<Entry<K, V>> headSet(Entry<K, V> toElement, boolean inclusive) {
        return new EntrySetFromConcurrentNavigableMap<K, V>(
                this.map.headMap(toElement.getKey(), inclusive)
        );
    }

    @Override
    public NavigableSet<Entry<K, V>> tailSet(Entry<K, V> fromElement, boolean inclusive) {
        return new EntrySetFromConcurrentNavigableMap<K, V>(
                this.map.tailMap(fromElement.getKey(), inclusive)
        );
    }

    @Override
    public NavigableSet<Entry<K, V>> descendingSet() {
        // Built on the first call and reused afterwards; the wrapped descendingMap reports the
        // reversed ordering, which the new instance's EntryComparator captures.
        if (this.descendingSetCache != null) {
            return this.descendingSetCache;
        }
        NavigableSet<Entry<K, V>> toRet = new EntrySetFromConcurrentNavigableMap<K, V>(
                this.map.descendingMap()
        );
        this.descendingSetCache = toRet;
        return toRet;
    }

}
