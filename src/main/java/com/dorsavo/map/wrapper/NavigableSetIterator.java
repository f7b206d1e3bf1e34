package com.dorsavo.map.wrapper;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;

/**
 * Ascending iterator that keeps no position in the set, only the last element returned. Each step
 * asks first() or higher(current), so changes made meanwhile are seen.
 */
public class NavigableSetIterator<E> implements Iterator<E> {

  NavigableSet<E> set;

  /**
   * Set when hasNext() has already moved current forward; next() then returns it without another
   * lookup.
   */
  boolean nextReady;
  /**
   * since we cannot use "null" as a sentinel in a NavigableSet
   * we are therefore exiting on boolean here
   */
  boolean exhausted;

  boolean atStart = true;
  E current;
  E lastReturned;
  E lastRemoved;

  public NavigableSetIterator(NavigableSet<E> set) {
    this.set = set;
  }

  @Override
  public boolean hasNext() {
    if (nextReady) {
      // return with the saved next element
      return true;
    } else if (exhausted) {
      // there is no next element
      return false;
    }
    // else the next element needs to be looked at
    if (atStart) {
      try {
        // first() throws NoSuchElementException on an empty set, and that is taken as the end.
        current = this.first();
      }
      catch (NoSuchElementException ex) {
        // empty set
        exhausted = true;
        return false;
      }
      if (current == null) {
        // shouldn't happen, but ...
        exhausted = true;
        return false;
      } else {
        nextReady = true;
        atStart = false;
        return true;
      }
    } else {
      // get a candidate, the higher key (than the current one)
      E candidate = this.higher(current);
      if (candidate != null) {
        nextReady = true;
        current = candidate;
        return true;
      } else {
        // there's no higher key, EOF
        exhausted = true;
        return false;
      }
    }
  }

  @Override
  public E next() {
    if (nextReady) {
      // return the saved next element
      nextReady = false;
      lastReturned = current;
      return current;
    } else if (exhausted) {
      throw new NoSuchElementException();
    } else {
      // we get the next element
      if (atStart) {
        current = this.first();
        atStart = false;
        if (current == null) {
          exhausted = true;
          throw new NoSuchElementException();
        } else {
          lastReturned = current;
          return current;
        }
      } else {
        // next() called without hasNext() does its own lookup; null from higher() marks the end.
        current = this.higher(current);
        if (current == null) {
          exhausted = true;
          throw new NoSuchElementException();
        } else {
          lastReturned = current;
          return current;
        }
      }
    }
  }

  @Override
  public void remove() {
    if (lastRemoved == lastReturned) {
      throw new IllegalStateException("double remove at same position while iterating");
    }
    // Removing the last returned element is allowed because the next step uses higher(current),
    // which does not need current to remain in the set.
    set.remove(lastReturned);
    // drop any element prepared by hasNext()
    nextReady = false;
    current = lastReturned;
    // remembered to detect a second remove at the same position
    lastRemoved = lastReturned;
  }

  /**
   * Overridable hooks for where the walk starts and how it advances.
   */
  protected E first() {
    return set.first();
  }

  protected E higher(E elem) {
    return set.higher(elem);
  }

}
