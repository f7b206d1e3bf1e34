/*
 * Presents the items of an ItemSpace stored under this object's prefix as a
 * ConcurrentNavigableMap. Each top-level key is the first component after the prefix, and its
 * value is the component that follows it. Reads and writes follow one pattern: take a Cu from
 * getPrefix() in try-with-resources, append the key, and record the length at that point. They
 * then ask itemSpace to navigate (next, previous, first) or to update within that length, read the
 * component found at the recorded offset, and rethrow any IOException wrapped in a
 * RuntimeException. The keySet, values, entrySet, descendingMap and descendingKeySet views are
 * built on first use and cached in fields, while the typed set and map factories return a new
 * DorsaVoSet or a child DorsaVoMap nested under a key on every call. Two flags shape behaviour:
 * nullValuesAllowed gates null values in writes and lookups, and tupleKeys changes how get()
 * decodes a value.
 */
package com.dorsavo.map.db;

import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.BinaryLongObjectInputStream;
import com.dorsavo.BinaryLongObjectOutputStream;
import com.dorsavo.CharacterLongObjectReader;
import com.dorsavo.CharacterLongObjectWriter;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.FormattedItemParser;
import com.dorsavo.Index;
import com.dorsavo.ItemSpace;
import com.dorsavo.map.wrapper.ConcurrentNavigableMapWrapperSubMap;
import com.dorsavo.map.wrapper.DescendingConcurrentNavigableMapWrapper;
import com.dorsavo.map.wrapper.DescendingNavigableSetWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A ConcurrentNavigableMap view of an ItemSpace.
 */
public class DorsaVoMap<K, V> extends DorsaVoObjectBase implements ConcurrentNavigableMap<K, V> {
    /**
     * Checked by put, replace, putIfAbsent and containsValue; when false, a null value makes them
     * throw NullPointerException. Every map factory below copies this flag into the child map it
     * creates.
     */
    private boolean nullValuesAllowed = true;
    /**
     * Read only by get(Object): when true, the value is decoded with compositeAt instead of
     * componentAt. Only the getTupleMap factories set it.
     */
    private boolean tupleKeys = false;

    /**
     * Builds a map directly over an ItemSpace, with both flags at their field defaults.
     */
    public DorsaVoMap(ItemSpace itemSpace) {
        super(itemSpace);
    }

    /* View nested under the given key of another object */
    DorsaVoMap(DorsaVoObjectBase itemMap, Object key) {
        // Used by getMap and every typed map factory, which pass either a single key or an
        // Object[] of several components as the nesting key.
        super(itemMap, key);
    }

    /**
     * Returns this so the call can be chained, as each map factory does, sometimes followed by
     * setTupleKeys.
     */
    public DorsaVoMap<K, V> setNullValuesAllowed(boolean allowed) {
        nullValuesAllowed = allowed;
        return this;
    }

    public boolean getNullValuesAllowed() {
        return nullValuesAllowed;
    }

    /**
     * When set, get() reads the value as a composite (tuple).
     */
    public DorsaVoMap<K, V> setTupleKeys(boolean allowed) {
        tupleKeys = allowed;
        return this;
    }

    public boolean isTupleKeys() {
        return tupleKeys;
    }

