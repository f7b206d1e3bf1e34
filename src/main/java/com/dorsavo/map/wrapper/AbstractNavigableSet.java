/*
 * Supplies the Set, Collection and Object methods of a NavigableSet in terms of iteration and the
 * navigation methods a subclass provides, such as contains, remove, comparator and the bounded
 * subSet, headSet and tailSet. Bulk operations loop over this set or over the argument. equals,
 * hashCode and toString follow the usual Set contracts by walking this set's iterator. Ascending
 * iteration, descending iteration and the descending view are handed to separate iterator and
 * wrapper classes that are given this set.
 */
package com.dorsavo.map.wrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * Convenience class for the implementation of a Set.  This class provides
 * implementations of common Set methods for where default implementations
 * exist.
 */
public abstract class AbstractNavigableSet<E> implements NavigableSet<E> {
    /**
     * Orders two elements by the set's comparator, or by natural ordering when comparator() is
     * null; in that case e1 must be Comparable or a ClassCastException is thrown.
     */
    @SuppressWarnings("unchecked")
    int compare(E e1, E e2) {
        return comparator() == null? ((Comparable) e1).compareTo(e2):
            comparator().compare(e1, e2);
    }

    @Override
    public Object[] toArray() {
        // Copies through an intermediate list because the number of elements is only known after
        // iterating.
        List<Object> result = new ArrayList<Object>();
        for (Object e : this)
            result.add(e);
        return result.toArray();
    }

    @Override
    public <T> T[] toArray(T[] t) {
        List<T> result = new ArrayList<T>();
        for (Object e : this) {
            @SuppressWarnings("unchecked")
            T t0 = (T)e;
            result.add(t0);
        }
        // List.toArray fills t when it is large enough and otherwise allocates a new array of t's
        // runtime type.
        return result.toArray(t);
    }

    @Override
    public Iterator<E> iterator() {
        return new NavigableSetIterator<E>(this);
    }

    @Override
    public Iterator<E> descendingIterator() {
        return new DescendingNavigableSetIterator<E>(this);
    }

    @Override
    public NavigableSet<E> descendingSet() {
        return new DescendingNavigableSetWrapper<E>(this);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean result = false;
        // Removal goes through the iterator, so the iterator returned by iterator() must support
        // remove.
        for (Iterator i = iterator(); i.hasNext(); ) {
            Object e = i.next();
            if (!c.contains(e)) {
                i.remove();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = false;
        // Uses |= rather than || so every element of c is passed to remove, even after the first
        // one succeeds.
        for (Object o : c)
            result |= remove(o);
        return result;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object o : c)
            if (!contains(o))
                return false;
        return true;
    }

    @Override
    public NavigableSet<E> subSet(E fromElement, E toElement) {
        return subSet(fromElement, true, toElement, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        try {
            if (o instanceof SortedSet) {
                SortedSet s2 = (SortedSet) o;
                Comparator comparator1 = comparator();
                Comparator comparator2 = s2.comparator();
                // Equal comparators (both null meaning natural order) imply the same iteration
                // order, so the sets are compared element by element; e.g. {1,2} against {1,2,3}
                // fails at the end because the second iterator still has an element.
                if (comparator1 == null ? comparator2 == null : comparator1.equals(comparator2)) {
                    Iterator i2 = s2.iterator();
                    for (Iterator i1 = iterator(); i1.hasNext(); ) {
                        Object e1 = i1.next();
                        if (!i2.hasNext())
                            return false;
                        Object e2 = i2.next();
                        if (!(e1 == null ? e2 == null : e1.equals(e2)))
                            return false;
                    }
                    return !i2.hasNext();
                }
                // With different orderings the iteration orders may differ, so equality falls back
                // to containment in both directions.
                return containsAll(s2) && s2.containsAll(this);
            }
            if (o instanceof Set) {
                Set s2 = (Set) o;
                return containsAll(s2) && s2.containsAll(this);
            }
        }
        catch (ClassCastException ex) {
            // An incompatible element in the other set is treated as inequality
            return false;
        }
        catch (NullPointerException ex) {
            // A null element in the other set is treated as inequality
            return false;
        }
        // Anything that is not a Set is never equal to this set.
        return false;
    }

    @Override
    public NavigableSet<E> headSet(E toElement) {
        return headSet(toElement, false);
    }

    @Override
    public NavigableSet<E> tailSet(E fromElement) {
        return tailSet(fromElement, true);
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Summing the element hashes makes the result independent of iteration order, as the Set
        // contract requires.
        for (E o : this)
            h += o.hashCode();
        return h;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append('[');
        for (E e : this) {
            // A length above 1 means an element has already been written after the opening
            // bracket, so a separator is needed.
            if (result.length() > 1)
                result.append(", ");
            if (e == this)
                result.append("(this collection)");
            else
                result.append(e);
        }
        result.append(']');
        return result.toString();
    }
}
