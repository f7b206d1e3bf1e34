/*
 * Presents the keys of a backing ConcurrentNavigableMap that lie between optional lower and upper
 * bounds as a map of its own; a null fromKey or toKey leaves that side open. Every read, write and
 * navigation call is forwarded to the backing map. A KeyBoundsChecker built from the bounds
 * filters keys, validates inserts and clamps navigation results against the range. Nothing is
 * copied, so changes made through either map show in the other. Narrower views are built directly
 * on the backing map, combining the requested bounds with this view's bounds, rather than wrapping
 * this view again.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * ConcurrentNavigableMapWrapperSubMap presents a subMap view of a
 * ConcurrentNavigableMap.  Limitations:
 * <ul>
 *    <li>Stacked views of submaps are not supported.  The backing map may
 *    not itself be a ConcurrentNavigableMapWrapperSubMap.
 *    </li>
 *    <li>The key bounds are fixed at construction time.
 *    </li>
 * </ul>
 *
 */
public class ConcurrentNavigableMapWrapperSubMap<K, V>
        extends DefaultAbstractConcurrentNavigableMap<K, V>
        implements Serializable
{

    /**
     * Holds every entry; this view stores none of its own.
     */
    private final ConcurrentNavigableMap<K, V> backingMap;
    private final K fromKey;
    private final boolean fromInclusive;
    private final K toKey;
    private final boolean toInclusive;
    /**
     * Both this field and the bounds checker are transient and derived from the backing map and
     * the bounds; readResolve rebuilds them after deserialization.
     */
    private final transient Comparator<? super K> keyComparator;
    private final transient KeyBoundsChecker<K, V> boundsChecker;

    public ConcurrentNavigableMapWrapperSubMap(ConcurrentNavigableMap<K, V> map,
            K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
    {
        backingMap = map;
        if (map instanceof ConcurrentNavigableMapWrapperSubMap)
            throw new RuntimeException();
        this.fromKey = fromKey;
        this.fromInclusive = fromInclusive;
        this.toKey = toKey;
        this.toInclusive = toInclusive;
        // keyComparator must be set before the checker is created, because comparator() returns
        // this field and its value is passed to KeyBoundsChecker.create.
        keyComparator = map.comparator();
        boundsChecker = KeyBoundsChecker.create(fromKey, fromInclusive,
                toKey, toInclusive, comparator());
    }

    /**
     * Runs the constructor again so that the transient comparator and bounds checker, which are
     * not serialized, are recreated from the serialized fields.
     */
    private Object readResolve() {
        return new ConcurrentNavigableMapWrapperSubMap<K, V>(backingMap,
                fromKey, fromInclusive, toKey, toInclusive);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#comparator()
     */
    @Override
    public final Comparator<? super K> comparator() {
        return keyComparator;
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#firstKey()
     */
    @Override
    public K firstKey() {
        // findFirstKey yields null when no key in range is found, and that is reported as an empty
        // map.
        K result = findFirstKey();
        if (result == null)
            throw new NoSuchElementException();
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#lastKey()
     */
    @Override
    public K lastKey() {
        K result = findLastKey();
        if (result == null)
            throw new NoSuchElementException();
        return result;
    }

    private final K findLastKey() {
        // With no upper bound the search starts at the backing map's last key. Otherwise it uses
        // this view's floorKey of toKey when toInclusive is set, and lowerKey of toKey when it is
        // not.
        K result = toKey == null
                ? backingMap.lastKey()
                        : toInclusive
                        ? floorKey(toKey)
                                : lowerKey(toKey);
        // The clamp against the lower bound is skipped when there is no lower bound.
        return fromKey == null? result: boundsChecker.clampBelow(result);
    }

    static int xxxq = 7;

    private final K findFirstKey() {
        // Counts calls; the branch itself does nothing
        if (xxxq++ == 0) {
            int i = 0;
        }
        // With no lower bound the search starts at the backing map's first key. Otherwise it takes
        // the backing ceilingKey of fromKey when fromInclusive is set, and higherKey when it is
        // not.
        K result = fromKey == null
                ? backingMap.firstKey()
                        : fromInclusive
                        ? backingMap.ceilingKey(fromKey)
                                : backingMap.higherKey(fromKey);
        // The candidate already lies on or above the lower bound, so only the upper bound is
        // checked, and only when there is one.
        return toKey == null? result: boundsChecker.clampAbove(result);
    }

    /**
     * Natural ordering is used when comparator is null, which requires k0 to be Comparable.
     */
    @SuppressWarnings("unchecked")
    private static final <K> int compareKeys(K k0, K k1, Comparator<K> comparator) {
        return comparator == null? ((Comparable) k0).compareTo(k1):
            comparator.compare(k0, k1);
    }

    /**
     * Returns null instead of throwing when the backing map is empty, so the loop in clear simply
     * does not run.
     */
    private K firstBackingKey() {
        Entry<K, V> first = backingMap.firstEntry();
        return first == null ? null : first.getKey();
    }

    private final Entry<K, V> findLastEntry() {
        // Entry form of findLastKey, reading floor and lower entries straight from the backing
        // map.
        Entry<K, V> result = toKey == null
                ? backingMap.lastEntry()
                        : toInclusive
                        ? backingMap.floorEntry(toKey)
                                : backingMap.lowerEntry(toKey);
        return fromKey == null? result: boundsChecker.clampEntryBelow(result);
    }

    private final Entry<K, V> findFirstEntry() {
        // Entry form of findFirstKey.
        Entry<K, V> result = fromKey == null
                ? backingMap.firstEntry()
                        : fromInclusive
                        ? backingMap.ceilingEntry(fromKey)
                                : backingMap.higherEntry(fromKey);
        return toKey == null? result: boundsChecker.clampEntryAbove(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#floorKey(java.lang.Object)
     */
    @Override
    public K floorKey(K key) {
        // A key that fails isBelowUpper is replaced by the top of the range: the floor of toKey
        // when inclusive, the key just below toKey otherwise. The result is then clamped against
        // the lower bound.
        K result = boundsChecker.isBelowUpper(key)
                ? backingMap.floorKey(key)
                        : toInclusive
                        ? backingMap.floorKey(toKey)
                                : backingMap.lowerKey(toKey);
        return boundsChecker.clampBelow(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#floorEntry(java.lang.Object)
     */
    @Override
    public Entry<K, V> floorEntry(K key) {
        // Same search as floorKey, returning the backing map's entry.
        Entry<K, V> result = boundsChecker.isBelowUpper(key)
                ? backingMap.floorEntry(key)
                        : toInclusive
                        ? backingMap.floorEntry(toKey)
                                : backingMap.lowerEntry(toKey);
        return boundsChecker.clampEntryBelow(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#ceilingKey(java.lang.Object)
     */
    @Override
    public K ceilingKey(K key) {
        // A key that fails isAboveLower is replaced by the bottom of the range: the ceiling of
        // fromKey when fromInclusive is set, its higher key otherwise. clampAbove then deals with
        // the upper bound.
        K result = boundsChecker.isAboveLower(key)
                ? backingMap.ceilingKey(key)
                        : fromInclusive
                        ? backingMap.ceilingKey(fromKey)
                                : backingMap.higherKey(fromKey);
        return boundsChecker.clampAbove(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#ceilingEntry(java.lang.Object)
     */
    @Override
    public Entry<K, V> ceilingEntry(K key) {
        // Entry form of ceilingKey.
        Entry<K, V> result = boundsChecker.isAboveLower(key)
                ? backingMap.ceilingEntry(key)
                        : fromInclusive
                        ? backingMap.ceilingEntry(fromKey)
                                : backingMap.higherEntry(fromKey);
        return boundsChecker.clampEntryAbove(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#lowerKey(java.lang.Object)
     */
    @Override
    public K lowerKey(K key) {
        // Unless isAboveUpper holds for the key, the strict predecessor in the backing map is
        // taken. Otherwise the search falls back to the top of the range, as in floorKey.
        K result = !boundsChecker.isAboveUpper(key)
                ? backingMap.lowerKey(key)
                        : toInclusive
                        ? backingMap.floorKey(toKey)
                                : backingMap.lowerKey(toKey);
        return boundsChecker.clampBelow(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#lowerEntry(java.lang.Object)
     */
    @Override
    public final Entry<K, V> lowerEntry(K key) {
        // Entry form of lowerKey.
        Entry<K, V> result = !boundsChecker.isAboveUpper(key)
                ? backingMap.lowerEntry(key)
                        : toInclusive
                        ? backingMap.floorEntry(toKey)
                                : backingMap.lowerEntry(toKey);
        return boundsChecker.clampEntryBelow(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#higherKey(java.lang.Object)
     */
    @Override
    public K higherKey(K key) {
        // Mirror of lowerKey: a key not caught by isBelowLower uses the backing higherKey, and any
        // other key restarts from fromKey.
        K result = !boundsChecker.isBelowLower(key)
                ? backingMap.higherKey(key)
                        : fromInclusive
                        ? backingMap.ceilingKey(fromKey)
                                : backingMap.higherKey(fromKey);
        return boundsChecker.clampAbove(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#higherEntry(java.lang.Object)
     */
    @Override
    public Entry<K, V> higherEntry(K key) {
        // Entry form of higherKey.
        Entry<K, V> result = !boundsChecker.isBelowLower(key)
                ? backingMap.higherEntry(key)
                        : fromInclusive
                        ? backingMap.ceilingEntry(fromKey)
                                : backingMap.higherEntry(fromKey);
        return boundsChecker.clampEntryAbove(result);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#firstEntry()
     */
    @Override
    public Entry<K, V> firstEntry() {
        return findFirstEntry();
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#lastEntry()
     */
    @Override
    public Entry<K, V> lastEntry() {
        return findLastEntry();
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#pollFirstEntry()
     */
    @Override
    public Entry<K, V> pollFirstEntry() {
        K key;
        V value;
        // Finding and removing are two separate backing calls, so another thread can take the key
        // in between. A null from remove means the key was already gone, and the search repeats
        // with the new first entry. The loop ends when a removal succeeds or the range is empty.
        do {
            Entry<K, V> entry = findFirstEntry();
            if (entry == null)
                return null;
            key = entry.getKey();
            value = backingMap.remove(key);
        } while (value == null);
        // Returns a new immutable entry holding the value that remove actually took, not the value
        // seen in the found entry.
        return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#pollLastEntry()
     */
    @Override
    public Entry<K, V> pollLastEntry() {
        K key;
        V value;
        // Same retry scheme as pollFirstEntry, working from the top of the range.
        do {
            Entry<K, V> entry = findLastEntry();
            if (entry == null)
                return null;
            key = entry.getKey();
            value = backingMap.remove(key);
        } while (value == null);
        return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#subMap(java.lang.Object, boolean, java.lang.Object, boolean)
     */
    @Override
    public ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive,
            K toKey, boolean toInclusive)
    {
        // The requested bounds are passed to checkRange. A null side takes this view's bound and
        // inclusivity before the call goes to the backing map. Example: on a view over [10, 50),
        // subMap(20, true, null, false) becomes backingMap.subMap(20, true, 50, false).
        boundsChecker.checkRange(fromKey, fromInclusive, toKey, toInclusive);
        if (fromKey == null) {
            fromKey = this.fromKey;
            fromInclusive = this.fromInclusive;
        }
        if (toKey == null) {
            toKey = this.toKey;
            toInclusive = this.toInclusive;
        }
        return backingMap.subMap(fromKey, fromInclusive, toKey, toInclusive);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#headMap(java.lang.Object, boolean)
     */
    @Override
    public ConcurrentNavigableMap<K, V> headMap(K toKey, boolean toInclusive) {
        // The new upper bound is combined with this view's lower bound whenever there is one, and
        // the result is a view of the backing map rather than of this view.
        boundsChecker.checkRange(fromKey, fromInclusive, toKey, toInclusive);
        if (fromKey == null)
            return backingMap.headMap(toKey, toInclusive);
        return backingMap.subMap(fromKey, fromInclusive, toKey, toInclusive);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#tailMap(java.lang.Object, boolean)
     */
    @Override
    public ConcurrentNavigableMap<K, V> tailMap(K fromKey, boolean fromInclusive) {
        // Keeps this view's upper bound, when there is one, and uses the requested lower bound.
        boundsChecker.checkRange(fromKey, fromInclusive, toKey, toInclusive);
        if (toKey == null)
            return backingMap.tailMap(fromKey, fromInclusive);
        return backingMap.subMap(fromKey, fromInclusive, toKey, toInclusive);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#putIfAbsent(java.lang.Object, java.lang.Object)
     */
    @Override
    public V putIfAbsent(K key, V value) {
        // Writes are validated with checkKey. Reads and removals instead test inRange and answer
        // null or false for out-of-range keys.
        boundsChecker.checkKey(key);
        return backingMap.putIfAbsent(key, value);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#replace(java.lang.Object, java.lang.Object, java.lang.Object)
     */
    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        boundsChecker.checkKey(key);
        return backingMap.replace(key, oldValue, newValue);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#replace(java.lang.Object, java.lang.Object)
     */
    @Override
    public V replace(K key, V value) {
        boundsChecker.checkKey(key);
        return backingMap.replace(key, value);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // Empty exactly when no backing entry falls in the range, which avoids counting keys the
        // way the inherited size() does.
        return findFirstEntry() == null;
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#containsKey(java.lang.Object)
     */
    @Override
    public boolean containsKey(Object key) {
        return boundsChecker.inRange(key)
                && backingMap.containsKey(key);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#get(java.lang.Object)
     */
    @Override
    public V get(Object key) {
        // A null key is rejected before the range test, so get(null) throws even though an
        // out-of-range key just returns null.
        if (key == null)
            throw new NullPointerException();
        if (!boundsChecker.inRange(key))
            return null;
        return backingMap.get(key);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public V put(K key, V value) {
        boundsChecker.checkKey(key);
        return backingMap.put(key, value);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#putAll(java.util.Map)
     */
    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Goes through this view's put, so every key passes the checkKey test before it is
        // written.
        for (Entry<? extends K,? extends V> e : m.entrySet())
            put(e.getKey(), e.getValue());
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#remove(java.lang.Object)
     */
    @Override
    public V remove(Object key) {
        return boundsChecker.inRange(key)
                ? backingMap.remove(key)
                        : null;
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#remove(java.lang.Object, java.lang.Object)
     */
    @Override
    public boolean remove(Object key, Object value) {
        return boundsChecker.inRange(key)
                ? backingMap.remove(key, value)
                        : false;
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#clear()
     */
    @Override
    public void clear() {
        // With both sides open the view covers the whole backing map, so it is cleared in a single
        // call.
        if (fromKey == null && toKey == null)
            backingMap.clear();
        else
            for (K k = fromKey == null
            ? firstBackingKey()
                    : fromInclusive
                    ? backingMap.ceilingKey(fromKey)
                            : backingMap.higherKey(fromKey); k != null; k = backingMap.higherKey(k))
            {
                // The loop starts at the first backing key inside the lower bound and steps with
                // higherKey, which works even after the previous key was removed; it stops at the
                // first key past toKey. Example: range (10, 20] over keys 10, 15, 20, 25 removes
                // 15 and 20, then stops at 25 because comparing 25 with 20 is positive.
                if (toKey != null) {
                    if (toInclusive) {
                        if (compareKeys(k, toKey, keyComparator) > 0)
                            break;
                    }
                    else if (compareKeys(k, toKey, keyComparator) >= 0)
                        break;
                }
                backingMap.remove(k);
            }
    }

}
