package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;

/**
 * View of a NavigableSet restricted to the range between two optional bounds.
 */
public class NavigableSetWrapperSubSet<E> extends NavigableSetWrapper<E> implements Serializable {

    /**
     * Either bound may be null, giving four kinds of range (bounded below,
     * bounded above, bounded on both sides or unbounded), each with its
     * own bounds checker.
     */
    private final E lowerBound;
    private final E upperBound;
    private final boolean lowerInclusive;
    private final boolean upperInclusive;

    /**
     * The comparator of the origin set.
     */
    private final transient Comparator<? super E> boundComparator;

    private final transient KeyBoundsChecker<E, Object> bounds;

    private transient DescendingNavigableSetWrapper<E> descendingView;

    public NavigableSetWrapperSubSet(final E lowerBound, final boolean lowerInclusive, final E upperBound, final boolean upperInclusive, final NavigableSet<E> originSet) {
        super(originSet);
        this.lowerBound = lowerBound;
        this.lowerInclusive = lowerInclusive;
        this.upperBound = upperBound;
        this.upperInclusive = upperInclusive;
        this.boundComparator = originSet.comparator();
        // comparator() returns boundComparator, so that field must be set before this call. The
        // checker variant depends on which bounds are null.
        this.bounds = KeyBoundsChecker.create(lowerBound, lowerInclusive, upperBound, upperInclusive, comparator());
    }

    private Object readResolve() {
        return new NavigableSetWrapperSubSet<E>(lowerBound, lowerInclusive, upperBound, upperInclusive, getSet());
    }

    @Override
    public final Comparator<? super E> comparator() {
        return this.boundComparator;
    }

    @Override
    public E first() {
        E toRet = this.computeFirst();
        if (toRet == null) {
            throw new NoSuchElementException();
        }
        return toRet;
    }

    @Override
    public E last() {
        E toRet = this.computeLast();
        if (toRet == null) {
            throw new NoSuchElementException();
        }
        return toRet;
    }

    /**
     * Finds the greatest element at or below the upper bound; null means none exists. Only the
     * lower bound can still reject it.
     */
    private final E computeLast() {
        E toRet;
        if (this.upperBound == null) {
            toRet = this.getSet().isEmpty() ? null : this.getSet().last();
        } else {
            if (this.upperInclusive) {
                toRet = floor(this.upperBound);
            } else {
                toRet = lower(this.upperBound);
            }
        }
        if (this.lowerBound == null) {
            return toRet;
        } else {
            return bounds.clampBelow(toRet);
        }
    }

    /**
     * Finds the least element at or above the lower bound; null means none exists. Only the upper
     * bound can still reject it.
     */
    private final E computeFirst() {
        E toRet;
        if (this.lowerBound == null) {
            toRet = this.getSet().isEmpty() ? null : this.getSet().first();
        } else {
            if (this.lowerInclusive) {
                toRet = this.getSet().ceiling(this.lowerBound);
            } else {
                toRet = this.getSet().higher(this.lowerBound);
            }
        }
        if (this.upperBound == null) {
            return toRet;
        } else {
            return bounds.clampAbove(toRet);
        }
    }

    @Override
    public final int compare(E o1, E o2) {
        return this.boundComparator == null ? ((Comparable<E>) o1).compareTo(o2) : this.boundComparator.compare(o1, o2);
    }

    /**
     * Returns the greatest element in this set less than or equal to the
     * given element, or {@code null} there is no such element.
     *
     * @param e the value to match
     * @return the greatest element less than or equal to {@code e}
     */
    @Override
    public E floor(final E e) {
        // A key above the range searches from the upper bound instead. For range [10, 20),
        // floor(25) becomes lower(20), whose result is then checked against the lower bound.
        return bounds.clampBelow(bounds.isBelowUpper(e) ? this.getSet().floor(e) : this.upperInclusive ? this.getSet().floor(this.upperBound) : this.getSet().lower(this.upperBound));
    }

    /**
     * Returns the least element in this set greater than or equal to the
     * given element, or {@code null} there is no such element.
     *
     * @param e the value to match
     * @return the least element greater than or equal to {@code e}
     */
    @Override
    public E ceiling(final E e) {
        // A key below the range searches from the lower bound instead. For range (10, 20],
        // ceiling(5) becomes higher(10), whose result is then checked against the upper bound.
        return this.bounds.clampAbove(this.bounds.isAboveLower(e) ? this.getSet().ceiling(e) : this.lowerInclusive ? this.getSet().ceiling(this.lowerBound) : this.getSet().higher(this.lowerBound));
    }

    /**
     * Returns the greatest element in this set strictly less than the given
     * element, or {@code null} there is no such element.
     *
     * @param e the value to match
     * @return the greatest element less than {@code e}
     */
    @Override
    public E lower(final E e) {
        return this.bounds.clampBelow(!bounds.isAboveUpper(e) ? this.getSet().lower(e) : this.upperInclusive ? this.getSet().floor(this.upperBound) : this.getSet().lower(this.upperBound));
    }

    /**
     * Returns the least element in this set strictly greater than the
     * given element, or {@code null} there is no such element.
     *
     * @param e the value to match
     * @return the least element greater than {@code e}
     */
    @Override
    public E higher(final E e) {
        return this.bounds.clampAbove(!bounds.isBelowLower(e) ? this.getSet().higher(e) : this.lowerInclusive ? this.getSet().ceiling(lowerBound) : this.getSet().higher(this.lowerBound));
    }

