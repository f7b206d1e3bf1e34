/*
 * Reverses a wrapped NavigableSet by sending each call to the opposite operation of the ascending
 * NavigableSetWrapper, which forwards it to the wrapped set. The reversed comparator is built once
 * at construction and backs both comparator() and compare().
 */
package com.dorsavo.map.wrapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;

public class DescendingNavigableSetWrapper<E> extends NavigableSetWrapper<E> {

    private final Comparator<? super E> reversedComparator;

    public DescendingNavigableSetWrapper(NavigableSet<E> other) {
        super(other);
        // A null comparator from the wrapped set becomes reverse natural ordering.
        this.reversedComparator = Collections.reverseOrder(other.comparator());
    }

    @Override
    public Comparator<? super E> comparator() {
        return reversedComparator;
    }

    @Override
    public int compare(E o1, E o2) {
        return reversedComparator.compare(o1, o2);
    }

    @Override
    public Iterator<E> iterator() {
        return super.descendingIterator();
    }

    @Override
    public Iterator<E> descendingIterator() {
        return super.iterator();
    }

    @Override
    public NavigableSet<E> descendingSet() {
        // Reversing twice restores the original order, so the wrapped set itself is returned
        // rather than a new wrapper.
        return this.getSet();
    }

    @Override
    public E first() {
        return super.last();
    }

    @Override
    public E last() {
        return super.first();
    }

    @Override
    public E higher(E e) {
        return super.lower(e);
    }

    @Override
    public E lower(E e) {
        return super.higher(e);
    }

    @Override
    public E floor(E e) {
        return super.ceiling(e);
    }

    @Override
    public E ceiling(E e) {
        return super.floor(e);
    }

    @Override
    public E pollFirst() {
        return super.pollLast();
    }

    @Override
    public E pollLast() {
        return super.pollFirst();
    }

    @Override
    public NavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive) {
        // The bounds are swapped because fromElement sorts above toElement in reversed order, and
        // the ascending range is then reversed with descendingSet; over 1 to 10, subSet(9, true,
        // 3, false) yields 9 down to 4.
        return super.subSet(toElement, toInclusive, fromElement, fromInclusive).descendingSet();
    }

    @Override
    public NavigableSet<E> headSet(E toElement, boolean inclusive) {
        // In reverse order the head of the set holds the elements above toElement in the wrapped
        // set, so it is built from the wrapped tailSet.
        return super.tailSet(toElement, inclusive).descendingSet();
    }

    @Override
    public NavigableSet<E> tailSet(E fromElement, boolean inclusive) {
        return super.headSet(fromElement, inclusive).descendingSet();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
