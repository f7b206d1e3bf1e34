/*
 * Presents a DorsaVoMap's key/value pairs as a Set and builds each entry as a
 * SimpleImmutableEntry, so calling setValue on a returned entry throws instead of writing back.
 * Reads go through the map's forEach, keySet and get, or through a prefix lookup in the item space
 * inherited from DorsaVoObjectBase. Writes go to the map's put, removeEntry and clear, so changes
 * made through this set land in the backing map. Iteration comes from PrefixIterator, wrapped so
 * it yields entries. For equals, a SortedSet is walked in step with the map, and any other Set is
 * compared by size and membership.
 */
package com.dorsavo.map.db;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A class supporting the entrySet() methods of a map. Not all implementations
 * are efficient.
 *
 * @param <K> The key type of the corresponding DorsaVoMap
 * @param <V> The value type of the corresponding DorsaVoMap
 */
class EntrySet<K, V> extends DorsaVoObjectBase implements Set {
    /**
     * Backing map; every query and mutation here is delegated to it.
     */
    final DorsaVoMap<K, V> map;

    @SuppressWarnings("unchecked")
    EntrySet(DorsaVoMap<K, V> map) {
        // The base is built from the map, which gives findEntry its getPrefix and itemSpace.
        super(map, null);
        this.map = map;
    }

