/*
 * Presents a wrapped ConcurrentNavigableMap in reverse key order. Each navigation call is answered
 * by the superclass's opposite operation: first by last, lower by higher, floor by ceiling, poll
 * first by poll last. Range views swap their bounds, are built on the wrapped map and are then
 * reversed with descendingMap. Key sets come from the ascending side's opposite key set.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

public class DescendingConcurrentNavigableMapWrapper<K, V> extends
        ConcurrentNavigableMapWrapper<K, V> implements Serializable
{

    Comparator<? super K> reversedComparator = null;

    public DescendingConcurrentNavigableMapWrapper(ConcurrentNavigableMap<K, V> map) {
        super(map);
    }

    @Override
    public Comparator<? super K> comparator() {
        // Built on first use; Collections.reverseOrder with a null comparator reverses natural
        // ordering, so maps without a comparator are covered too.
        if (reversedComparator == null)
            reversedComparator = Collections.reverseOrder(map.comparator());
        return reversedComparator;
    }

    @Override
    public K firstKey() {
        return super.lastKey();
    }

    @Override
    public K lastKey() {
        return super.firstKey();
    }

    @Override
    public Map.Entry<K, V> lowerEntry(K key) {
        return super.higherEntry(key);
    }

    @Override
    public K lowerKey(K key) {
        return super.higherKey(key);
    }

    @Override
    public Map.Entry<K, V> floorEntry(K key) {
        return super.ceilingEntry(key);
    }

    @Override
    public K floorKey(K key) {
        return super.ceilingKey(key);
    }

    @Override
    public Map.Entry<K, V> ceilingEntry(K key) {
        return super.floorEntry(key);
    }

    @Override
    public K ceilingKey(K key) {
        return super.floorKey(key);
    }

    @Override
    public Map.Entry<K, V> higherEntry(K key) {
        return super.lowerEntry(key);
    }

    @Override
    public K higherKey(K key) {
        return super.lowerKey(key);
    }

    @Override
    public Map.Entry<K, V> firstEntry() {
        return super.lastEntry();
    }

    @Override
    public Map.Entry<K, V> lastEntry() {
        return super.firstEntry();
    }

    @Override
    public Map.Entry<K, V> pollFirstEntry() {
        return super.pollLastEntry();
    }

    @Override
    public Map.Entry<K, V> pollLastEntry() {
        return super.pollFirstEntry();
    }

    @Override
    public ConcurrentNavigableMap<K, V> descendingMap() {
        // Reversing this reversed view yields the wrapped ascending map itself.
        return this.map;
    }

    @Override
    public NavigableSet<K> keySet() {
        return super.descendingKeySet();
    }

    @Override
    public NavigableSet<K> navigableKeySet() {
        return super.descendingKeySet();
    }

    @Override
    public NavigableSet<K> descendingKeySet() {
        return super.navigableKeySet();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // Unlike the cached views of the parent class, a new descending entry set is created on
        // every call.
        return new DescendingEntrySetFromConcurrentNavigableMap<K, V>(this.map);
    }

    @Override
    public Collection<V> values() {
        return new ValuesFromMap(this);
    }

    @Override
    public ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive,
            K toKey, boolean toInclusive)
    {
        // In descending order fromKey is the larger key, so the bounds are swapped for the
        // ascending map. Example: subMap(20, true, 10, false) becomes map.subMap(10, false, 20,
        // true), whose descending view runs from 20 down to just above 10.
        return map.subMap(toKey, toInclusive, fromKey, fromInclusive).descendingMap();
    }

    @Override
    public ConcurrentNavigableMap<K, V> headMap(K toKey, boolean toInclusive) {
        // Keys that come before toKey in descending order are the keys after it in ascending
        // order, hence tailMap on the wrapped map.
        return map.tailMap(toKey, toInclusive).descendingMap();
    }

    @Override
    public ConcurrentNavigableMap<K, V> tailMap(K fromKey, boolean fromInclusive) {
        return map.headMap(fromKey, fromInclusive).descendingMap();
    }

}
