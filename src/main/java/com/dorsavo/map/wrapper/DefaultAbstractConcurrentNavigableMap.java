/*
 * Adds lazily created views to the abstract map: the descending map, the ascending and descending
 * key sets, the entry set and the values are each built around this map on first request and
 * cached in a transient field. Each getter reads its field once into a local, so the null test and
 * the returned value agree; concurrent first calls may each build a view, and the last assignment
 * stays in the field. Because the fields are transient, the cached views are not serialized and
 * are built again on demand.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

public abstract class DefaultAbstractConcurrentNavigableMap<K, V> extends
        AbstractConcurrentNavigableMap<K, V> implements Serializable
{

    /**
     * Each cached view stays null until its getter first runs.
     */
    protected transient ConcurrentNavigableMap<K, V> descendingMap;
    protected transient NavigableSet<K> keySet;
    protected transient NavigableSet<K> descendingKeySet;
    protected transient Set<Map.Entry<K, V>> entrySet;
    protected transient Collection<V> values;

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#descendingMap()
     */
    @Override
    public ConcurrentNavigableMap<K, V> descendingMap() {
        ConcurrentNavigableMap<K, V> result = descendingMap;
        return result != null? result:
            (descendingMap =
                    new DescendingConcurrentNavigableMapWrapper<K, V>(this));
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#keySet()
     */
    @Override
    public NavigableSet<K> keySet() {
        NavigableSet<K> result = keySet;
        return result != null? result:
            (keySet = new KeySetFromConcurrentNavigableMap<K, V>(this));
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#navigableKeySet()
     */
    @Override
    public NavigableSet<K> navigableKeySet() {
        // Shares the keySet cache with keySet(), so both methods hand out the same object.
        NavigableSet<K> result = keySet;
        return result != null? result:
            (keySet = new KeySetFromConcurrentNavigableMap<K, V>(this));
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#descendingKeySet()
     */
    @Override
    public NavigableSet<K> descendingKeySet() {
        NavigableSet<K> result = descendingKeySet;
        return result != null? result:
            (descendingKeySet =
                    new DescendingKeySetFromConcurrentNavigableMap<K, V>(this));
    }

    /*
     * (non-Javadoc)
     * @see java.util.concurrent.ConcurrentNavigableMap#entrySet()
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> result = entrySet;
        return result != null? result:
            (entrySet = new EntrySetFromConcurrentNavigableMap<K, V>(this));
    }

    @Override
    public Collection<V> values() {
        Collection<V> result = values;
        return result != null? result: (values = new ValuesFromMap(this));
    }

}
