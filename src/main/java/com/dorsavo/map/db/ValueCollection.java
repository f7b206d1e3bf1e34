/*
 * Exposes a DorsaVoMap's values as a Collection with one element per stored pair, so a value held
 * under two keys appears twice. Reads walk the map through forEach, forEachKey or a PrefixIterator
 * and throw away the keys. Removals go through removeEntry with a key and value, so they change
 * the backing map, while add and addAll are unsupported. Nothing is cached: size counts every pair
 * on each call.
 */
package com.dorsavo.map.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * An implementation of the values() view of an DorsaVoMap.
 *
 * @param <K> The key type of the corresponding DorsaVoMap
 * @param <V> The value type of the corresponding DorsaVoMap
 */
class ValueCollection<K, V> extends DorsaVoObjectBase implements Collection<V> {
    final DorsaVoMap<K, V> map;

    @SuppressWarnings("unchecked")
    ValueCollection(DorsaVoObjectBase map) {
        super(map, null);
        // The argument must be an DorsaVoMap, or this cast throws ClassCastException.
        this.map = (DorsaVoMap<K, V>) map;
    }

    @Override
    public Iterator<V> iterator() {
        // Anonymous PrefixIterator that returns only the current value; the key is kept for
        // remove.
        return new PrefixIterator<K, V, V>(map, false, false, false, false) {
            // Together with lastKey, this records the last removed pair so that a repeated remove
            // can be detected.
            V lastValue = null;

            @Override
            public V next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                // Consumes the pending item so the next hasNext moves on.
                found = false;
                return value;
            }

            @Override
            public void remove() {
                dropLookahead();
                // Repeating remove on the same key and value throws IllegalStateException.
                if (lastKey != key || lastValue != value) {
                    ValueCollection.this.map.removeEntry(key, value);
                    lastKey = key;
                    lastValue = value;
                    found = false;
                } else {
                    throw new IllegalStateException();
                }
            }

            @Override
            public void forEachRemaining(Consumer<? super V> consumer) {
                // Hands over each pending value and then consumes it through next.
                while (hasNext()) {
                    consumer.accept(value);
                    next();
                }
            }
        };
    }

    @Override
    public int size() {
        class MyConsumer<V> implements Consumer<V> {
            /**
             * Counts in a long and caps at Integer.MAX_VALUE, as Collection.size requires for
             * larger collections.
             */
            long count = 0;

            @Override
            public void accept(V value) {
                count++;
            }
        }
        final var myConsumer = new MyConsumer<V>();
        forEach(myConsumer);
        return myConsumer.count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) myConsumer.count;
    }

    @Override
    public void forEach(Consumer<? super V> action) {
        // Walks the map's pairs and passes on only the value of each.
        map.forEach(new BiConsumer<K, V>() {
            @Override
            public void accept(K k, V v) {
                action.accept(v);
            }
        });
    }

    @Override
    public boolean isEmpty() {
        try (var prefix = getPrefix()) {
            // The collection is empty exactly when the item space has no item past this object's
            // prefix.
            return !itemSpace.next(prefix, prefix.length());
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
    }

    @Override
    public Object[] toArray() {
        final var list = new ArrayList<Object>();
        forEach(new Consumer<V>() {
            @Override
            public void accept(V value) {
                list.add(value);
            }
        });
        return list.toArray();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V2> V2[] toArray(V2[] a) {
        final var list = new ArrayList<V2>();
        forEach(new Consumer<V>() {
            @Override
            public void accept(V value) {
                list.add((V2) value);
            }
        });
        return list.toArray(a);
    }

    @Override
    public boolean add(V e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object target) {
        // removeEntry is attempted for each key with the target value until one attempt reports a
        // change, so at most one entry is removed and the result is true if it was.
        class MyConsumer<K2> implements Consumer<K2> {
            boolean changed = false;

            @SuppressWarnings("unchecked")
            @Override
            public void accept(K2 key) {
                // Once changed is true, the remaining keys are still visited but removeEntry is
                // not called again.
                if (!changed)
                    changed = map.removeEntry((K) key, (V) target);
            }
        }
        final var myConsumer = new MyConsumer<K>();
        map.forEachKey(myConsumer);
        return myConsumer.changed;
    }

    @Override
    public boolean contains(Object target) {
        class MyInterruptibleBiConsumer<K, V> implements InterruptableBiConsumer<K, V> {
            @Override
            public boolean accept(K key, V value) {
                // Returning true continues the walk while values differ; a match returns false and
                // stops forEach, whose false result is negated here. A null target matches a null
                // value, so {a=null} contains null.
                return target == null ? value != null : !target.equals(value);
            }
        }
        final var myInterruptibleBiConsumer = new MyInterruptibleBiConsumer<K, V>();
        return !map.forEach(myInterruptibleBiConsumer);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        // Each element costs a full scan of the map through contains.
        for (final var o : c)
            if (!contains(o))
                return false;
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends V> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> other) {
        if (other == null)
            throw new NullPointerException();

        class MyBiConsumer<K2, V2> implements BiConsumer<K2, V2> {
            boolean changed = false;

            @SuppressWarnings("unchecked")
            @Override
            public void accept(K2 key, V2 value) {
                // The && runs removeEntry only for values in other, and every pair holding such a
                // value is removed. With {a=1, b=1, c=2}, removing [1] drops both a and b.
                changed |= other.contains(value) && map.removeEntry((K) key, (V) value);
            }
        }
        final var myBiConsumer = new MyBiConsumer<K, V>();
        map.forEach(myBiConsumer);
        return myBiConsumer.changed;
    }

    @Override
    public boolean retainAll(Collection<?> other) {
        if (other == null)
            throw new NullPointerException();

        class MyBiConsumer<K2, V2> implements BiConsumer<K2, V2> {
            boolean changed = false;

            @SuppressWarnings("unchecked")
            @Override
            public void accept(K2 key, V2 value) {
                // The reverse of removeAll: each pair whose value other lacks is removed, and
                // every matching duplicate is kept.
                changed |= !other.contains(value) && map.removeEntry((K) key, (V) value);
            }
        }
        final var myBiConsumer = new MyBiConsumer<K, V>();
        map.forEach(myBiConsumer);
        return myBiConsumer.changed;
    }

    public void clear() {
        // Clears the whole map, keys included, because values cannot exist without their keys.
        map.clear();
    }

    @Override
    public String toString() {

        // Writes the values in map order as "[v1, v2]", printing a null value as "null".
        final var buffer = new StringBuffer().append('[');
        map.forEach(new BiConsumer<K, V>() {
            boolean first = true;

            @Override
            public void accept(K k, V v) {
                if (!first)
                    buffer.append(", ");
                first = false;
                buffer.append(v == null ? null : v.toString());
            }
        });
        return buffer.append(']').toString();
    }
}
