/*
 * Presents a ConcurrentNavigableMap's keys in reverse order. Each navigation method is answered by
 * its mirror on the ascending superclass: lower by higher, first by last, pollFirst by pollLast.
 * Iteration, the descending view and range views go straight to the map's own key set and
 * sub-maps.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;

public class DescendingKeySetFromConcurrentNavigableMap<K, V>
        extends KeySetFromConcurrentNavigableMap<K, V> implements Serializable {

    public DescendingKeySetFromConcurrentNavigableMap(ConcurrentNavigableMap<K, V> cnm) {
        super(cnm);
    }

    @Override
    public Comparator<? super K> comparator() {
        // Collections.reverseOrder with a null argument gives reverse natural ordering, so a map
        // without a comparator still yields a working comparator here.
        return Collections.reverseOrder(this.getMap().comparator());
    }

    @Override
    public Iterator<K> iterator() {
        return this.getMap().keySet().descendingIterator();
    }

    @Override
    public Iterator<K> descendingIterator() {
        return this.getMap().keySet().iterator();
    }

    @Override
    public NavigableSet<K> descendingSet() {
        return this.getMap().keySet();
    }

    @Override
    public NavigableSet<K> subSet(K fromElement,
                                  boolean fromInclusive,
                                  K toElement,
                                  boolean toInclusive) {
        // In descending order fromElement sorts above toElement, so the bounds are swapped for the
        // ascending subMap and the result is reversed again; with keys 1 to 5, subSet(4, true, 2,
        // true) becomes subMap(2, true, 4, true) and yields 4, 3, 2.
        return this.getMap().
                subMap(toElement, toInclusive, fromElement, fromInclusive).descendingKeySet();
    }

    @Override
    public NavigableSet<K> headSet(K toElement, boolean inclusive) {
        // The elements before toElement in descending order are the ones greater than it in the
        // map, hence tailMap.
        return this.getMap().tailMap(toElement, inclusive).descendingKeySet();
    }

    @Override
    public NavigableSet<K> tailSet(K fromElement, boolean inclusive) {
        return this.getMap().headMap(fromElement, inclusive).descendingKeySet();
    }

    @Override
    public K lower(K e) {
        return super.higher(e);
    }

    @Override
    public K floor(K e) {
        return super.ceiling(e);
    }

    @Override
    public K ceiling(K e) {
        return super.floor(e);
    }

    @Override
    public K higher(K e) {
        return super.lower(e);
    }

    @Override
    public K first() {
        return super.last();
    }

    @Override
    public K last() {
        return super.first();
    }

    @Override
    public K pollFirst() {
        return super.pollLast();
    }

    @Override
    public K pollLast() {
        return super.pollFirst();
    }
}
