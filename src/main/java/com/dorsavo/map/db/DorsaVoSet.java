/*
 * Presents the keys stored under one prefix of an ItemSpace as a NavigableSet, where each element
 * is the first component appended after the prefix. Updates and queries build a Cu from
 * getPrefix() plus an element and pass it to ItemSpace lookups or updates. Whole-set operations
 * such as size, hashCode, equals, toArray, toString and retainAll go through forEach, which walks
 * the prefix one element at a time and passes over deeper components stored under an element. When
 * componentType is not -1, first, last and the navigation methods start or end their search at
 * that type's range. Storage IOExceptions are rethrown wrapped in RuntimeException.
 */
package com.dorsavo.map.db;

import com.dorsavo.Cu;
import com.dorsavo.ItemSpace;
import com.dorsavo.map.wrapper.DescendingNavigableSetWrapper;
import com.dorsavo.map.wrapper.NavigableSetWrapperSubSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Set whose elements are components appended after a fixed prefix in an {@link ItemSpace}.
 * 
 * @param <T> the element type
 */
public class DorsaVoSet<T> extends DorsaVoObjectBase implements NavigableSet<T> {

	/**
	 * Read only by contains: while false, contains(null) throws NullPointerException instead of
	 * looking the key up.
	 */
	boolean nullValuesAllowed;

	/**
	 * Created on the first descendingSet call and then reused, so repeated calls return the same
	 * wrapper.
	 */
	DescendingNavigableSetWrapper<T> descendingSetView;

	public DorsaVoSet(ItemSpace itemSpace) {
		super(itemSpace);
	}

	/**
	 * Not optimized implementation iterates through all items of {@code c} and {@link DorsaVoSet#add(Object)
	 * adds} them to this object one by one.
	 * @param c
	 */
	public DorsaVoSet<T> copyFrom(Set<T> c) {
		for (T t: c)
			add(t);
		// Returns this so the copy can be chained after a constructor.
		return this;
	}

	public DorsaVoSet(DorsaVoObjectBase parent, Object prefix) {
		super(parent, prefix);
	}

	/**
	 * No prefix is passed to the parent; componentType is later compared with -1, which the
	 * methods treat as no type restriction.
	 */
	public DorsaVoSet(DorsaVoObjectBase parent, int componentType) {
		super(parent, null);
		this.componentType = componentType;
	}
	
	public DorsaVoSet(DorsaVoObjectBase parent, Object prefix, int componentType) {
		super(parent, prefix);
		this.componentType = componentType;
	}

	public DorsaVoSet<T> setNullValuesAllowed(boolean nullKeysAllowed) {
		this.nullValuesAllowed = nullKeysAllowed;
		return this;
	}

	public boolean isNullValuesAllowed() {
		return nullValuesAllowed;
	}
	
