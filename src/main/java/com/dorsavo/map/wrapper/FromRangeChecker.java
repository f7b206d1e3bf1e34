/*
 * Holds a lower key bound, either inclusive or exclusive, with no upper bound, and answers the
 * range questions of KeyBoundsChecker against it. Clamping passes keys and entries through on the
 * upper side and drops them on the lower side. The is-above and is-below tests compare strictly,
 * while inRange and checkRange use the inclusive flag.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

final class FromRangeChecker<K, V> extends KeyBoundsChecker<K, V> implements Serializable {

	private final Comparator<? super K> comparator;
	private final K fromKey;
	private final boolean fromInclusive;
	/**
	 * Threshold for the comparison result: -1 when inclusive, so a result of 0 (equal to fromKey)
	 * passes, and 0 when exclusive, so only a positive result passes.
	 */
	private final int fromOffset;

	FromRangeChecker(K fromKey, boolean fromInclusive, Comparator<? super K> comparator)
	{
		this.comparator = comparator;
		this.fromKey = fromKey;
		this.fromInclusive = fromInclusive;
		this.fromOffset = fromInclusive ? -1 : 0;
	}
	
	@Override
	final K clampAbove(K key)
	{
		return key;
	}
	
	@Override
	final K clampBelow(K key)
	{
		// For example, with an inclusive bound and a key equal to fromKey, compareKeys gives 0,
		// and 0 > -1 keeps the key; with an exclusive bound, 0 > 0 fails and null is returned.
		return key == null ? null : compareKeys(key, fromKey, comparator) > fromOffset ? key : null;
	}
	
	@Override
	final Map.Entry<K, V> clampEntryAbove(Map.Entry<K, V> entry)
	{
		return entry;
	}

	@Override
	final Map.Entry<K, V> clampEntryBelow(Map.Entry<K, V> entry)
	{
		return entry == null ? null : 
			entry.getKey() == null ? null : 
			compareKeys(entry.getKey(), fromKey, comparator) > fromOffset ? entry : null;
	}
	
	@Override
	final boolean isBelowLower(K key)
	{
		return compareKeys(fromKey, key, comparator) > 0;
	}
	
	@Override
	final boolean isBelowUpper(K key)
	{
		// With no upper bound, every key counts as below it and none counts as above it.
		return true;
	}
	
	@Override
	final boolean isAboveLower(K key)
	{
		return compareKeys(key, fromKey, comparator) > 0;
	}
	
	@Override
	final boolean isAboveUpper(K key)
	{
		return false;
	}
	
	@Override
	final boolean inRange(Object key)
	{
		return isAfter((K) key, fromKey, fromInclusive, comparator, 0);
	}

	@Override
	final void checkRange(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		boolean inverted = isInverted(fromKey, toKey, comparator);
		// Rejects an inverted sub-range. The flag passed to isAfter is false only when the
		// requested bound is inclusive and this bound is exclusive.
		if (inverted || !isAfter(fromKey, this.fromKey, !fromInclusive | this.fromInclusive, comparator, 0))
			throw new IllegalArgumentException("key out of range");
	}

	@Override
	public final String toString()
	{
		return "FromRangeChecker(fromKey=" + fromKey + " fromInclusive=" + fromInclusive + ")";
	}
	
}
