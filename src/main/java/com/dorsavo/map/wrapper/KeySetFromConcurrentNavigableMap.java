/*
 * Exposes the keys of a ConcurrentNavigableMap as a NavigableSet. Size, membership, navigation and
 * polling are answered by the map, and adding a key stores a shared placeholder value. Iteration
 * walks the set through first and higher calls. Range views are the map's own key sets of the
 * matching sub-maps.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;

public class KeySetFromConcurrentNavigableMap<K, V>
        extends AbstractNavigableSet<K>
        implements Serializable {

    /**
     * Captured once from the map; null means the map uses natural ordering.
     */
    private final Comparator<? super K> keyComparator;
    private final ConcurrentNavigableMap<K, V> backingMap;

    public KeySetFromConcurrentNavigableMap(ConcurrentNavigableMap<K, V> theMap) {
        this.backingMap = theMap;
        this.keyComparator = theMap.comparator();
    }

    public ConcurrentNavigableMap<K, V> getMap() {
        return this.backingMap;
    }

    @Override
    public Comparator<? super K> comparator() {
        return this.keyComparator;
    }

    @Override
    public Iterator<K> iterator() {
        // NavigableSetIterator steps by calling first() and then higher() on this set, so each
        // step queries the map again; on an empty map firstKey throws NoSuchElementException,
        // which the iterator's hasNext catches and reports as no next element.
        return new NavigableSetIterator(this);
    }

    @Override
    public Iterator<K> descendingIterator() {
        return new DescendingNavigableSetIterator<K>(this);
    }

    /**
     * Transient and filled lazily, so after deserialization it is rebuilt on the first
     * descendingSet call; it holds the map's own descendingKeySet.
     */
    private transient NavigableSet<K> descendingView;

    @Override
    public NavigableSet<K> descendingSet() {
        NavigableSet<K> dv;
        if (descendingView == null) {
            descendingView = dv = this.backingMap.descendingKeySet();
        } else {
            dv = descendingView;
        }
        return dv;
    }

    @Override
    public int size() {
        return this.backingMap.size();
    }

    @Override
    public boolean isEmpty() {
        return this.backingMap.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return this.backingMap.containsKey(o);
    }

    private static Object PRESENT = new Object();//This object is just a dummy to have something to store as a value
    @Override
    public boolean add(K e) {
        // Returns true only when the key was absent; an existing key still has its value
        // overwritten with the placeholder.
        return this.backingMap.put(e, (V) PRESENT) == null;
    }

    @Override
    public boolean addAll(Collection<? extends K> c) {
        boolean modified = false;
        for (K key : c) {
            modified |= add(key);
        }
        return modified;
    }

    @Override
    public boolean remove(Object o) {
        return this.backingMap.remove(o) != null;
    }

    @Override
    public NavigableSet<K> subSet(K fromElement, boolean fromInclusive, K toElement, boolean toInclusive) {
        // Range results are the sub-map's own key sets, not instances of this class, and changes
        // made through them reach the map.
        return this.backingMap.
                subMap(fromElement, fromInclusive, toElement, toInclusive).
                navigableKeySet();
    }

    @Override
    public NavigableSet<K> headSet(K toElement, boolean inclusive) {
        return this.backingMap.headMap(toElement, inclusive).navigableKeySet();
    }

    @Override
    public NavigableSet<K> tailSet(K fromElement, boolean inclusive) {
        return this.backingMap.tailMap(fromElement, inclusive).navigableKeySet();
    }

    @Override
    public void clear() {
        this.backingMap.clear();
    }

    @Override
    public K lower(K key) {
        return this.backingMap.lowerKey(key);
    }

    @Override
    public K floor(K key) {
        return this.backingMap.floorKey(key);
    }

    @Override
    public K ceiling(K key) {
        return this.backingMap.ceilingKey(key);
    }

    @Override
    public K higher(K key) {
        return this.backingMap.higherKey(key);
    }

    @Override
    public K first() {
        // firstKey and lastKey throw NoSuchElementException on an empty map, whereas pollFirst and
        // pollLast return null.
        return this.backingMap.firstKey();
    }

    @Override
    public K last() {
        return this.backingMap.lastKey();
    }

    @Override
    public K pollFirst() {
        // Taking and removing happen in a single map call; an empty map gives a null entry and so
        // a null key.
        final Map.Entry<K, V> firstEntry = this.backingMap.pollFirstEntry();
        return firstEntry == null ? null : firstEntry.getKey();
    }

    @Override
    public K pollLast() {
        final Map.Entry<K, V> lastEntry = this.backingMap.pollLastEntry();
        return lastEntry == null ? null : lastEntry.getKey();
    }

}
