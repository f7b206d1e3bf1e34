package com.dorsavo.map.wrapper;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * Convenience class for implementing a Map.  This class provides implementations of methods that are normally
 * overridden for speed, but where the default implementation is correct, albeit perhaps slow.
 */
public abstract class AbstractConcurrentNavigableMap<K, V> implements ConcurrentNavigableMap<K, V> {

    /**
     * Two maps are equal when they hold the same key-value pairs, whatever their concrete classes
     * are, so a HashMap can equal this map.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object2) {
        if (object2 == this)
            return true;
        if (!(object2 instanceof Map))
            return false;
        try {
            /*
             * If the other Map is a SortedMap with comparator equal to our own, then
             * we can compare the two maps in iteration order.
             */
            Map map2 = (Map) object2;
            if (object2 instanceof SortedMap) {
                final Comparator comparator1 = comparator();
                final Comparator comparator2 = ((SortedMap) object2).comparator();
                // Only when both orders are defined by the same comparator (or both by natural
                // order) do matching entries line up position by position.
                if (comparator1 == null ? comparator2 == null : comparator1.equals(comparator2)) {
                    /* Same comparators, so compare the maps in order. */
                    Iterator<Entry<K, V>> i2 = map2.entrySet().iterator();
                    for (Entry<K, V> e : entrySet()) {
                        if (!i2.hasNext())
                            return false;
                        if (!e.equals(i2.next()))
                            return false;
                    }
                    // Any entry left over in the other map means the two sizes differ.
                    return !i2.hasNext();
                }
            }
            /*
             * Either it's not a SortedMap, or the comparators are different, so the
             * iteration orders may differ.  Check containment both ways.
             */
            return containsAllEntries(this, map2)
                    && containsAllEntries(map2, this);
        }
        catch (NullPointerException ex) {
            // A null key or value in the other map is treated as inequality
            return false;
        }
        catch (ClassCastException ex) {
            // An incompatible key in the other map is treated as inequality
            return false;
        }
    }

    /**
     * Both directions are needed: m1 entries all in m0 proves only that m1 is a subset of m0.
     */
    private static <K, V> boolean containsAllEntries(Map<K, V> m0, Map<K, V> m1) {
        Set<Entry<K, V>> s0 = m0.entrySet();
        for (Entry<K, V> e : m1.entrySet())
            if (!s0.contains(e))
                return false;
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean containsValue(Object value) {
        // Null values cannot be stored, so a null query is rejected instead of scanning for it.
        if (value == null)
            throw new NullPointerException();
        for (Entry e : entrySet()) {
            V value2 = (V) e.getValue();
            if (value == null ? value2 == null : value.equals(value2))
                return true;
        }
        return false;
    }

    /**
     * This is the Map contract: the sum of entry hash codes, independent of iteration order.
     * Overflow wraps silently, which is still consistent across equal maps.
     */
    @Override
    @SuppressWarnings("unchecked")
    public int hashCode() {
        int h = 0;
        for (Entry e : entrySet())
            h += e.hashCode();
        return h;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String toString() {
        StringBuffer result = null;
        for (Entry entry : entrySet()) {
            if (result == null)
                result = new StringBuffer().append('{');
            // The buffer holds just "{" before the first entry, so length 1 means no separator is
            // needed yet.
            if (result.length() > 1)
                result.append(',').append(' ');
            K key = (K) entry.getKey();
            V value = (V) entry.getValue();
            // A map that contains itself is printed as a marker so toString does not recurse
            // without end.
            result.append(key == AbstractConcurrentNavigableMap.this ? "(this map)" : key);
            result.append('=');
            result.append(value == AbstractConcurrentNavigableMap.this ? "(this map)" : value);
        }
        if (result == null)
            return "{}";
        else
            return result.append('}').toString();
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#subMap(java.lang.Object, boolean, java.lang.Object, boolean)
     */
    @Override
    public ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive,
            K toKey, boolean toInclusive)
    {
        // A null bound is treated as unbounded by the submap view, which is how headMap and
        // tailMap express an open end.
        return new ConcurrentNavigableMapWrapperSubMap<K, V>(this,
                fromKey, fromInclusive, toKey, toInclusive);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#headMap(java.lang.Object, boolean)
     */
    @Override
    public ConcurrentNavigableMap<K, V> headMap(K toKey, boolean inclusive)
    {
        return new ConcurrentNavigableMapWrapperSubMap<K, V>(this, null,
                true, toKey, inclusive);
    }

    /**
     * These defaults describe an unbounded map: no key limits on either side.
     */
    protected boolean getToInclusive() {
        return false;
    }

    protected K getToKey() {
        return null;
    }

    protected boolean getFromInclusive() {
        return false;
    }

    protected K getFromKey() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#tailMap(java.lang.Object, boolean)
     */
    @Override
    public ConcurrentNavigableMap<K, V> tailMap(K fromKey, boolean inclusive)
    {
        return new ConcurrentNavigableMapWrapperSubMap<K, V>(this, fromKey,
                inclusive, null, false);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#subMap(java.lang.Object, java.lang.Object)
     */
    @Override
    public ConcurrentNavigableMap<K, V> subMap(K fromKey, K toKey) {
        return subMap(fromKey, true, toKey, false);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#headMap(java.lang.Object)
     */
    @Override
    public ConcurrentNavigableMap<K, V> headMap(K toKey) {
        return headMap(toKey, false);
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#tailMap(java.lang.Object)
     */
    @Override
    public ConcurrentNavigableMap<K, V> tailMap(K fromKey) {
        return tailMap(fromKey, true);
    }

    @Override
    public int size() {
        // Counting into a long lets a count past Integer.MAX_VALUE be clamped instead of wrapping
        // negative. For example, 3,000,000,000 keys report 2,147,483,647.
        long result = 0;
        Iterator<K> i = keySet().iterator();
        while (i.hasNext()) {
            i.next();
            result += 1;
        }
        if (result > Integer.MAX_VALUE)
            result = Integer.MAX_VALUE;
        return (int) result;
    }

    @Override
    public boolean isEmpty() {
        // Only the first key is looked at, so this costs the same on a huge map as on a small one.
        Iterator<K> i = keySet().iterator();
        return !i.hasNext();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Entry<? extends K,? extends V> e : m.entrySet())
            put(e.getKey(), e.getValue());
    }

    @Override
    public boolean containsKey(Object key) {
        // Because null values are never stored, a non-null get result is enough to prove the key
        // is present.
        if (key == null)
            throw new NullPointerException();
        V value = get(key);
        return value != null;
    }

}
