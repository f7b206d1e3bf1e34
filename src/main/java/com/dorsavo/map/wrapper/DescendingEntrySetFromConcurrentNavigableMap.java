/*
 * Presents the entries of a ConcurrentNavigableMap as a navigable set in descending key order by
 * inverting an ascending entry set. The comparator is the parent's comparator reversed, and each
 * navigation and poll call maps to the opposite parent call. Range views swap their bounds and
 * wrap the matching range view of the map in a new descending entry set.
 */
package com.dorsavo.map.wrapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;

public class DescendingEntrySetFromConcurrentNavigableMap<K, V> extends
EntrySetFromConcurrentNavigableMap<K, V> {

    Comparator<Map.Entry<K, V>> reversedComparator;

    DescendingEntrySetFromConcurrentNavigableMap(ConcurrentNavigableMap<K, V> map) {
        super(map);
        // Fixed at construction from the parent's ascending entry comparator; compare and
        // comparator both use it.
        reversedComparator = Collections.<Map.Entry<K, V>>reverseOrder(super.comparator());
    }

    @Override
    public Comparator<Map.Entry<K, V>> comparator() {
        return reversedComparator;
    }

    @Override
    public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
        return reversedComparator.compare(o1,  o2);
    }

    @Override
    public Map.Entry<K, V> lower(Map.Entry<K, V> e) {
        return super.higher(e);
    }

    @Override
    public Map.Entry<K, V> floor(Map.Entry<K, V> e) {
        return super.ceiling(e);
    }

    @Override
    public Map.Entry<K, V> ceiling(Map.Entry<K, V> e) {
        return super.floor(e);
    }

    @Override
    public Map.Entry<K, V> higher(Map.Entry<K, V> e) {
        return super.lower(e);
    }

    @Override
    public NavigableSet<Map.Entry<K, V>> subSet(Map.Entry<K, V> fromElement,
            boolean fromInclusive, Map.Entry<K, V> toElement, boolean toInclusive)
    {
        // Only the keys of the boundary entries choose the range; their values play no part. The
        // bounds are swapped because the first element in descending order has the larger key.
        return new DescendingEntrySetFromConcurrentNavigableMap<K, V>(
                map.subMap(toElement.getKey(), toInclusive, fromElement.getKey(), fromInclusive));
    }

    @Override
    public NavigableSet<Map.Entry<K, V>> headSet(Map.Entry<K, V> toElement,
            boolean inclusive)
    {
        return new DescendingEntrySetFromConcurrentNavigableMap<K, V>(
                map.tailMap(toElement.getKey(), inclusive));
    }

    @Override
    public NavigableSet<Map.Entry<K, V>> tailSet(Map.Entry<K, V> fromElement,
            boolean inclusive)
    {
        return new DescendingEntrySetFromConcurrentNavigableMap<K, V>(
                map.headMap(fromElement.getKey(), inclusive));
    }

    @Override
    public Map.Entry<K, V> first() {
        return super.last();
    }

    @Override
    public Map.Entry<K, V> last() {
        return super.first();
    }

    @Override
    public Map.Entry<K, V> pollFirst() {
        return super.pollLast();
    }

    @Override
    public Map.Entry<K, V> pollLast() {
        return super.pollFirst();
    }

    @Override
    public NavigableSet<Map.Entry<K, V>> descendingSet() {
        // The reverse of this view is a plain ascending entry set over the same map.
        return new EntrySetFromConcurrentNavigableMap<K, V>(map);
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // The iterator is built over this descending view rather than over an ascending parent
        // set.
        return new NavigableSetIterator<Map.Entry<K, V>>(this);
    }

    @Override
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        return new DescendingNavigableSetIterator<Map.Entry<K, V>>(this);
    }

}
