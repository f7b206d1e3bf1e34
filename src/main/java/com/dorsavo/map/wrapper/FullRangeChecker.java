/*
 * Holds both a lower and an upper key bound, each either inclusive or exclusive. It applies the
 * FromRangeChecker logic to fromKey and the ToRangeChecker logic to toKey. Keys that fall outside
 * either bound are clamped to null, and checkRange accepts only sub-ranges that lie within both
 * bounds.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

final class FullRangeChecker<K, V> extends KeyBoundsChecker<K, V> implements Serializable {

	private final Comparator<? super K> comparator;
	private final K fromKey;
	private final boolean fromInclusive;
	private final K toKey;
	private final boolean toInclusive;
	private final int fromOffset;
	/**
	 * This threshold works like fromOffset, but the comparison is reversed to compareKeys(toKey,
	 * key), so a positive result means the key is below toKey.
	 */
	private final int toOffset;

	FullRangeChecker(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive,
			Comparator<? super K> comparator)
	{
		this.comparator = comparator;
		this.fromKey = fromKey;
		this.fromInclusive = fromInclusive;
		this.fromOffset = fromInclusive ? -1 : 0;
		this.toKey = toKey;
		this.toInclusive = toInclusive;
		this.toOffset = toInclusive ? -1 : 0;
	}
	
	@Override
	final K clampAbove(K key)
	{
		// For example, with an exclusive upper bound and a key equal to toKey, compareKeys gives
		// 0, and 0 > 0 fails, so null is returned. With an inclusive bound, 0 > -1 keeps the key.
		return key == null ? null : compareKeys(toKey, key, comparator) > toOffset ? key : null;
	}
	
	@Override
	final K clampBelow(K key)
	{
		return key == null ? null : compareKeys(key, fromKey, comparator) > fromOffset ? key : null;
	}
	
	@Override
	final Map.Entry<K, V> clampEntryAbove(Map.Entry<K, V> entry)
	{
		return entry == null ? null : 
			entry.getKey() == null ? null : 
			compareKeys(toKey,entry.getKey(), comparator) > toOffset ? entry : null;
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
		// These four tests compare strictly and ignore the inclusive flags. A key equal to a bound
		// is neither below it nor above it.
		return compareKeys(toKey, key, comparator) > 0;
	}
	
	@Override
	final boolean isAboveLower(K key)
	{
		return compareKeys(key, fromKey, comparator) > 0;
	}
	
	@Override
	final boolean isAboveUpper(K key)
	{
		return compareKeys(key, toKey, comparator) > 0;
	}

	@Override
	final boolean inRange(Object key)
	{
		// The key must satisfy the lower bound and then the upper bound. The second call swaps the
		// arguments so that toKey comes first.
		return isAfter((K) key, fromKey, fromInclusive, comparator, 0)
			&& isAfter(toKey, (K) key, toInclusive, comparator, 0);
	}

	@Override
	final void checkRange(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		boolean inverted = isInverted(fromKey, toKey, comparator);
		// Both ends of the requested range must pass. Each flag is false only when the requested
		// end is inclusive and the matching bound of this checker is exclusive.
		if (inverted || !(isAfter(fromKey, this.fromKey, !fromInclusive | this.fromInclusive, comparator, 0)
			&& isAfter(this.toKey, toKey, this.toInclusive | !toInclusive, comparator, 0)))
			throw new IllegalArgumentException("key out of range");
	}

	@Override
	public final String toString()
	{
		return "FullRangeChecker(fromKey=" + fromKey + " fromInclusive=" + fromInclusive + " toKey=" + toKey + " toInclusive=" + toInclusive + ")";
	}
	
}
