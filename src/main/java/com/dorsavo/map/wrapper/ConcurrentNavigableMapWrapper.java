/*
 * Forwards each ConcurrentNavigableMap call, unchanged, to the map given at construction, so a
 * subclass can alter a few operations and inherit the rest. The view methods return the wrapped
 * map's own views: key sets, entry set, values, and the sub, head, tail and descending maps. Reads
 * and writes through those views therefore reach the wrapped map directly and bypass any override
 * in a subclass.
 */
package com.dorsavo.map.wrapper;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * A ConcurrentNavigableMap that forwards every call to the map it is given. Subclasses override
 * the calls whose meaning they change; equals, hashCode and toString follow this map's own
 * entrySet.
 */
public class ConcurrentNavigableMapWrapper<K, V> extends AbstractConcurrentNavigableMap<K, V> {

    /**
     * Protected so that subclasses can reach the wrapped map without going through their own
     * overrides.
     */
    protected final ConcurrentNavigableMap<K, V> map;

    public ConcurrentNavigableMapWrapper(ConcurrentNavigableMap<K, V> map) {
        this.map = map;
    }

    @Override
    public Comparator<? super K> comparator() {
        // Null means the wrapped map orders keys by their natural ordering.
        return map.comparator();
    }

    @Override
    public K firstKey() {
        // Throws NoSuchElementException on an empty map, whereas firstEntry and lastEntry return
        // null.
        return map.firstKey();
    }

    @Override
    public K lastKey() {
        return map.lastKey();
    }

    @Override
    public Map.Entry<K, V> lowerEntry(K key) {
        return map.lowerEntry(key);
    }

    @Override
    public K lowerKey(K key) {
        return map.lowerKey(key);
    }

    @Override
    public Map.Entry<K, V> floorEntry(K key) {
        return map.floorEntry(key);
    }

    @Override
    public K floorKey(K key) {
        return map.floorKey(key);
    }

    @Override
    public Map.Entry<K, V> ceilingEntry(K key) {
        return map.ceilingEntry(key);
    }

    @Override
    public K ceilingKey(K key) {
        return map.ceilingKey(key);
    }

    @Override
    public Map.Entry<K, V> higherEntry(K key) {
        return map.higherEntry(key);
    }

    @Override
    public K higherKey(K key) {
        return map.higherKey(key);
    }

    @Override
    public Map.Entry<K, V> firstEntry() {
        return map.firstEntry();
    }

    @Override
    public Map.Entry<K, V> lastEntry() {
        return map.lastEntry();
    }

    @Override
    public Map.Entry<K, V> pollFirstEntry() {
        // Removes as well as returns, so the entry leaves the wrapped map.
        return map.pollFirstEntry();
    }

    @Override
    public Map.Entry<K, V> pollLastEntry() {
        return map.pollLastEntry();
    }

    @Override
    public ConcurrentNavigableMap<K, V> descendingMap() {
        // The returned map is the wrapped map's descending view, not another wrapper, so its
        // ordering reverses the wrapped map's comparator.
        return map.descendingMap();
    }

    @Override
    public NavigableSet<K> keySet() {
        // The same view as navigableKeySet; removing a key through it removes the entry from the
        // wrapped map.
        return map.keySet();
    }

    @Override
    public NavigableSet<K> navigableKeySet() {
        return map.navigableKeySet();
    }

    @Override
    public NavigableSet<K> descendingKeySet() {
        return map.descendingKeySet();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
        return map.subMap(fromKey, fromInclusive, toKey, toInclusive);
    }

    @Override
    public ConcurrentNavigableMap<K, V> headMap(K toKey, boolean inclusive) {
        return map.headMap(toKey, inclusive);
    }

    @Override
    public ConcurrentNavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
        return map.tailMap(fromKey, inclusive);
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
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // Forwarding keeps the check and the insert as one atomic step of the wrapped map, instead
        // of a get followed by a put.
        return map.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        return map.remove(key, value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        // Replaces only when the current value equals oldValue. Otherwise, or when the key is
        // absent, it returns false and changes nothing.
        return map.replace(key, oldValue, newValue);
    }

    @Override
    public V replace(K key, V value) {
        return map.replace(key, value);
    }
}