    @Override
    public int hashCode() {
        // Hashes the entry set, so the result agrees with equals below, which also compares entry
        // sets.
        return entrySet().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Any Map can compare equal, not only another DorsaVoMap, as long as its entry set matches
        // this one. The unchecked cast is harmless because only entrySet() is used on it.
        if (!(o instanceof Map)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<K, V> map = (Map<K, V>) o;
        return map.entrySet().equals(this.entrySet());
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        // The prefix is acquired before the null check, so try-with-resources still closes that Cu
        // when the NullPointerException is thrown.
        try (Cu keyCursor = getPrefix()) {
            if (key == null) {
                throw new NullPointerException();
            }
            // prefixLength marks the end of the key, and itemSpace.next searches only among items
            // that extend beyond it. The value is then read at that offset. Example: prefix P plus
            // key k gives length L, so a stored item P k v yields v read at L.
            int prefixLength = keyCursor.append(key).length();
            // Nothing stored under prefix plus key means the key is absent, and null is returned.
            if (!itemSpace.next(keyCursor, prefixLength)) {
                return null;
            }
            // With tupleKeys set, everything from prefixLength onward is read as one composite
            // instead of only the next single component.
            if (tupleKeys) {
                return (V) keyCursor.compositeAt(prefixLength);
            } else {
                return (V) keyCursor.componentAt(prefixLength);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cast to Object makes Java select get(Object) rather than this varargs overload. That
     * avoids recursion and lets the whole array be appended as the key.
     */
    public Object get(Object... keyAndAttributes) {
        return get((Object) keyAndAttributes);
    }

    /**
     * Cached key-set view, created on the first keySet() call and reused after that.
     */
    private NavigableSet<K> keySetView;

    @Override
    public NavigableSet<K> keySet() {
        // getSet passes a key in the second argument; null is used here for this map's own
        // top-level keys.
        return (keySetView != null) ? keySetView : (keySetView = new DorsaVoSet<K>(this, null));
    }

    /**
     * componentType is passed straight to DorsaVoSet. The fixed-type variants below pass the same
     * codes that the typed getters compare with typeAt, for example 7 in both keyLongSet and
     * getLong, and 2 in both keyStringSet and getString.
     */
    public DorsaVoSet<Object> keyComponentTypeSet(int componentType) {
        return new DorsaVoSet<Object>(this, null, componentType);
    }

    public DorsaVoSet<EntityClass> keyEntityClassSet() {
        return new DorsaVoSet<EntityClass>(this, null, 0);
    }

    public DorsaVoSet<Attribute> keyAttributeSet() {
        return new DorsaVoSet<Attribute>(this, null, 1);
    }

    public DorsaVoSet<String> keyStringSet() {
        return new DorsaVoSet<String>(this, null, 2);
    }

    public DorsaVoSet<Long> keyLongSet() {
        return new DorsaVoSet<Long>(this, null, 7);
    }

    public DorsaVoSet<Float> keyFloatSet() {
        return new DorsaVoSet<Float>(this, null, 4);
    }

    public DorsaVoSet<Double> keyDoubleSet() {
        return new DorsaVoSet<Double>(this, null, 6);
    }

    public DorsaVoSet<Boolean> keyBooleanSet() {
        return new DorsaVoSet<Boolean>(this, null, 3);
    }

    public DorsaVoSet<Date> keyDateSet() {
        return new DorsaVoSet<Date>(this, null, 8);
    }

    public DorsaVoSet<Index> keyIndexSet() {
        return new DorsaVoSet<Index>(this, null, 11);
    }

    /**
     * The anonymous subclass replaces iteration and navigation so that every key is decoded with
     * compositeAt as a whole tuple, not as a single component.
     */
    public DorsaVoSet<Object[]> keyTupleSet() {
        return new DorsaVoSet<Object[]>(this, null) {
            @Override
            public Iterator<Object[]> iterator() {
                // The three booleans belong to ForwardIterator. This set passes true only in the
                // first position, keySuffixSet only in the second and keyPrimitiveSet only in the
                // third.
                return new ForwardIterator<Object[]>(true, false, false); // key= tuple
            }

            public Object[] firstTuple() throws NoSuchElementException {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // appendAfterAttributes is applied to the bare prefix before first(), and the
                    // result is read as a composite at prefixLength. An empty space raises
                    // NoSuchElementException, as NavigableSet.first requires.
                    prefix.appendAfterAttributes();
                    if (!itemSpace.first(prefix, prefixLength)) {
                        throw new NoSuchElementException();
                    }
                    return prefix.compositeAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public Object[] lastTuple() throws NoSuchElementException {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // previous() is bounded by prefixLength, so the search cannot leave this map's
                    // prefix while walking back from the end.
                    prefix.appendInfinity(); // start after the last key
                    if (!itemSpace.previous(prefix, prefixLength)) {
                        throw new NoSuchElementException();
                    }
                    // An item whose first component has type code 0 or 1 is rejected;
                    // keyEntityClassSet and keyAttributeSet use those same codes. Such an item is
                    // never returned as the last tuple, even if it sorts after every tuple.
                    if (prefix.length() > prefixLength && prefix.typeAt(prefixLength) <= 1) {
                        throw new NoSuchElementException(); // navigated outside of the tuples
                    }
                    return prefix.compositeAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public Object[] higherTuple(Object[] key) {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // Starting next() from just past key's own items returns the strictly greater
                    // tuple, and null when there is none.
                    prefix.append(key).appendAfterAttributes(); // immediate successor to key
                    if (!itemSpace.next(prefix, prefixLength)) {
                        return null;
                    }
                    return prefix.compositeAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public Object[] lowerTuple(Object[] key) {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // Without appendAfterAttributes, previous() starts at key itself, so the
                    // result is strictly before key.
                    prefix.append(key);
                    if (!itemSpace.previous(prefix, prefixLength)) {
                        return null;
                    }
                    return prefix.compositeAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public Object[] floorTuple(Object[] key) {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // Starting previous() just past key lets an item equal to key be found, which
                    // makes the result inclusive.
                    prefix.append(key).appendAfterAttributes(); // immediate successor to key
                    if (!itemSpace.previous(prefix, prefixLength)) {
                        return null;
                    }
                    return prefix.compositeAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public Object[] ceilingTuple(Object[] key) {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // first() from key itself includes an exact match, giving ceiling semantics.
                    prefix.append(key);
                    if (!itemSpace.first(prefix, prefixLength)) {
                        return null;
                    }
                    return prefix.compositeAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // The NavigableSet overrides below only forward to the tuple methods, so they share
            // the null-on-miss contract, while first() and last() keep the NoSuchElementException
            // behaviour.
            @Override
            public Object[] ceiling(Object[] obj) {
                Object[] rtn = ceilingTuple(obj);
                return rtn;
            }

            @Override
            public Object[] floor(Object[] obj) {
                Object[] rtn = floorTuple(obj);
                return rtn;
            }

            @Override
            public Object[] lower(Object[] obj) {
                Object[] rtn = lowerTuple(obj);
                return rtn;
            }

            @Override
            public Object[] higher(Object[] obj) {
                Object[] rtn = higherTuple(obj);
                return rtn;
            }

            @Override
            public Object[] last() {
                return lastTuple();
            }

            @Override
            public Object[] first() {
                return firstTuple();
            }

        };
    }

    /**
     * Same navigation shape as keyTupleSet, but each key is read with primitiveAt, giving one
     * primitive component per key.
     */
    public DorsaVoSet<Object> keyPrimitiveSet() {
        return new DorsaVoSet<Object>(this, null) {
            @Override
            public Iterator<Object> iterator() {
                return new ForwardIterator<Object>(false, false, true); // key=primitive
            }

            @Override
            public Object higher(Object key) {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // Starting past key's own items, next() returns the strictly greater key.
                    prefix.append(key).appendAfterAttributes(); // immediate successor to key
                    if (!itemSpace.next(prefix, prefixLength)) {
                        return null;
                    }
                    // If navigation leaves the cursor no longer than the prefix, nothing lies at
                    // prefixLength to decode, so null is returned instead of calling primitiveAt.
                    if (prefixLength == prefix.length()) {
                        return null;
                    } else {
                        return prefix.primitiveAt(prefixLength);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Object lower(Object key) {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // previous() from the bare key gives the strictly lower neighbour.
                    prefix.append(key);
                    if (!itemSpace.previous(prefix, prefixLength)) {
                        return null;
                    }
                    // Same length guard as in higher: a cursor that ends at the prefix holds no
                    // key to read.
                    if (prefixLength == prefix.length()) {
                        return null;
                    } else {
                        return prefix.primitiveAt(prefixLength);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Object floor(Object key) {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // The successor of key is the start point, so an exact match is included in
                    // floor.
                    prefix.append(key).appendAfterAttributes();
                    if (!itemSpace.previous(prefix, prefixLength)) {
                        return null;
                    }
                    if (prefix.length() == prefixLength) {
                        return null;
                    } else {
                        return prefix.primitiveAt(prefixLength);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Object ceiling(Object key) {
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // first() from key includes key itself, giving ceiling semantics.
                    prefix.append(key);
                    if (!itemSpace.first(prefix, prefixLength)) {
                        return null;
                    }
                    // If the search lands on an item that ends at the prefix, there is no key
                    // component, so null is returned.
                    if (prefix.length() == prefixLength) {
                        return null;
                    } else {
                        return prefix.primitiveAt(prefixLength);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Like keyTupleSet, but each key is read with suffixAt. first() and last() are not overridden
     * here, so they come from DorsaVoSet unchanged.
     */
    public DorsaVoSet<Object[]> keySuffixSet() {
        return new DorsaVoSet<Object[]>(this, null) {
            @Override
            public Iterator<Object[]> iterator() {
                return new ForwardIterator<Object[]>(false, true, false); // key=suffix
            }

            // Starting past key's items makes the result strictly greater; null when none exists.
            public Object[] higherSuffix(Object[] key) { // next
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    prefix.append(key).appendAfterAttributes(); // immediate successor to key
                    if (!itemSpace.next(prefix, prefixLength)) {
                        return null;
                    }
                    return prefix.suffixAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public Object[] lowerSuffix(Object[] key) { // previous
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // previous() from key itself excludes key, giving the strictly lower suffix.
                    prefix.append(key);
                    if (!itemSpace.previous(prefix, prefixLength)) {
                        return null;
                    }
                    return prefix.suffixAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public Object[] floorSuffix(Object[] key) { // floor
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // Starting from the successor lets previous() land on key itself, so floor is
                    // inclusive.
                    prefix.append(key).appendAfterAttributes(); // immediate successor to key
                    if (!itemSpace.previous(prefix, prefixLength)) {
                        return null;
                    }
                    return prefix.suffixAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            public Object[] ceilingSuffix(Object[] key) { // ceiling
                try (Cu prefix = getPrefix()) {
                    int prefixLength = prefix.length();
                    // first() from key includes an exact match.
                    prefix.append(key);
                    if (!itemSpace.first(prefix, prefixLength)) {
                        return null;
                    }
                    return prefix.suffixAt(prefixLength);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // These overrides route the NavigableSet navigation methods to the suffix versions
            // above.
            @Override
            public Object[] ceiling(Object[] obj) {
                Object[] rtn = ceilingSuffix(obj);
                return rtn;
            }

            @Override
            public Object[] floor(Object[] obj) {
                Object[] rtn = floorSuffix(obj);
                return rtn;
            }

            @Override
            public Object[] lower(Object[] obj) {
                Object[] rtn = lowerSuffix(obj);
                return rtn;
            }

            @Override
            public Object[] higher(Object[] obj) {
                Object[] rtn = higherSuffix(obj);
                return rtn;
            }
        };
    }

    /**
     * Returns a new DorsaVoSet scoped to key on each call; nothing is cached, unlike keySet().
     */
    public DorsaVoSet<V> getSet(K key) {
        return new DorsaVoSet<V>(this, key);
    }

    /**
     * The varargs form scopes the set under several components at once, passed as one array.
     */
    public DorsaVoSet<V> getSet(Object... keyAndAttributes) {
        return new DorsaVoSet<V>(this, keyAndAttributes);
    }

    /**
     * Code 2 matches what getString checks with typeAt, so this set holds the same kind of items.
     */
    public DorsaVoSet<String> getStringSet(K key) {
        return new DorsaVoSet<String>(this, key, 2);
    }

    public DorsaVoSet<String> getStringSet(Object... keyAndAttributes) {
        return new DorsaVoSet<String>(this, keyAndAttributes, 2);
    }

    /**
     * Code 7 is the one that getLong and getLongWithDefault compare against.
     */
    public DorsaVoSet<Long> getLongSet(K key) {
        return new DorsaVoSet<Long>(this, key, 7);
    }

    public DorsaVoSet<Long> getLongSet(Object... keyAndAttributes) {
        return new DorsaVoSet<Long>(this, keyAndAttributes, 7);
    }

    /**
     * Code 8 is shared with getDate and getTimeWithDefault, so dates and times live in the same
     * sets.
     */
    public DorsaVoSet<Date> getDateSet(K key) {
        return new DorsaVoSet<Date>(this, key, 8);
    }

    public DorsaVoSet<Date> getDateSet(Object... keyAndAttributes) {
        return new DorsaVoSet<Date>(this, keyAndAttributes, 8);
    }

    /**
     * Code 1 matches getAttribute's check.
     */
    public DorsaVoSet<Attribute> getAttributeSet(K key) {
        return new DorsaVoSet<Attribute>(this, key, 1);
    }

    public DorsaVoSet<Attribute> getAttributeSet(Object... keyAndAttributes) {
        return new DorsaVoSet<Attribute>(this, keyAndAttributes, 1);
    }

    /**
     * Code 0 matches getEntityClass's check.
     */
    public DorsaVoSet<EntityClass> getEntityClassSet(K key) {
        return new DorsaVoSet<EntityClass>(this, key, 0);
    }

    public DorsaVoSet<EntityClass> getEntityClassSet(Object... keyAndAttributes) {
        return new DorsaVoSet<EntityClass>(this, keyAndAttributes, 0);
    }

    /**
     * The cast to K makes Java pick getTupleMap(K) over the varargs form, so the whole array is
     * passed as one key, and the tuple-decoding key set of that child map is returned.
     */
    @SuppressWarnings("unchecked")
    public DorsaVoSet<Object[]> getTupleSet(Object... keyAndAttributes) {
        return getTupleMap((K) keyAndAttributes).keyTupleSet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {
        // The value check comes first, so a null key combined with a forbidden null value also
        // ends in NullPointerException.
        if (value == null && !nullValuesAllowed) {
            throw new NullPointerException();
        }
        if (key == null) {
            throw new NullPointerException();
        }
        // The current value is read first because it is both the return value and the basis for
        // skipping an unchanged write.
        Object oldVal = get(key);
        if (value != null && oldVal != null) {
            // For an equal non-null value nothing is written, and the given value, which equals
            // the old one, is returned.
            if (value.equals(oldVal)) {
                return value;
            }
        }
        // The length after the key is passed to update as the truncation point, with the value
        // appended beyond it. putTime and put with extra components use the same pattern.
        try (Cu cursor = getPrefix().append(key)) {
            int truncate = cursor.length();
            cursor.append(value);
            itemSpace.update(cursor, truncate, true);
            return (V) oldVal;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike put(K, V), no old value is read or returned, and the extra components go between the
     * key and the value.
     */
    public void put(K key, V value, Object... keyAndAttributes) {
        if (key == null || (!nullValuesAllowed && value == null)) {
            throw new NullPointerException();
        }
        try (Cu cursor = getPrefix().append(key).append(keyAndAttributes)) {
            int truncateLength = cursor.length();
            cursor.append(value); // append last item and truncate back to value
            itemSpace.update(cursor, truncateLength, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The whole appended sequence is written, and update receives the full cursor length as its
     * truncation point, whereas put passes the length before the value.
     */
    public void add(Object... keyAndAttributes) {
        try (Cu keyCursor = getPrefix().append(keyAndAttributes)) {
            itemSpace.update(keyCursor, keyCursor.length(), true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses itemSpace.insert instead of update, and passes no truncation point.
     */
    public void insert(Object... keyAndAttributes) {
        try (Cu keyCursor = getPrefix().append(keyAndAttributes)) {
            itemSpace.insert(keyCursor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each string is parsed as a formatted item with tokens and inserted under this map's prefix.
     * A SyntaxException stops the loop, and strings earlier in the array stay inserted.
     */
    public void insertTokenized(String... keys) throws IOException, SyntaxException {
        try (Cu c = Cu.alloc()) {
            for (String key : keys) {
                FormattedItemParser pii = new FormattedItemParser(key);
                // One Cu is reused across the loop; clear() keeps the previous parse from
                // prefixing the next one.
                c.clear();
                pii.matchItemFormattedWithTokens(c);
                // The filled Cu is passed as a single Object to insert, which appends it after
                // this map's prefix.
                insert(c);
            }
        }
    }

    /**
     * Deletes the single item formed by prefix plus components. clear(Object...) instead calls
     * deleteSubspace for everything beneath them.
     */
    public void delete(Object... keyAndAttributes) {
        try (Cu cursor = getPrefix().append(keyAndAttributes)) {
            itemSpace.delete(cursor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors insertTokenized: each string is parsed into the reused Cu and then deleted under
     * this map's prefix.
     */
    public void deleteTokenized(String... keys) throws IOException, SyntaxException {
        try (Cu c = Cu.alloc()) {
            for (String key : keys) {
                FormattedItemParser p = new FormattedItemParser(key);
                c.clear();
                p.matchItemFormattedWithTokens(c);
                delete(c);
            }
        }
    }

    public long putTime(K key, long time) {
        if (key == null) {
            throw new NullPointerException();
        }
        // The previous time is read with default 0, so a missing key, or a value whose type code
        // is not 8, returns 0.
        long oldTime = getTimeWithDefault(0, key);
        try (Cu cursor = getPrefix().append(key)) {
            int length = cursor.length();
            cursor.appendTime(time);
            // The length after the key is the truncation point, so the stored time takes the place
            // of whatever value followed the key.
            itemSpace.update(cursor, length, true);
            return oldTime;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object o) {
        // Reading first is what lets the removed value be returned; an absent key returns null and
        // still triggers the delete.
        Object old = get(o);
        deleteKeySubspace(o);
        return (V) old;
    }

    /** Deletes everything stored under the given key. */
    private boolean deleteKeySubspace(Object key) {
        try (Cu cursor = getPrefix().append(key)) {
            // deleteSubspace drops every item under prefix plus key, not only the first value that
            // get() reports.
            itemSpace.deleteSubspace(cursor, true);
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Package-private. It deletes only the exact key-plus-value item and returns false when that
     * item is missing. Other values stored under the same key stay, unlike remove(Object).
     */
    boolean removeEntry(K key, V value) {
        try (Cu prefix = getPrefix().append(key).append(value)) {
            if (!itemSpace.exists(prefix)) {
                return false;
            } else {
                itemSpace.delete(prefix);
                return true;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The key and value types of the child map are the caller's. Only nullValuesAllowed is
     * copied; tupleKeys stays false here.
     */
    public <SUB_K, SUB_V> DorsaVoMap<SUB_K, SUB_V> getMap(K fromKey) {
        return new DorsaVoMap<SUB_K, SUB_V>(this, fromKey).setNullValuesAllowed(nullValuesAllowed);
    }

    /**
     * The varargs form nests the child under several components at once; like getMap(K), it copies
     * only nullValuesAllowed.
     */
    public <SUB_K, SUB_V> DorsaVoMap<SUB_K, SUB_V> getMap(Object... fromKeys) {
        return new DorsaVoMap<SUB_K, SUB_V>(this, fromKeys).setNullValuesAllowed(nullValuesAllowed);
    }

    /**
     * The typed map factories differ only in the declared key type of the child; every one of them
     * copies nullValuesAllowed.
     */
    public <SUB_V> DorsaVoMap<Long, SUB_V> getLongMap(K fromKey) {
        return new DorsaVoMap<Long, SUB_V>(this, fromKey).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<Long, SUB_V> getLongMap(Object... fromKeys) {
        return new DorsaVoMap<Long, SUB_V>(this, fromKeys).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<Date, SUB_V> getDateMap(K fromKey) {
        return new DorsaVoMap<Date, SUB_V>(this, fromKey).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<Date, SUB_V> getDateMap(Object... fromKeys) {
        return new DorsaVoMap<Date, SUB_V>(this, fromKeys).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<String, SUB_V> getStringMap(K fromKey) {
        return new DorsaVoMap<String, SUB_V>(this, fromKey).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<String, SUB_V> getStringMap(Object... fromKeys) {
        return new DorsaVoMap<String, SUB_V>(this, fromKeys).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<Attribute, SUB_V> getAttributeMap(K fromKey) {
        return new DorsaVoMap<Attribute, SUB_V>(this, fromKey).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<Attribute, SUB_V> getAttributeMap(Object... fromKeys) {
        return new DorsaVoMap<Attribute, SUB_V>(this, fromKeys).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<EntityClass, SUB_V> getEntityClassMap(K fromKey) {
        return new DorsaVoMap<EntityClass, SUB_V>(this, fromKey).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<EntityClass, SUB_V> getEntityClassMap(Object... fromKeys) {
        return new DorsaVoMap<EntityClass, SUB_V>(this, fromKeys).setNullValuesAllowed(nullValuesAllowed);
    }

    /**
     * Only this pair of factories also sets tupleKeys, so get() on the result decodes its values
     * as composites.
     */
    public <SUB_V> DorsaVoMap<Object[], SUB_V> getTupleMap(K fromKey) {
        return new DorsaVoMap<Object[], SUB_V>(this, fromKey).setNullValuesAllowed(nullValuesAllowed).setTupleKeys(true);
    }

    public <SUB_V> DorsaVoMap<Object[], SUB_V> getTupleMap(Object... fromKeys) {
        return new DorsaVoMap<Object[], SUB_V>(this, fromKeys).setNullValuesAllowed(nullValuesAllowed).setTupleKeys(true);
    }

    public <SUB_V> DorsaVoMap<Object[], SUB_V> getSuffixMap(K fromKey) {
        return new DorsaVoMap<Object[], SUB_V>(this, fromKey).setNullValuesAllowed(nullValuesAllowed);
    }

    public <SUB_V> DorsaVoMap<Object[], SUB_V> getSuffixMap(Object... fromKeys) {
        return new DorsaVoMap<Object[], SUB_V>(this, fromKeys).setNullValuesAllowed(nullValuesAllowed);
    }

    /**
     * The long is wrapped in an Index and used as the nesting key, the same wrapping that
     * putIndexed uses.
     */
    public <SUB_V> DorsaVoMap<V, SUB_V> getMapIndexed(long index) {
        return new DorsaVoMap<V, SUB_V>(this, new Index(index)).setNullValuesAllowed(nullValuesAllowed);
    }

    @SuppressWarnings("unchecked")
    public V putIndexed(long index, V value) {
        // The Index is cast to K, so the call goes through put(K, V), including its old-value
        // lookup and equality shortcut.
        return put((K) new Index(index), value);
    }

    public Long getLongWithDefault(Long defaultValue, K key) {
        // The default is returned both when nothing follows the key and when the component there
        // does not have type code 7, so an entry of another type gives no error.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 7) {
                return defaultValue;
            }
            return new Long(cursor.longAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Long getLongWithDefault(Long defaultValue, Object... key) {
        // Varargs twin of the method above: the components are appended together and the same
        // code-7 check applies.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 7) {
                return defaultValue;
            }
            return new Long(cursor.longAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Long getLong(K key) {
        // Same lookup as getLongWithDefault, with null standing in for the default.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 7) {
                return null;
            }
            return new Long(cursor.longAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Long getLong(Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 7) {
                return null;
            }
            return new Long(cursor.longAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The overloads differ only in the default's type; a primitive long argument selects this one,
     * which returns an unboxed long.
     */
    public long getLongWithDefault(long defaultValue, K key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 7) {
                return defaultValue;
            }
            return cursor.longAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getLongWithDefault(long defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 7) {
                return defaultValue;
            }
            return cursor.longAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean getBooleanWithDefault(boolean defaultValue, K key) {
        // Code 3 is required; any other type found after the key yields the default.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 3) {
                return defaultValue;
            }
            return cursor.booleanAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean getBooleanWithDefault(boolean defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 3) {
                return defaultValue;
            }
            return cursor.booleanAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getBooleanWithDefault(Boolean defaultValue, K key) {
        // The boxed overload allows a null default, which the primitive boolean version cannot
        // take.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 3) {
                return defaultValue;
            }
            return new Boolean(cursor.booleanAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getBooleanWithDefault(Boolean defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 3) {
                return defaultValue;
            }
            return new Boolean(cursor.booleanAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getBoolean(K key) {
        // Returns null both for a missing key and for a value whose type code is not 3.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 3) {
                return null;
            }
            return new Boolean(cursor.booleanAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getBoolean(Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 3) {
                return null;
            }
            return new Boolean(cursor.booleanAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getTimeWithDefault(long defaultValue, K key) {
        // Code 8 is required; getDateWithDefault checks the same code and wraps the same timeAt
        // value in a Date, so the time and date accessors read the same items.
        try (Cu cursor = getPrefix().append(key)) {
            final int truncate = cursor.length();
            if (!itemSpace.next(cursor, truncate)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(truncate) != 8) {
                return defaultValue;
            }
            return cursor.timeAt(truncate);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getTimeWithDefault(long defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int truncate = cursor.length();
            if (!itemSpace.next(cursor, truncate)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(truncate) != 8) {
                return defaultValue;
            }
            return cursor.timeAt(truncate);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getStringWithDefault(String defaultValue, K key) {
        // Code 2 is required; a value of any other type is treated as missing and the default is
        // returned.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 2) {
                return defaultValue;
            }
            return cursor.stringAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getStringWithDefault(String defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 2) {
                return defaultValue;
            }
            return cursor.stringAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString(K key) {
        // Null covers both an absent key and a value whose type code is not 2.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 2) {
                return null;
            }
            return cursor.stringAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString(Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 2) {
                return null;
            }
            return cursor.stringAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Date getDateWithDefault(Date defaultValue, K key) {
        // A new Date is built from timeAt on each successful call; code 8 is required, as in
        // getTimeWithDefault.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 8) {
                return defaultValue;
            }
            return new Date(cursor.timeAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Date getDateWithDefault(Date defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 8) {
                return defaultValue;
            }
            return new Date(cursor.timeAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Date getDate(K key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 8) {
                return null;
            }
            return new Date(cursor.timeAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Date getDate(Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 8) {
                return null;
            }
            return new Date(cursor.timeAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public double getDoubleWithDefault(double defaultValue, K key) {
        // Code 6 is required; keyDoubleSet passes the same code.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 6) {
                return defaultValue;
            }
            return cursor.doubleAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public double getDoubleWithDefault(double defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 6) {
                return defaultValue;
            }
            return cursor.doubleAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Double getDouble(K key) {
        // Boxed via Double.valueOf so that null can signal an absent key or a type mismatch.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 6) {
                return null;
            }
            return Double.valueOf(cursor.doubleAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Double getDouble(Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 6) {
                return null;
            }
            return Double.valueOf(cursor.doubleAt(length));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public float getFloatWithDefault(float defaultValue, K key) {
        // Code 4 is required, the same code that keyFloatSet uses; there is no null-returning
        // float getter.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 4) {
                return defaultValue;
            }
            return cursor.floatAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public float getFloatWithDefault(float defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 4) {
                return defaultValue;
            }
            return cursor.floatAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Attribute getAttributeWithDefault(Attribute defaultValue, K key) {
        // Code 1 is required, matching getAttributeSet and keyAttributeSet.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 1) {
                return defaultValue;
            }
            return cursor.attributeAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Attribute getAttributeWithDefault(Attribute defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 1) {
                return defaultValue;
            }
            return cursor.attributeAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Attribute getAttribute(K key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 1) {
                return null;
            }
            return cursor.attributeAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Attribute getAttribute(Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 1) {
                return null;
            }
            return cursor.attributeAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public EntityClass getEntityClassWithDefault(EntityClass defaultValue, K key) {
        // Code 0 is required, matching getEntityClassSet and keyEntityClassSet.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 0) {
                return defaultValue;
            }
            return cursor.entityClassAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public EntityClass getEntityClassWithDefault(EntityClass defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 0) {
                return defaultValue;
            }
            return cursor.entityClassAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public EntityClass getEntityClass(K key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 0) {
                return null;
            }
            return cursor.entityClassAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public EntityClass getEntityClass(Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 0) {
                return null;
            }
            return cursor.entityClassAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Index getIndexWithDefault(Index defaultValue, K key) {
        // Code 11 is required, the code keyIndexSet uses, and the stored Index is returned as
        // read.
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 11) {
                return defaultValue;
            }
            return cursor.indexAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Index getIndexWithDefault(Index defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 11) {
                return defaultValue;
            }
            return cursor.indexAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Index getIndex(K key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 11) {
                return null;
            }
            return cursor.indexAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Index getIndex(Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return null;
            }
            ;
            if (cursor.typeAt(length) != 11) {
                return null;
            }
            return cursor.indexAt(length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getIndexWithDefault(long defaultValue, K key) {
        // Same code-11 check, but the Index is unwrapped to its long with getIndex().
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 11) {
                return defaultValue;
            }
            return cursor.indexAt(length).getIndex();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getIndexWithDefault(long defaultValue, Object... key) {
        try (Cu cursor = getPrefix().append(key)) {
            final int length = cursor.length();
            if (!itemSpace.next(cursor, length)) {
                return defaultValue;
            }
            ;
            if (cursor.typeAt(length) != 11) {
                return defaultValue;
            }
            return cursor.indexAt(length).getIndex();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int size() {
        // Delegates to EntrySet; sizeLong counts with forEach instead and returns a long.
        return entrySet().size();
    }

    /**
     * The number of top-level entries.
     */
    public long sizeLong() {
        // A local class holds the counter, because a lambda could not increment a captured local
        // variable.
        class MyBiConsumer<K, V> implements BiConsumer<K, V> {
            long count = 0;

            @Override
            public void accept(K k, V v) {
                count++;
            }
        }
        ;
        MyBiConsumer<K, V> consumer = new MyBiConsumer<K, V>();
        forEach(consumer);
        // forEach jumps past each key's remaining items, so the count is one per top-level key,
        // not one per stored item.
        return consumer.count;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness and membership are both answered by the key-set view.
        return keySet().isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return keySet().contains(key);
    }

    public boolean containsKey(Object... keyAndAttributes) {
        // Builds the nested map under the given components and reports whether it has any entry.
        return !getMap(keyAndAttributes).isEmpty();
    }

    @Override
    public boolean containsValue(Object value) {
        // Null is only accepted as a search value when null values are allowed; the search itself
        // runs over values().
        if (value == null && !nullValuesAllowed) {
            throw new NullPointerException();
        }
        return values().contains(value);
    }

    /** This is a synonym for containsValue() */
    public boolean contains(Object value) {
        return containsValue(value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Each entry goes through put, so the null checks and the equal-value shortcut apply per
        // entry. A failure part-way leaves earlier entries written.
        if (map == null) {
            throw new NullPointerException();
        }
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        // Removal is delegated to the key-set view.
        keySet().clear();
    }

    public void clear(Object fromKey) {
        // Removes everything under fromKey, the same operation deleteKeySubspace performs.
        try (Cu cursor = getPrefix().append(fromKey)) {
            itemSpace.deleteSubspace(cursor, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void clear(long fromKey) {
        try (Cu cursor = getPrefix().append(fromKey)) {
            itemSpace.deleteSubspace(cursor, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void clear(Long fromKey) {
        // longValue() throws NullPointerException for a null argument before any Cu is taken.
        try (Cu cursor = getPrefix().append(fromKey.longValue())) {
            itemSpace.deleteSubspace(cursor, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void clear(Object... fromKeyAndAttributes) {
        // Deletes everything beneath the whole component sequence, unlike delete(Object...), which
        // removes one exact item.
        try (Cu cursor = getPrefix().append(fromKeyAndAttributes)) {
            itemSpace.deleteSubspace(cursor, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        if (key == null || (!nullValuesAllowed && oldValue == null | newValue == null)) {
            throw new NullPointerException();
        }
        // A null oldValue is treated as absent: the call fails when the key is present, and
        // otherwise writes newValue.
        if (oldValue == null) {
            if (containsKey(key)) {
                return false;
            }
        } else {
            // Otherwise the stored value must equal oldValue; a missing key reads as null and
            // fails the check.
            Object val = get(key);
            if (val == null || !val.equals(oldValue)) {
                return false;
            }
        }
        // put reads the value again and skips the write when newValue already equals it.
        put(key, newValue);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V replace(K key, V value) {
        if (key == null || (!nullValuesAllowed && value == null)) {
            throw new NullPointerException();
        }
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            prefix.append(key);
            final int headLength = prefix.length();
            // first() from the key finds its first item. If there is none, the key is absent,
            // nothing is written and null is returned, as ConcurrentMap.replace requires.
            if (!itemSpace.first(prefix, headLength)) {
                return null;
            }
            ;
            Object value1;
            if (headLength == prefix.length()) {
                value1 = null; // key present with nothing after it
            } else {
                value1 = prefix.componentAt(headLength);
            }
            // setLength rewinds to the bare prefix, because the lookup moved the cursor; the key
            // and the new value are then appended again. headLength is the truncation point, as in
            // put.
            prefix.setLength(length).append(key).append(value);
            itemSpace.update(prefix, headLength, true);
            return (V) value1;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cached values view, built once on the first values() call.
     */
    private Collection<V> valuesView;

    @Override
    public Collection<V> values() {
        return (valuesView != null) ? valuesView : (valuesView = new ValueCollection<K, V>(this));
    }

    /**
     * Only the first component after each key is passed as the value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void forEach(BiConsumer<? super K, ? super V> consumer) {
        try (Cu prefix = getPrefix()) {
            K entryKey = null;
            V entryValue = null;
            int length = prefix.length();
            // next() bounded by length finds the first item past the cursor's current position,
            // which is the bare prefix on the first pass.
            while (itemSpace.next(prefix, length)) {
                entryKey = (K) prefix.componentAt(length);
                // skipComponent gives the offset after the key. If that is the cursor's whole
                // length, the item holds only the key, and null is passed as the value.
                int next = prefix.skipComponent(length);
                entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
                // Example: items P a 1, P a 2 and P b 3 produce (a, 1), then the jump past a skips
                // P a 2, then (b, 3).
                consumer.accept(entryKey, entryValue);
                prefix.appendInfinity(); // move past the rest of this key
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** If consumer return false, the iterator stops and returns false */
    @SuppressWarnings("unchecked")
    public boolean forEach(InterruptableBiConsumer<? super K, ? super V> consumer) {
        try (Cu prefix = getPrefix()) {
            K entryKey = null;
            V entryValue = null;
            int length = prefix.length();
            while (itemSpace.next(prefix, length)) {
                entryKey = (K) prefix.componentAt(length);
                int next = prefix.skipComponent(length);
                entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
                // A false return ends the walk at once; true is returned only after every key has
                // been visited.
                if (!consumer.accept(entryKey, entryValue)) {
                    return false;
                }
                ;
                prefix.appendInfinity(); // move past the rest of this key
            }
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Visits each top-level key.
     */
    @SuppressWarnings("unchecked")
    public void forEachKey(Consumer<? super K> consumer) {
        try (Cu prefix = getPrefix()) {
            K entryKey = null;
            int length = prefix.length();
            // Only the key component is decoded; whatever follows it is skipped by the jump below.
            while (itemSpace.next(prefix, length)) {
                entryKey = (K) prefix.componentAt(length);
                consumer.accept(entryKey);
                prefix.appendInfinity(); // move past the rest of this key
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public K higherKey(K key) {
        // Key navigation is delegated to the key-set view, while the *Entry methods below search
        // the item space directly.
        return keySet().higher(key);
    }

    /** The next value stored under key after the given value, or null. */
    @SuppressWarnings("unchecked")
    public V higherValue(K key, V value) {
        try (Cu prefix = getPrefix()) {
            int length = prefix.length();
            prefix.append(key);
            int headLength = prefix.length();
            // If appending the key added no length, there is nothing under it to search, so null
            // is returned.
            if (headLength == length) {
                return null;
            }
            ;
            // Search starts after every item that begins with key and value, and headLength keeps
            // next() inside key. Example: with values 1, 2 and 3 under k, higherValue(k, 2)
            // returns 3.
            prefix.append(value).appendInfinity();
            if (itemSpace.next(prefix, headLength)) {
                return (V) prefix.componentAt(headLength);
            } else {
                return null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cached entry-set view; hashCode, equals and size all go through it.
     */
    private Set<Map.Entry<K, V>> entrySetView;

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return (entrySetView != null) ? entrySetView : (entrySetView = new EntrySet<K, V>(this));
    }

    public OutputStream getOutputStream(K key) {
        // Streams, readers and writers are built per call around itemSpace and the position of
        // prefix plus key.
        try (Cu cursor = getPrefix().append(key)) {
            return new BinaryLongObjectOutputStream(itemSpace, cursor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public InputStream getInputStream(K key) {
        try (Cu cursor = getPrefix().append(key)) {
            return new BinaryLongObjectInputStream(itemSpace, cursor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Writer getWriter(K key) {
        try (Cu cursor = getPrefix().append(key)) {
            return new CharacterLongObjectWriter(itemSpace, cursor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Reader getReader(K key) {
        try (Cu cursor = getPrefix().append(key)) {
            return new CharacterLongObjectReader(itemSpace, cursor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Entries are gathered with forEach, so only the first value of each key appears in the
        // {k=v, ...} text.
        final StringBuffer b = new StringBuffer().append('{');
        BiConsumer<? super K, ? super V> consumer = new BiConsumer<K, V>() {
            // Suppresses the ", " separator before the first entry.
            boolean first = true;

            public void accept(K k, V v) {
                if (!first) {
                    b.append(", ");
                }
                first = false;
                b.append(k == null ? null : k.toString()).append("=").append(v == null ? null : v.toString());
            }
        };
        forEach(consumer);
        b.append('}');
        return b.toString();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        if (key == null || (!nullValuesAllowed && value == null)) {
            throw new NullPointerException();
        }
        // Returns the existing value when the key is present. Otherwise it returns put's result,
        // which is the value read before writing and so is null here.
        return containsKey(key) ? get(key) : put(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        final Object v = get(key);
        // The value must match with nulls equal. For a null match, containsKey must also confirm
        // the key, so an absent key is not reported as removed. The delete runs last and removes
        // every item under the key.
        return (equalNullable(v, value) && (v != null || containsKey(key)) && deleteKeySubspace(key));
    }

    private static boolean equalNullable(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Entry<K, V> lowerEntry(K key) {
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            prefix.append(key);
            final int headLength = prefix.length();
            // previous() from the key itself is bounded only by the prefix, so it returns the
            // entry of the nearest lower key.
            if (!itemSpace.previous(prefix, length)) {
                return null;
            }
            ;
            // Key and value are decoded as in firstEntry: the value is null when the item ends
            // right after the key.
            K entryKey = (K) prefix.componentAt(length);
            int next = prefix.skipComponent(length);
            V entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
            return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, entryValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public K lowerKey(K key) {
        return keySet().lower(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Entry<K, V> floorEntry(K key) {
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            // appendInfinity after the key places every item of key before the start point, so
            // previous() can return key itself, making floor inclusive.
            prefix.append(key).appendInfinity();
            if (!itemSpace.previous(prefix, length)) {
                return null;
            }
            ;
            K entryKey = (K) prefix.componentAt(length);
            int next = prefix.skipComponent(length);
            V entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
            return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, entryValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public K floorKey(K key) {
        return keySet().floor(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Entry<K, V> ceilingEntry(K key) {
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            prefix.append(key);
            // first() from the key includes key itself, giving ceilingEntry its inclusive bound.
            if (!itemSpace.first(prefix, length)) {
                return null;
            }
            ;
            K entryKey = (K) prefix.componentAt(length);
            int next = prefix.skipComponent(length);
            V entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
            return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, entryValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public K ceilingKey(K key) {
        return keySet().ceiling(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Entry<K, V> higherEntry(K key) {
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            prefix.append(key);
            int headLength = prefix.length();
            // appendInfinity skips all of key's items, so next() returns the first strictly
            // greater key.
            prefix.appendInfinity();
            if (!itemSpace.next(prefix, length)) {
                return null;
            }
            ;
            K entryKey = (K) prefix.componentAt(length);
            int next = prefix.skipComponent(length);
            // An item that ends right after its key yields an entry with a null value.
            if (prefix.length() == next) {
                return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, null);
            } else {
                V entryValue = (V) prefix.componentAt(next);
                return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, entryValue);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Entry<K, V> firstEntry() {
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            // next() from the bare prefix returns the lowest key and its first value, or null for
            // an empty map.
            if (!itemSpace.next(prefix, length)) {
                return null;
            }
            ;
            K entryKey = (K) prefix.componentAt(length);
            int next = prefix.skipComponent(length);
            V entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
            return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, entryValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Entry<K, V> lastEntry() {
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            // appendInfinity on the bare prefix starts the backward search after every key.
            prefix.appendInfinity();
            if (!itemSpace.previous(prefix, length)) {
                return null;
            }
            ;
            K entryKey = (K) prefix.componentAt(length);
            int next = prefix.skipComponent(length);
            V entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
            return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, entryValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Entry<K, V> pollFirstEntry() {
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            if (!itemSpace.next(prefix, length)) {
                return null;
            }
            ;
            K entryKey = (K) prefix.componentAt(length);
            int next = prefix.skipComponent(length);
            V entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
            // setLength(next) trims the cursor to prefix plus key, so deleteSubspace removes every
            // value of that key, not only the one returned.
            prefix.setLength(next);
            itemSpace.deleteSubspace(prefix, true);
            return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, entryValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Entry<K, V> pollLastEntry() {
        try (Cu prefix = getPrefix()) {
            final int length = prefix.length();
            prefix.appendInfinity();
            if (!itemSpace.previous(prefix, length)) {
                return null;
            }
            ;
            K entryKey = (K) prefix.componentAt(length);
            int next = prefix.skipComponent(length);
            V entryValue = (next == prefix.length()) ? null : (V) prefix.componentAt(next);
            // Same trimming as pollFirstEntry: the whole last key is deleted, and the returned
            // entry holds its first value.
            prefix.setLength(next);
            itemSpace.deleteSubspace(prefix, true);
            return new AbstractMap.SimpleImmutableEntry<K, V>(entryKey, entryValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Comparator<K> comparatorOverride;

    @Override
    public Comparator<? super K> comparator() {
        // When no override is present, a new Cu.MultiClassComparator is returned on each call.
        return (comparatorOverride != null) ? comparatorOverride : new Cu.MultiClassComparator<>();
    }

    @Override
    public K firstKey() {
        // firstKey and lastKey come from the key-set view, including its behaviour on an empty
        // map.
        return keySet().first();
    }

    @Override
    public K lastKey() {
        return keySet().last();
    }

    @Override
    public ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive,
            K toKey, boolean toInclusive) {
        // The wrapper delegates to this map within the given bounds, so changes made through it
        // reach the same item space.
        return new ConcurrentNavigableMapWrapperSubMap<K, V>(this, fromKey, fromInclusive, toKey, toInclusive);
    }

    @Override
    public ConcurrentNavigableMap<K, V> headMap(K toKey, boolean inclusive) {
        // headMap passes null as the lower bound and tailMap passes null as the upper bound,
        // leaving that side of the wrapper open.
        return new ConcurrentNavigableMapWrapperSubMap<K, V>(this, null, false, toKey, inclusive);
    }

    @Override
    public ConcurrentNavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
        return new ConcurrentNavigableMapWrapperSubMap<K, V>(this, fromKey, inclusive, null, false);
    }

    @Override
    public ConcurrentNavigableMap<K, V> subMap(K fromKey, K toKey) {
        // The two-argument forms use the standard NavigableMap defaults: the lower bound is
        // inclusive and the upper bound exclusive.
        return subMap(fromKey, true, toKey, false);
    }

    @Override
    public ConcurrentNavigableMap<K, V> headMap(K toKey) {
        return headMap(toKey, false);
    }

    @Override
    public ConcurrentNavigableMap<K, V> tailMap(K fromKey) {
        return tailMap(fromKey, true);
    }

    private ConcurrentNavigableMap<K, V> descendingMapView;

    @Override
    public ConcurrentNavigableMap<K, V> descendingMap() {
        // Created once and cached; the wrapper reverses this map's order.
        return (descendingMapView != null) ? descendingMapView : (descendingMapView = new DescendingConcurrentNavigableMapWrapper<K, V>(this));
    }

    @Override
    public NavigableSet<K> navigableKeySet() {
        // Returns the same cached object as keySet().
        return keySet();
    }

    private NavigableSet<K> descendingKeySetView;

    @Override
    public NavigableSet<K> descendingKeySet() {
        // Wraps the cached keySet() rather than this map, and is cached in turn.
        return descendingKeySetView != null ? descendingKeySetView : (descendingKeySetView = new DescendingNavigableSetWrapper<K>(keySet()));
    }

}
