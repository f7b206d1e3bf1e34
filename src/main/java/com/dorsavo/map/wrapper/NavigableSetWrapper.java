/*
 * Forwards each NavigableSet operation to a wrapped set and keeps the wrapped set's comparator,
 * captured at construction. Subclasses reach the wrapped set through getSet and override single
 * operations. Iterators, the descending view and range views come straight from the wrapped set,
 * while the shorter range methods dispatch through the overridable four-argument forms.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;

public class NavigableSetWrapper<E> extends AbstractNavigableSet<E> implements Serializable {

  private final NavigableSet<E> set;
  /**
   * Read once in the constructor; null means natural ordering.
   */
  private final Comparator<? super E> elementComparator;

  public NavigableSetWrapper(NavigableSet<E> wrapped) {
    this.set = wrapped;
    this.elementComparator = wrapped.comparator();
  }

  protected NavigableSet<E> getSet() {
    return set;
  }

  @Override
  public Comparator<? super E> comparator() {
    return this.elementComparator;
  }

  @Override
  public int compare(E o1, E o2) {
    // With no comparator the first element is cast to Comparable, so elements without natural
    // ordering raise ClassCastException.
    return this.elementComparator == null ? ((Comparable<E>) o1).compareTo(o2) : this.elementComparator.compare(o1, o2);
  }

  @Override
  public Iterator<E> iterator() {
    return set.iterator();
  }

  @Override
  public Iterator<E> descendingIterator() {
    return set.descendingIterator();
  }

  @Override
  public NavigableSet<E> descendingSet() {
    // Returns the wrapped set's own descending view rather than a wrapper, so overrides in a
    // subclass do not apply to it.
    return set.descendingSet();
  }

  @Override
  public boolean add(E e) {
    return set.add(e);
  }

  @Override
  public boolean remove(Object o) {
    return set.remove(o);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return this.set.containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends E> c) {
    return this.set.addAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return this.set.retainAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return set.removeAll(c);
  }

  @Override
  public void clear() {
    set.clear();
  }

  @Override
  public int size() {
    return set.size();
  }

  @Override
  public boolean isEmpty() {
    return set.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    return set.contains(o);
  }

  @Override
  public E first() {
    return set.first();
  }

  @Override
  public E last() {
    return set.last();
  }

  @Override
  public E lower(E e) {
    return set.lower(e);
  }

  @Override
  public E floor(E e) {
    return set.floor(e);
  }

  @Override
  public E ceiling(E e) {
    return set.ceiling(e);
  }

  @Override
  public E higher(E e) {
    return set.higher(e);
  }

  @Override
  public E pollFirst() {
    return set.pollFirst();
  }

  @Override
  public E pollLast() {
    return set.pollLast();
  }

  @Override
  public NavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive) {
    return set.subSet(fromElement, fromInclusive, toElement, toInclusive);
  }

  @Override
  public NavigableSet<E> headSet(E toElement, boolean inclusive) {
    return set.headSet(toElement, inclusive);
  }

  @Override
  public NavigableSet<E> tailSet(E fromElement, boolean inclusive) {
    return set.tailSet(fromElement, inclusive);
  }

  @Override
  public NavigableSet<E> subSet(E fromElement, E toElement) {
    // A half-open range: on 1 to 6, subSet(2, 5) gives 2, 3, 4; calling the four-argument form
    // lets subclass overrides, such as the reversed or bounded ones, take effect.
    return subSet(fromElement, true, toElement, false);
  }

  @Override
  public NavigableSet<E> headSet(E toElement) {
    // headSet leaves out toElement and tailSet keeps fromElement, matching the one-argument
    // SortedSet forms.
    return headSet(toElement, false);
  }

  @Override
  public NavigableSet<E> tailSet(E fromElement) {
    return tailSet(fromElement, true);
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // Any clone attempt throws CloneNotSupportedException.
    throw new CloneNotSupportedException();
  }
}