    @Override
    public NavigableSet<E> descendingSet() {
        DescendingNavigableSetWrapper<E> toRet;
        if (this.descendingView != null) {
            toRet = this.descendingView;
        } else {
            // Created once and reused. It is transient, so it is rebuilt after deserialization.
            this.descendingView = toRet = new DescendingNavigableSetWrapper<E>(this);
        }
        return toRet;
    }

    @Override
    public NavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive) {
        // The requested range is checked against this set's bounds before nulls are replaced. A
        // null side keeps this set's own bound.
        this.bounds.checkRange(fromElement, fromInclusive, toElement, toInclusive);
        if (fromElement == null) {
            fromElement = this.lowerBound;
            fromInclusive = this.lowerInclusive;
        }
        if (toElement == null) {
            toElement = this.upperBound;
            toInclusive = this.upperInclusive;
        }
        // Returns a view of the origin set, not another NavigableSetWrapperSubSet.
        return this.getSet().subSet(fromElement, fromInclusive, toElement, toInclusive);
    }

    @Override
    public NavigableSet<E> headSet(E toElement, boolean inclusive) {
        bounds.checkRange(null, true, toElement, inclusive);
        if (toElement == null) {
            toElement = this.upperBound;
            inclusive = this.upperInclusive;
        }
        // headSet keeps this set's lower bound and replaces only the upper one.
        if (this.lowerBound == null)
            return this.getSet().headSet(toElement, inclusive);
        return this.getSet().subSet(this.lowerBound, this.lowerInclusive, toElement, inclusive);
    }

    @Override
    public NavigableSet<E> tailSet(E fromElement, boolean inclusive) {
        bounds.checkRange(fromElement, inclusive, null, false);
        if (fromElement == null) {
            fromElement = this.lowerBound;
            inclusive = this.lowerInclusive;
        }
        // tailSet keeps this set's upper bound and replaces only the lower one.
        if (this.upperBound == null)
            return this.getSet().tailSet(fromElement, inclusive);
        return this.getSet().subSet(fromElement, inclusive, this.upperBound, this.upperInclusive);
    }

    @Override
    public int size() {
        // Counts by iterating, so the cost is linear in the range. A long counter is capped at
        // Integer.MAX_VALUE, as Collection.size requires.
        long count = 0;
        for (E datum : this) {
            count++;
        }
        return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
    }

    @Override
    public boolean isEmpty() {
        return !this.iterator().hasNext();
    }

    @Override
    public boolean contains(Object key) {
        // inRange is tested first, so out-of-range keys give false without querying the origin
        // set.
        return bounds.inRange(key) && super.contains(key);
    }

    @Override
    public boolean add(E e) {
        // Null and out-of-range elements raise an exception here instead of returning false.
        bounds.checkKey(e);
        return super.add(e);
    }

    @Override
    public boolean remove(Object key) {
        bounds.checkKey(key);
        return super.remove(key);
    }

    @Override
    public Iterator<E> iterator() {
        return new NavigableSetIterator<E>(this);
    }

    @Override
    public Iterator<E> descendingIterator() {
        // Walks the descending view with first() and higher(), which that view answers with last()
        // and lower().
        return new NavigableSetIterator<E>(descendingSet());
    }

    @Override
    public E pollFirst() {
        E firstKey;
        // remove returning false means the element vanished between lookup and removal, so the
        // lookup is retried. Returns null once the range is empty.
        do {
            firstKey = this.computeFirst();
            if (firstKey == null) {
                return null;
            }
        } while (!this.getSet().remove(firstKey));
        return firstKey;
    }

    @Override
    public E pollLast() {
        E lastKey;
        do {
            lastKey = this.computeLast();
            if (lastKey == null) {
                return null;
            }
        } while (!this.getSet().remove(lastKey));
        return lastKey;
    }

    private static final <E> int compareWith(E o1, E o2, Comparator<E> c) {
        return c == null ? ((Comparable<E>) o1).compareTo(o2) : c.compare(o1, o2);
    }

    @Override
    public void clear() {
        NavigableSet<E> toClear = this.getSet();
        // With no bounds on either side, the whole origin set is cleared in one call.
        if (this.lowerBound == null && this.upperBound == null) {
            toClear.clear();
        } else {
            // Removes elements upward from the first one in range until past the upper bound. For
            // range [10, 20) over {5, 10, 15, 20}, 10 and 15 are removed.
            E startingPoint = this.lowerBound == null ? (toClear.isEmpty() ? null : toClear.first()) : (this.lowerInclusive ? toClear.ceiling(this.lowerBound) : toClear.higher(this.lowerBound));
            Comparator<? super E> kc = this.comparator();
            E current = startingPoint;
            while (current != null) {
                if (this.upperBound != null) {

                    if (this.upperInclusive) {
                        if (compareWith(current, this.upperBound, kc) > 0) {
                            break;
                        }
                    } else {
                        if (compareWith(current, this.upperBound, kc) >= 0) {
                            break;
                        }
                    }
                }
                toClear.remove(current);
                // higher() searches by value, so it still finds the successor after current has
                // been removed.
                current = toClear.higher(current);
            }
        }
    }
}
