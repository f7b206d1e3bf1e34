/*
 * Iterates a navigable set in reverse by starting at its last element and stepping to each lower
 * one.
 */
package com.dorsavo.map.wrapper;

import java.util.NavigableSet;

class DescendingNavigableSetIterator<E> extends
		NavigableSetIterator<E> {

	DescendingNavigableSetIterator(NavigableSet<E> set)
	{
		super(set);
	}
	
	@Override
	public final E first()
	{
		return set.last();
	}
	
	@Override
	public final E higher(E e)
	{
		return set.lower(e);
	}
	
}