	@Override
	public int hashCode() {
		// Sums element hashes with null counted as 0, as the Set contract requires, so equal sets
		// of any implementation hash alike; overflow simply wraps.
		class MyConsumer implements Consumer<Object> {
			int sum = 0;
			@Override
			public void accept(Object t) {
				sum += t == null ? 0: t.hashCode();
			}
		}
		MyConsumer c = new MyConsumer();
		forEach(c);
		return c.sum;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (! (o instanceof Set<?>))
			return false;
		
		// With the other set also sorted under the same (null) comparator, both sequences are
		// walked in step: each element must equal the other's next one, and the other iterator
		// must be exhausted afterwards, which checks the sizes without counting.
		if (o instanceof SortedSet<?> && equalValues(((SortedSet<?>) o).comparator(), comparator())) {
			Iterator<?> otherIterator = ((SortedSet<?>) o).iterator();
			return forEach(new InterruptableConsumer<Object>() {
				@Override
				public boolean accept(Object value) {
					try {
						// Any exception from the other iterator or from equals is treated as a
						// mismatch instead of propagating.
						return otherIterator.hasNext() && equalValues(value, otherIterator.next());
					} 
					catch (Throwable t) {
						return false;
					}
				}
			}) && ! otherIterator.hasNext();
		}
		else {
			// Unsorted case: sizes are compared first, and then equal sizes plus every element
			// here being contained in the other set give equality.
			Set<?> set = (Set<?>) o;
			if (set.size() != size())
				return false;
			return forEach(new InterruptableConsumer<Object>() {
				@Override
				public boolean accept(Object t) {
					try {
						return set.contains(t);
					}
					catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
			});
		}
	}

	private static boolean equalValues(Object o1, Object o2) {
		return (o1 == null)? o2 == null: o1.equals(o2);
	}
	
	/**
	 * Always null: no custom {@link Comparator} is used.
	 */
	@Override
	public Comparator<? super T> comparator() {
		return null;
	}
	
	/**
	 * {@link ItemSpace#update(Cu, int, boolean)
	 * Add} the stored item in the set, unless it exists.
	 */
	@Override
	public boolean add(T v) {
		// Checked before the write, because afterwards the element would always be found; the
		// update still runs when the element already exists.
		boolean ret = ! contains(v);
		try (Cu cu = getPrefix().append(v)) {
			itemSpace.update(cu, cu.length(), false);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	/**
	 * {@link ItemSpace#insert(Cu)} the stored item in the set.
	 * The implementation does not call {@link #contains(Object)}.
	 * @param v the item to insert
	 */
	public void insert(T v) {
		try (Cu cu = getPrefix().append(v)) {
			itemSpace.insert(cu);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Variant of
	 * {@link ItemSpace#delete(Cu)} using {@code cu} {@code == } {@link #getPrefix()} {@code .append(v)}
	 * @param v the item to delete
	 */
	public void delete(T v) {
		try (Cu cu = getPrefix().append(v)) {
			itemSpace.delete(cu);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean remove(Object o) {
		// Null is tested first so contains is never reached with null and cannot throw here; an
		// absent element returns false without touching storage.
		if (o == null || ! contains(o))
			return false;
		try (Cu cu = getPrefix().append(o)) {
			// Deleting the subspace of prefix plus element removes the element together with any
			// deeper components stored beneath it.
			itemSpace.deleteSubspace(cu, true);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/**
	 * Check if value exists (if there is a item in the suffix of the prefix).
	 * @param key the item to check to be contained by the set
	 * @throws NullPointerException when key is null and the set does not allow null values (
	 * see {@link #isNullValuesAllowed()}).
	 */
	@Override
	public boolean contains(Object key) {
		if (key == null && ! nullValuesAllowed)
			throw new NullPointerException();
		// The Cu from getPrefix is closed when the block ends; the key is appended to it in place.
		try (Cu cu = getPrefix()) {
			cu.length();
			cu.append(key);
			// The full prefix-plus-key length is passed as the bound, confining the lookup to
			// items that start with that key.
			return itemSpace.first(cu, cu.length());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}	
	}

	/**
	 * Note: if the number of entries  &gt; Integer.Max_value then this method returns 
	 * Integer.Max_value. use {@link #sizeLong()} for a better approximation.
	 */
	@Override
	public int size() {
		// Example: 3,000,000,000 stored elements make res exceed 2,147,483,647, so 2,147,483,647
		// is returned.
		long res = sizeLong();
		return res > Integer.MAX_VALUE? Integer.MAX_VALUE: (int) res;
	}

	/**
	 * There is no stored count: every call walks all elements with forEach, so the cost grows with
	 * the set.
	 */
	public long sizeLong() {
		class MyConsumer<T2> implements Consumer<T2> {
			long count = 0;
			public void accept(T2 t) {
				count ++;
			}
		}
		MyConsumer<T> c = new MyConsumer<>();
		forEach(c);
		return c.count;
	}

	@Override
	public boolean isEmpty() {
		try (Cu cu = getPrefix()) {
			// For a typed set the search starts just before that type's range; the set counts as
			// empty when next finds no item from there on under the prefix.
			if (componentType != -1)
				cu.appendBeforeType(componentType);
			return ! itemSpace.next(cu, cu.length());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Iterator<T> iterator() {
		// The PrefixIterator flags keyOnly, composite and escapeSuffixOnly are all false, and this
		// set's componentType is passed on.
		return new ForwardIterator<>(false, false, false, componentType);
	}

	class ForwardIterator<T2> extends PrefixIterator<T2, Object, T2> {

		T2 lastRemoved = null;

		ForwardIterator(boolean keyOnly, boolean composite, boolean escapeSuffixOnly) {
			super(DorsaVoSet.this, true, keyOnly, composite, escapeSuffixOnly);
		}

		ForwardIterator() {
			super(DorsaVoSet.this, true, false, false, false);
		}

		ForwardIterator(boolean keyOnly, boolean composite, boolean escapeSuffixOnly, int componentType) {
			super(DorsaVoSet.this, true, keyOnly, composite, escapeSuffixOnly, componentType);
		}

		@Override
		public T2 next() {
			if (! hasNext())
				throw new NoSuchElementException();
			// Clearing found makes the following hasNext advance past the key just returned.
			found = false;
			return key;
		}

		@Override
		public void remove() {
			dropLookahead();
			if (lastRemoved == key) { 
				// the same element cannot be removed twice in a row
				throw new IllegalStateException();
			}
			// Compared by reference, so a second remove without an intervening next throws
			// IllegalStateException.
			lastRemoved = key;
			// Goes through the set's remove, so the element's stored subspace is deleted as well.
			DorsaVoSet.this.remove(key);
			found = false;
		}
		
		@Override
		public void forEachRemaining(Consumer<? super T2> c) {
			// key is passed before next is called, because next only clears found and returns that
			// same key.
			while (hasNext()) {
				c.accept(key);
				next();
			}
		}
	}

	@Override
	public Iterator<T> descendingIterator() {
		return new DescendingIterator<>();
	}

	@SuppressWarnings("hiding")
	class DescendingIterator<T2> extends ForwardIterator<T2> {

		@SuppressWarnings("unchecked")
		@Override
		protected boolean advance() {
			// A pending element is kept until next clears found.
			if (found)
				return true;
			try (Cu cu = base.getPrefix()) {
				int minLength = cu.length();
				// On the first call key is null, so the search starts from prefix plus infinity,
				// after every element; later calls start at the last returned element and step
				// backwards.
				if (key == null)
					cu.appendInfinity();
				else
					cu.append((Object) key);
				if (! base.itemSpace.previous(cu, minLength))
					return false;
				// If no component follows the prefix, the item reached is the prefix itself rather
				// than an element, so the iteration ends.
				if (cu.skipComponent(minLength) == minLength)
					return false;
				found = true;
				key = (T2) cu.componentAt(minLength);
				return true;
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public Object[] toArray() {
		// Collected into a list first, because the element count is known only after the walk.
		final ArrayList<Object> list = new ArrayList<>();
		forEach(new Consumer<T>() {
			@Override
			public void accept(T t) {
				list.add(t);
			}
		});
		return list.toArray();
	}

	@Override
	public <E> E[] toArray(E[] a) {
		if (a == null)
			throw new NullPointerException();
		final ArrayList<E> list = new ArrayList<>();
		forEach(new Consumer<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public void accept(T t) {
				// Unchecked cast; an element that does not fit the array's type surfaces as
				// ArrayStoreException from list.toArray(a).
				list.add((E) t);
			}
		});
		return list.toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		// Stops at the first missing element; a null in c throws NullPointerException from
		// contains unless nulls are allowed.
		for (Object o: c)
			if (! contains(o))
				return false;
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		if (collection == null)
			throw new NullPointerException();
		boolean changed = false;
		// |= keeps every add running instead of stopping at the first change.
		for (T v: collection)
			changed |= add(v);
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		if (collection == null)
			throw new NullPointerException();
		// AtomicBoolean serves as a mutable flag that the anonymous consumer can set.
		final AtomicBoolean removed = new AtomicBoolean();
		forEach(new Consumer<T>() {
			@Override
			public void accept(T v) {
				// Removing inside the walk works with forEach, which rebuilds its cursor from the
				// element value itself after each callback.
				if (! collection.contains(v) && remove(v))
					removed.set(true);
			}
		});
		return removed.get();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		if (collection == null)
			throw new NullPointerException();
		boolean changed = false;
		// remove returns false for null or absent entries, so those do not count as changes.
		for (Object v: collection)
			changed |= remove(v);
		return changed;
	}

	/**
	 * {@link ItemSpace#deleteSubspace(Cu, boolean) Delete all items} in the set.
	 */
	@Override
	public void clear() {
		try (Cu prefix = getPrefix()) {
			itemSpace.deleteSubspace(prefix, true);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes prefix plus key and everything below it, without the null and contains checks that
	 * remove applies.
	 */
	public void clear(Object key) {
		try (Cu cu = getPrefix().append(key)) {
			itemSpace.deleteSubspace(cu, true);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void clear(Object... key) {
		// The whole key array goes to Cu.append in one call, and the subspace of the resulting
		// path is deleted.
		try (Cu cu = getPrefix().append(key)) {
			itemSpace.deleteSubspace(cu, true);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void forEach(Consumer<? super T> action) {
		try (Cu cu = getPrefix()) {
			Object value = null;
			// ancesterLength marks where the element component begins in every matched key.
			int ancesterLength = cu.length();
			while (itemSpace.next(cu, ancesterLength)) {
				value = cu.componentAt(ancesterLength);
				action.accept((T)value);
				// Rebuilding the cursor as prefix plus element plus infinity makes the next search
				// resume after every item under this element, so each element is visited once.
				// Example: items p/a, p/a/x and p/b yield a, then b.
				cu.setLength(ancesterLength).append(value).appendInfinity();
			}	
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Iterate over all items, but terminate the loop if {@link InterruptableConsumer#accept(Object)}
	 * returns false and return that value. Otherwise, return true.
	 * @param action
	 * @return false if consumer stopped the loop. True otherwise.
	 */
	@SuppressWarnings("unchecked")
	public boolean forEach(InterruptableConsumer<? super T> action) {
		try (Cu cu = getPrefix()) {
			Object value = null;
			int ancesterLength = cu.length();
			while (itemSpace.next(cu, ancesterLength)) {
				value = cu.componentAt(ancesterLength);
				if (! action.accept((T)value))
					return false;
				// Same repositioning as the Consumer form; it is skipped when the consumer stops
				// the loop, since the method returns at once.
				cu.setLength(ancesterLength).append(value).appendInfinity();
			}	
			return true;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		// Example: elements 1, null and 3 give "[1, null, 3]"; the first flag keeps the separator
		// off the front.
		StringBuffer buffer = new StringBuffer().append('[');
		forEach(new Consumer<T>() {
			boolean first = true;
			@Override
			public void accept(T t) {
				if (! first)
					buffer.append(", ");
				first = false;
				buffer.append(t == null? null: t.toString());
			}
		});
		return buffer.append(']').toString();
	}

	@Override
	public T first() {
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			// Starts just before the configured type's range, so elements of smaller types are
			// passed over.
			if (componentType != -1)
				cu.appendBeforeType(componentType);
			if (! itemSpace.next(cu, cu.length()))
				throw new NoSuchElementException();
			@SuppressWarnings("unchecked")
			T res = (T) cu.componentAt(minLength);
			return res;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public T last() {
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			if (componentType != -1) {
				// Starts at the top of the typed range, so previous lands on the greatest element
				// of that type, if any.
				cu.append(Cu.positiveInfinityForType(componentType));
			}
			else
				cu.appendInfinity();
			if (! itemSpace.previous(cu, minLength))
				throw new NoSuchElementException();
			// A smaller type found below the range means no element of this type.
			if (componentType != -1 && (minLength == cu.length() || cu.typeAt(minLength) != componentType))
				throw new NoSuchElementException();
			@SuppressWarnings("unchecked")
			T res = (T) cu.componentAt(minLength);
			return res;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public T higher(final T v) {
		// Typed sets delegate to the two-argument form.
		if (componentType != -1)
			return higher(v, componentType);
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			cu.append(v);
			// Infinity is added only when v produced a component, so the search starts after v and
			// everything beneath it, which excludes v itself.
			if (cu.length() > minLength)
				cu.appendInfinity();
			if (! itemSpace.next(cu, minLength))
				return null;
			int r = minLength;
			// A match with no component past the prefix is the prefix item itself, not an element.
			if (r == cu.length())
				return null;
			@SuppressWarnings("unchecked")
			T res = (T) cu.componentAt(minLength);
			return res;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Like {@link #higher(Object)} but only returns an element of component type {@code type}.
	 */
	@SuppressWarnings("unchecked")
	public T higher(T v, int type) {
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			cu.append(v);
			// If v's type is at least the requested one, the search starts after v; otherwise v
			// lies below the range and the search starts before that type's first element.
			// Example: type 3 and a v of type 2 start at the beginning of type 3.
			if (cu.length() != minLength && cu.typeAt(minLength) >= type)
				cu.appendInfinity();
			else
				cu.setLength(minLength).appendBeforeType(type);
			if (! itemSpace.next(cu, minLength))
				return null;
			// A search that ran past the type's range found a component of another type, reported
			// as no element.
			if (cu.typeAt(minLength) != type)
				return null;
			return (T) cu.componentAt(minLength);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public T lower(final T e) {
		if (componentType != -1)
			return lower(e, componentType);
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			cu.append(e);
			// With no infinity after e, previous finds an item sorting before e, so e itself is
			// excluded, unlike in floor.
			if (! itemSpace.previous(cu, minLength))
				return null;
			if (minLength == cu.length())
				return null;
			@SuppressWarnings("unchecked")
			T res = (T) cu.componentAt(minLength);
			return res;
		}
		catch (IOException e2) {
			throw new RuntimeException(e2);
		}
	}

	@SuppressWarnings("unchecked")
	public T lower(T v, int type) {
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			cu.append(v);
			// If nothing was appended for v, there is no position to search below, so null is
			// returned.
			if (minLength == cu.length())
				return null;
			// A v of a larger type is replaced by the top of the requested type, so the search
			// begins at that type's greatest element.
			if (cu.typeAt(minLength) > type)
				cu.setLength(minLength).append(Cu.positiveInfinityForType(type));
			if (! itemSpace.previous(cu, minLength))
				return null;
			if (minLength == cu.length() || cu.typeAt(minLength) != type)
				return null;
			return (T) cu.componentAt(minLength);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public T floor(T e) {
		if (componentType != -1)
			return floor(e, componentType);
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			// Infinity after e lets the search include e and anything stored below it, giving the
			// greatest element not above e.
			cu.append(e).appendInfinity();
			if (! itemSpace.previous(cu, minLength))
				return null;
			if (minLength == cu.length())
				return null;
			@SuppressWarnings("unchecked")
			T res = (T) cu.componentAt(minLength);
			return res;
		}
		catch (IOException e2) {
			throw new RuntimeException(e2);
		}
	}

	@SuppressWarnings("unchecked")
	public T floor(T v, int type) {
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			cu.append(v);
			if (minLength == cu.length())
				return null;
			// As in lower: a larger-typed v is clamped to the top of the requested type.
			if (cu.typeAt(minLength) > type)
				cu.setLength(minLength).append(Cu.positiveInfinityForType(type));
			if (! itemSpace.last(cu, minLength))
				return null;
			if (minLength == cu.length() || cu.typeAt(minLength) != type)
				return null;
			return (T) cu.componentAt(minLength);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public T ceiling(final T e) {
		if (componentType != -1)
			return ceiling(e, componentType);
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			cu.append(e);
			// first from prefix plus e finds e or the next item, giving the least element not
			// below e.
			if (itemSpace.first(cu, minLength)) {
				if (cu.length() == minLength)
					return null;
				@SuppressWarnings("unchecked")
				T res = (T) cu.componentAt(minLength);
				return res;
			}
			return null;
		}
		catch (IOException e2) {
			throw new RuntimeException(e2);
		}
	}

	@SuppressWarnings("unchecked")
	public T ceiling(T e, int type) {
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			cu.append(e);
			// An empty component or a type smaller than requested restarts the search at the
			// beginning of that type's range.
			if (cu.length() == minLength || cu.typeAt(minLength) < type)
				cu.setLength(minLength).appendBeforeType(type);
			if (itemSpace.first(cu, minLength)) {
				if (cu.typeAt(minLength) != type)
					return null;
				return (T) cu.componentAt(minLength);
			}
			return null;
		}
		catch (IOException e2) {
			throw new RuntimeException(e2);
		}
	}

	@Override
	public T pollFirst() {
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			if (! itemSpace.next(cu, minLength))
				return null;
			// Trims cu to prefix plus the first element, so that element's whole subspace is
			// deleted.
			cu.setLength(cu.skipComponent(minLength));
			itemSpace.deleteSubspace(cu, true);
			@SuppressWarnings("unchecked")
			T res = (T) cu.componentAt(minLength);
			return res;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public T pollLast() {
		try (Cu cu = getPrefix()) {
			int minLength = cu.length();
			// Infinity after the prefix makes previous land on the last item under it.
			cu.appendInfinity();
			if (! itemSpace.previous(cu, minLength))
				return null;
			cu.setLength(cu.skipComponent(minLength));
			itemSpace.deleteSubspace(cu, true);
			@SuppressWarnings("unchecked")
			T res = (T) cu.componentAt(minLength);
			return res;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public NavigableSet<T> descendingSet() {
		return descendingSetView != null? descendingSetView: (descendingSetView = new DescendingNavigableSetWrapper<>(this));
	}

	@Override
	public SortedSet<T> subSet(T fromElement, T toElement) {
		// Follows the SortedSet convention: lower bound inclusive, upper bound exclusive.
		return subSet(fromElement, true, toElement, false);
	}

	@Override
	public NavigableSet<T> subSet(T fromElement, boolean fromInclusive, T toElement, boolean toInclusive) {
		return new NavigableSetWrapperSubSet<>(fromElement, fromInclusive, toElement, toInclusive, this);
	}

	@Override
	public SortedSet<T> headSet(T toElement) {
		return headSet(toElement, false);
	}

	@Override
	public NavigableSet<T> headSet(T toElement, boolean inclusive) {
		// A null lower bound is passed for a head set, which has no lower limit.
		return new NavigableSetWrapperSubSet<>(null, true, toElement, inclusive, this);
	}

	@Override
	public SortedSet<T> tailSet(T fromElement) {
		return tailSet(fromElement, true);
	}

	@Override
	public NavigableSet<T> tailSet(T fromElement, boolean inclusive) {
		// A null upper bound is passed for a tail set, which has no upper limit.
		return new NavigableSetWrapperSubSet<>(fromElement, inclusive, null, false, this);
	}
}
