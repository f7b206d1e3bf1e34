/*
 * Checks keys against the bounds of a sub-range view. create picks one variant according to which
 * bounds are non-null, treating a null key as unbounded on that side. The static helpers compare
 * keys either with a supplied comparator or by natural ordering.
 */
package com.dorsavo.map.wrapper;

import java.util.Comparator;
import java.util.Map;

/**
 * Checks for and raises appropriate exceptions when encountering an access
 * to a subrange-view that falls out of range.
 */
public class KeyBoundsChecker<K, V> {

    /**
     * Creates the checker variant matching which of the two bounds are given.
     */
    static <K, V> KeyBoundsChecker<K, V> create(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive, Comparator<? super K> comp) {
        if (fromKey != null) {
            if (toKey != null) {
                return new FullRangeChecker<K, V>(fromKey, fromInclusive, toKey, toInclusive, comp);
            } else {
                return new FromRangeChecker<K, V>(fromKey, fromInclusive, comp);
            }
        } else if (toKey != null) {
            return new ToRangeChecker<K, V>(toKey, toInclusive, comp);
        } else {
            return new NoopKeyBoundsChecker<K, V>(comp);
        }
    }

    static final <K> int compareKeys(K k1, K k2, Comparator<? super K> comp) {
        // A null comparator means natural ordering, so a key that is not Comparable raises
        // ClassCastException.
        return comp == null ? ((Comparable<? super K>) k1).compareTo(k2) : comp.compare(k1, k2);
    }

    /**
     * Null keys are rejected before the range test, so inRange is never reached with null from
     * here.
     */
    final void checkKey(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        if (!inRange(key)) {
            throw new IllegalArgumentException("key out of range");
        }
    }

    void checkRange(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
        // This and the other instance methods below throw RuntimeException when called on a plain
        // KeyBoundsChecker; they return results only in a subclass that overrides them.
        throw new RuntimeException();
    }

    static final <K> boolean isAfter(K first, K second, boolean orEqual, Comparator<? super K> comp, int cacheSize) {
        // true if either key is missing, the first key is greater, or both are equal and the flag is set
        int c;
        // For example, with keys 4 and 4 the result is true only when orEqual is set, while a null
        // on either side gives true without comparing.
        return first == null || second == null || (c = compareKeys(first, second, comp)) > 0 || (orEqual & c == 0);
    }

    static final <K> boolean isInverted(K lo, K hi, Comparator<? super K> c) {
        // A missing bound never counts as inverted; with lo 5 and hi 3 the result is true.
        return lo != null && hi != null && compareKeys(lo, hi, c) > 0;
    }

    K clampAbove(K bound) {
        throw new RuntimeException();
    }

    K clampBelow(K bound) {
        throw new RuntimeException();
    }

    Map.Entry<K, V> clampEntryAbove(Map.Entry<K, V> boundingEntry) {
        throw new RuntimeException();
    }

    Map.Entry<K, V> clampEntryBelow(Map.Entry<K, V> boundingEntry) {
        throw new RuntimeException();
    }

    boolean inRange(Object key) {
        throw new RuntimeException();
    }

    boolean isBelowLower(K key) {
        throw new RuntimeException();
    }

    boolean isAboveLower(K key) {
        throw new RuntimeException();
    }

    boolean isBelowUpper(K key) {
        throw new RuntimeException();
    }

    boolean isAboveUpper(K key) {
        throw new RuntimeException();
    }
}
