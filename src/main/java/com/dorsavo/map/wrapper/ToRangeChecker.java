/*
 * Holds an upper key bound, either inclusive or exclusive, with no lower bound, as the mirror of
 * FromRangeChecker. Clamping drops keys and entries above toKey, and the lower-side clamps return
 * their input unchanged. The is-above and is-below tests compare strictly against toKey, while
 * inRange and checkRange use the inclusive flag.
 */
package com.dorsavo.map.wrapper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

final class ToRangeChecker<K, V> extends KeyBoundsChecker<K, V> implements Serializable {

	private final Comparator<? super K> comparator;
	private final K toKey;
	private final boolean toInclusive;
	/**
	 * Set to -1 when inclusive and 0 when exclusive, this threshold is checked against
	 * compareKeys(toKey, key), so with an inclusive bound a key equal to toKey gives 0 > -1 and is
	 * kept.
	 */
	private final int toOffset;

	ToRangeChecker(K toKey, boolean toInclusive, Comparator<? super K> comparator)
	{
		this.comparator = comparator;
		this.toKey = toKey;
		this.toInclusive = toInclusive;
		this.toOffset = toInclusive ? -1 : 0;
	}
	
	@Override
	final K clampAbove(K key)
	{
		return key == null ? null : compareKeys(toKey, key, comparator) > toOffset ? key : null;
	}
	
	@Override
	final K clampBelow(K key)
	{
		return key;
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
		return compareKeys(toKey, key, comparator) > 0;
	}
	
	@Override
	final boolean isAboveLower(K key)
	{
		// With no lower bound, every key counts as above it and none counts as below it.
		return true;
	}
	
	@Override
	final boolean isAboveUpper(K key)
	{
		return compareKeys(key, toKey, comparator) > 0;
	}

	@Override
	final boolean inRange(Object key)
	{
		return isAfter(toKey, (K) key, toInclusive, comparator, 0);
	}

	@Override
	final void checkRange(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		boolean inverted = isInverted(fromKey, toKey, comparator);
		// Rejects an inverted range. The flag is false only when an inclusive requested toKey is
		// checked against an exclusive bound.
		if (inverted || !isAfter(this.toKey, toKey, this.toInclusive | !toInclusive, comparator, 0))
			throw new IllegalArgumentException("key out of range");
	}

	@Override
	public final String toString()
	{
		return "ToRangeChecker(toKey=" + toKey + " toInclusive=" + toInclusive + ")";
	}
	
}
