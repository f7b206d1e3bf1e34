/*
 * Represents an unbounded key range. Every key and entry passes through clamping unchanged, every
 * key is in range, and each is-above or is-below test returns a fixed value. checkRange rejects
 * only sub-ranges whose from and to keys are inverted under the comparator.
 */
package com.dorsavo.map.wrapper;

import java.util.Comparator;
import java.util.Map;

final class NoopKeyBoundsChecker<K, V> extends KeyBoundsChecker<K, V> {

	private final Comparator<? super K> comparator;
	
	NoopKeyBoundsChecker(Comparator<? super K> comparator)
	{
		this.comparator = comparator;
	}
	
	@Override
	final K clampAbove(K key)
	{
		return key;
	}
	
	@Override
	final K clampBelow(K key)
	{
		return key;
	}
	
	@Override
	final Map.Entry<K, V> clampEntryAbove(Map.Entry<K, V> entry)
	{
		return entry;
	}
	@Override
	final Map.Entry<K, V> clampEntryBelow(Map.Entry<K, V> entry)
	{
		return entry;
	}
	@Override
	final boolean isBelowLower(K key)
	{
		return false;
	}
	@Override
	final boolean isBelowUpper(K key)
	{
		return true;
	}
	@Override
	final boolean isAboveLower(K key)
	{
		return true;
	}
	@Override
	final boolean isAboveUpper(K key)
	{
		return false;
	}

	@Override
	final boolean inRange(Object key)
	{
		return true;
	}

	@Override
	final void checkRange(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// No bounds apply here, so the only failure is a from key that comes after the to key.
		boolean outOfRange = isInverted(fromKey, toKey, comparator);
		if (outOfRange)
			throw new IllegalArgumentException("key out of range");
	}

	@Override
	public final String toString()
	{
		return "NoopKeyBoundsChecker()";
	}

}
