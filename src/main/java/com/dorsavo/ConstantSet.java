/*
 * Copies the given items once into an insertion-ordered, read-only set that answers contains,
 * iteration and size.
 */
package com.dorsavo;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A read-only set of the given items.
 */
public class ConstantSet<T> extends AbstractSet<T> {
	private final Set<T> set;

	@SafeVarargs
	public ConstantSet(T... items) {
		// Duplicates collapse in first-seen order: ("x", "y", "x") gives [x, y] with size 2.
		set = Collections.unmodifiableSet(new LinkedHashSet<T>(Arrays.asList(items)));
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public Iterator<T> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
