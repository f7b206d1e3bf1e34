/*
 * Presents the values of a map as a live collection that reads through the map on each call.
 * Iteration, size, emptiness, clearing and membership all go to the map or to its entry set, so
 * changes made on either side show in the other. Arrays are built from a fresh list of values, and
 * adding is refused because a value cannot be stored without a key.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

public class ValuesFromMap<K, V> extends AbstractCollection<V> implements Serializable {

	private final Map<K, V> backingMap;
	
	public ValuesFromMap(Map<K, V>backingMap)
	{
		this.backingMap = backingMap;
	}
	
	public Iterator<V> iterator() {
		return new Iterator<V>()
		{
			// The entry iterator is created once for each values iterator, so remove() removes the
			// entry, key and value together, that next() last returned.
			final Iterator<Map.Entry<K, V>> entryIterator = 
				backingMap.entrySet().iterator();
			
			public boolean hasNext() {
				return entryIterator.hasNext();
			}

			public V next() {
				return entryIterator.next().getValue();
			}

			public void remove() {
				entryIterator.remove();
			}};	}

	@Override
	public int size() {
		return backingMap.size();
	}

	@Override
	public boolean isEmpty() {
		return backingMap.isEmpty();
	}

	// clear() is optional
	@Override
	public void clear() {
		backingMap.clear();
	}

	@Override
	public boolean contains(Object o) {
		// containsValue scans the map, so this check may take time linear in the map size.
		return backingMap.containsValue(o);
	}

	private ArrayList<V> copyValues() {
		ArrayList<V> ret = new ArrayList<V>();
		for (Map.Entry<K, V> me : backingMap.entrySet())
			ret.add(me.getValue());
		return ret;
	}
	
	@Override
	public Object[] toArray() {
		return copyValues().toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] a) {
		return copyValues().toArray(a);
	}
	
	/**
	 * A bare value has no key to file it under.
	 */
	public boolean add(V arg0) {
		throw new UnsupportedOperationException();
	}

	public boolean addAll(Collection<? extends V> arg0) {
		throw new UnsupportedOperationException();
	}

	// element-wise comparison for sorted sets with equal comparators,
	// otherwise mutual containment
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		try {
			if ((!(this instanceof SortedSet)) || !(o instanceof SortedSet)) {
				if (!(o instanceof Collection))
					return false;
				return containsAll((Collection<?>) o)
						&& ((Collection<?>) o).containsAll(this);
			} else {
				SortedSet other = (SortedSet) o;
				SortedSet me = (SortedSet) this;
				Comparator c1 = other.comparator(), c2 = me.comparator();
				if (c2 == null ? c1 == null : c2.equals(c1)) {
					Iterator i1 = other.iterator(), i2 = me.iterator();
					while (i2.hasNext()) {
						Object o1 = i2.next();
						if (!i1.hasNext())
							return false;
						Object o2 = i1.next();
						if (!(o1 == null ? o2 == null : o1.equals(o2)))
							return false;
					}
					// Once this side is exhausted, the other side must be exhausted too. Otherwise
					// the longer set compares unequal.
					return !i1.hasNext();
				} else {
					return containsAll((Collection<?>) o)
							&& ((Collection<?>) o).containsAll(this);
				}
			}
		} catch (ClassCastException e) {
			// If containsAll throws on an element type or a null that the other collection
			// rejects, the collections count as unequal instead of failing.
			return false;
		} catch (NullPointerException ex) {
			return false;
		}
	}
}