    @Override
    public int hashCode() {
        // Each pair adds keyHash XOR valueHash, with null hashing to 0, as Set and Map.Entry
        // require; the int sum wraps on overflow. For example, (hash 3, hash 5) gives 6 and (hash
        // 1, null) gives 1, for a total of 7.
        class MyBiConsumer<K, V> implements BiConsumer<K, V> {
            int changed = 0;

            @Override
            public void accept(K key, V value) {
                changed += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
            }
        }
        final var myBiConsumer = new MyBiConsumer();
        map.forEach(myBiConsumer);
        return myBiConsumer.changed;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Set))
            return false;
        // For a sorted set, the other set's iterator only counts: it advances once per map pair,
        // and the walk ends early if it runs out or if the pair is missing. The trailing
        // !it.hasNext() rejects a set that has more elements than the map.
        if (o instanceof SortedSet) {
            @SuppressWarnings("unchecked")
            final var s = (SortedSet<V>) o;
            final var it = s.iterator();
            return this.map.forEach(new InterruptableBiConsumer<Object, Object>() {
                @Override
                public boolean accept(Object k, Object v) {
                    try {
                        if (!it.hasNext())
                            return false;
                        it.next();
                        return s.contains(new AbstractMap.SimpleImmutableEntry<Object, Object>(k, v));
                    } catch (Throwable t) {
                        return false;
                    }
                }
            }) && !it.hasNext();
        } else {
            final Set s = (Set) o;
            // Equal sizes plus every element being contained proves equality, because each map key
            // gives exactly one entry.
            if (s.size() != size())
                return false;
            for (Object e : s) {
                if (!contains(e))
                    return false;
            }

            return true;
        }
    }

    @Override
    public int size() {
        return map.keySet().size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        // Only a Map.Entry can match. Its key is looked up directly and its value is then compared
        // with null-aware equality. With map {a=1}, the entry (a,1) matches, (a,2) fails on the
        // value, and (b,1) fails because findEntry returns null.
        if (!(o instanceof Map.Entry))
            return false;
        @SuppressWarnings("unchecked")
        final var k = ((Map.Entry) o).getKey();
        final var v = ((Map.Entry) o).getValue();
        final var oe = findEntry(k);

        if (oe == null)
            return false;
        @SuppressWarnings("unchecked")
        final var v2 = oe.getValue();
        return v2 == null ? v == null : v2.equals(v);
    }

    @SuppressWarnings("unchecked")
    public Map.Entry<K, V> findEntry(Object o) {
        try (var prefix = getPrefix()) {
            prefix.length();
            prefix.append((K) o);
            // baseLen marks where the key ends, so a longer prefix after the lookup means a value
            // is stored.
            final var baseLen = prefix.length();
            if (!itemSpace.first(prefix, baseLen))
                return null;
            final var v = prefix.length() == baseLen ? null : (V) prefix.componentAt(baseLen);
            final var e = new AbstractMap.SimpleImmutableEntry<K, V>((K) o, v);
            return e;
        } catch (IOException e1) {
            // IOException from the item space is rethrown unchecked, because Set methods cannot
            // declare it.
            throw new RuntimeException(e1);
        }
    }

    /**
     * Adapts PrefixIterator to return its current key and value fields as an immutable entry.
     */
    class PrefixIteratorWrapper extends PrefixIterator<K, V, Map.Entry<K, V>> {
        public PrefixIteratorWrapper(DorsaVoMap<K, V> map, boolean reverse, boolean remove, boolean lazy,
                boolean keysOnly) {
            super(map, reverse, remove, lazy, keysOnly);
        }

        @SuppressWarnings("unchecked")
        public Map.Entry<K, V> nextEntry() {
            if (!hasNext())
                throw new NoSuchElementException();
            // Clearing found consumes the pending item, so the next hasNext moves on to the
            // following one.
            found = false;
            return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
        }

        @Override
        public void remove() {
            dropLookahead();
            // The check uses reference comparison with the last removed key, so a second remove on
            // the same item throws IllegalStateException.
            if (lastKey == key)
                throw new IllegalStateException();
            lastKey = key;
            // The pair is removed by key and value through the map, after the lookahead has been
            // dropped.
            EntrySet.this.map.removeEntry(key, value);
            found = false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void forEachRemaining(Consumer consumer) {
            // Each step hands over the pending item and then consumes it through nextEntry.
            while (hasNext()) {
                consumer.accept(new AbstractMap.SimpleImmutableEntry<K, V>(key, value));
                nextEntry();
            }
        }

        public Map.Entry<K, V> next() {
            return nextEntry();
        }
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // Arguments are reverse, remove, lazy and keysOnly, all false: a forward walk that loads
        // values.
        return new PrefixIteratorWrapper(map, false, false, false, false);
    }

    /**
     * See {@link java.util.Collection#toArray}
     */
    public Object[] toArray() {
        // Copies every pair into a list first, so the array is a snapshot that later map changes
        // do not affect.
        final ArrayList<Map.Entry<K, V>> list = new ArrayList<>();
        map.forEach(new BiConsumer<K, V>() {
            @Override
            public void accept(K k, V v) {
                list.add(new AbstractMap.SimpleImmutableEntry<K, V>(k, v));
            }
        });
        return list.toArray();
    }

    @SuppressWarnings("unchecked")
    public Object[] toArray(Object[] a) {
        final ArrayList<Map.Entry<K, V>> list = new ArrayList<>();
        map.forEach(new BiConsumer<K, V>() {
            @Override
            public void accept(K k, V v) {
                list.add(new AbstractMap.SimpleImmutableEntry<K, V>(k, v));
            }
        });
        // Follows List.toArray(a): the given array is filled if it is large enough, otherwise a
        // new one of the same type is made.
        return list.toArray(a);
    }

    public boolean putEntry(Map.Entry<K, V> e) {
        @SuppressWarnings("unchecked")
        final var k = e.getKey();
        final var v = e.getValue();
        final var old = map.put(k, v);
        // Reports true only when put returned null, meaning the key was absent or held a null
        // value.
        return old == null;
    }

    @SuppressWarnings("unchecked")
    public boolean containsAll(Collection c) {
        if (c == null)
            throw new NullPointerException();

        for (Map.Entry e : ((Collection<Map.Entry>) c)) {
            @SuppressWarnings("unchecked")
            final var key = e.getKey();
            final V value = (V) e.getValue();
            final var v2 = map.get(key);
            // A null from get cannot tell an absent key from a null value, so contains, which
            // looks the key up directly, decides that case.
            if (v2 == null ? !contains(e) : !v2.equals(value))
                return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public boolean removeAll(Collection c) {
        boolean changed = false;
        if (c == null)
            throw new NullPointerException();

        for (Map.Entry e : ((Collection<Map.Entry>) c)) {
            @SuppressWarnings("unchecked")
            final var key = (K) e.getKey();
            final var value = (V) e.getValue();
            // The results are ORed so that the result is true if any one entry was removed.
            changed |= map.removeEntry(key, value);
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    public boolean addAll(Collection c) {
        boolean changed = false;
        if (c == null)
            throw new NullPointerException();

        for (Map.Entry e : ((Collection<Map.Entry<K, V>>) c)) {
            final var key = (K) e.getKey();
            final V value = (V) e.getValue();
            final var old = map.put(key, value);
            // A change is counted when the key held null or a different value. With {a=1}, adding
            // [(a,1),(b,2)] counts nothing for a and a change for b, so the result is true.
            changed |= old == null || !old.equals(value);
        }
        return changed;
    }

    public boolean retainAll(Collection c) {
        if (c == null)
            throw new NullPointerException();

        class MyBiConsumer<K2, V2> implements BiConsumer<K2, V2> {
            boolean changed = false;

            @SuppressWarnings("unchecked")
            @Override
            public void accept(K2 key, V2 value) {
                // Each pair is wrapped as an entry so that c's contains can compare it as a
                // Map.Entry; pairs not in c are removed by key and value.
                Map.Entry e = new AbstractMap.SimpleImmutableEntry<K2, V2>(key, value);
                if (!c.contains(e)) {
                    changed |= map.removeEntry((K) key, (V) value);
                }
            }
        }
        final var myBiConsumer = new MyBiConsumer<K, V>();
        map.forEach(myBiConsumer);
        return myBiConsumer.changed;
    }

    public void clear() {
        map.clear();
    }

    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
        // A non-entry argument fails this cast with ClassCastException, not a false result.
        final var key = ((Map.Entry) o).getKey();
        final var value = ((Map.Entry) o).getValue();
        return map.removeEntry((K) key, (V) value);
    }

    @Override
    public String toString() {
        // Writes "[k=v, ...]" in iteration order; a null key or value appears as "null" because
        // StringBuffer prints a null String that way.
        final var s = new StringBuffer().append('[');
        boolean first = true;
        for (final var it = iterator(); it.hasNext();) {
            final var e = it.next();
            if (!first)
                s.append(", ");
            first = false;
            final var k = e.getKey();
            final var v = e.getValue();
            s.append(k == null ? null : k.toString());
            s.append("=");
            s.append(v == null ? null : v.toString());
        }
        return s.append(']').toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(Object o) {
        // A non-entry fails the cast; the result follows putEntry.
        return putEntry((Map.Entry) o);
    }
}
