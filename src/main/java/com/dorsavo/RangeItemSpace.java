/*
 * move clamps the caller's key to the nearest range bound before delegating to baseSpace, then
 * rejects any result that lands beyond the far bound. exists, insert, delete and compareAndSet
 * apply the same bound test, with startInclusive and endInclusive deciding whether a key equal to
 * a bound counts as inside. A null start or end leaves that side unbounded. getMaxDiff and
 * getMinDiff narrow the requested keys to the range before asking baseSpace.
 */
package com.dorsavo;

import java.io.IOException;

/**
 * Wraps an ItemSpace so that reads and, optionally, writes are restricted to the key range between start and end.
 */
public class RangeItemSpace extends ItemSpace {
	ItemSpace baseSpace;
	Cu start;
	Cu end;
	/**
	 * When false, insert, delete and compareAndSet throw IOException before any range check.
	 */
	boolean modifiable;
	/**
	 * When true, writes skip the range check and reach baseSpace for any key.
	 */
	boolean allowOutsideWrites;
	/**
	 * Chooses between throwing IOException and silently ignoring a write whose key lies outside
	 * the range.
	 */
	boolean throwOnOutsideWrite;

	/**
	 * These defaults, an inclusive start and an exclusive end, hold for constructors that take no
	 * inclusivity flags.
	 */
	boolean startInclusive = true;
	boolean endInclusive = false;

	public RangeItemSpace(ItemSpace baseSpace, Cu start, Cu end) {
		this(baseSpace, start, end, true, true, false);
	}

	public RangeItemSpace(ItemSpace baseSpace, Cu start, boolean startInclusive, Cu end, boolean endInclusive) {
		this(baseSpace, start, startInclusive, end, endInclusive, true, true, false);
	}

	public RangeItemSpace(ItemSpace baseSpace, Cu start, boolean startInclusive, Cu end, boolean endInclusive, boolean allowKeyModification, boolean allowOutsideWrites, boolean throwOnOutsideWrite) {
		// allowKeyModification becomes the modifiable field; the inclusivity flags are set after
		// the delegated constructor has run.
		this(baseSpace, start, end, allowKeyModification, allowOutsideWrites, throwOnOutsideWrite);
		this.startInclusive = startInclusive;
		this.endInclusive = endInclusive;
	}

	public RangeItemSpace(ItemSpace baseSpace, Cu start, Cu end, boolean modifiable, boolean allowOutsideWrites, boolean throwOnOutsideWrite) {
		this.baseSpace = baseSpace;
		if (start != null)
			this.start = Cu.alloc(start).trimToLength();
		if (end != null)
			this.end = Cu.alloc(end).trimToLength();

		this.modifiable = modifiable;
		this.allowOutsideWrites = allowOutsideWrites;
		this.throwOnOutsideWrite = throwOnOutsideWrite;

		// The null check runs after the fields are assigned, so a null baseSpace still fails
		// construction.
		if (baseSpace == null)
			throw new IllegalArgumentException("baseSpace == null");
		// A start equal to end is accepted; only a start above end is rejected.
		if (start != null && end != null && start.compare(end) > 0)
			throw new IllegalArgumentException("start>end");
	}

	@Override
	public int move(Cu key, int minimumPrefixLength, boolean inclusive, boolean forward, boolean locate) throws IOException {
		// tempKey receives the result of the base search, so the caller's key is overwritten only
		// once that result has passed the range checks.
		Cu tempKey = null;
		int commonLength = 0;
		try {
			if (forward) {
				// Example: with start "b" inclusive and key "a", the search runs from "b" with
				// inclusive true, so an item equal to "b" can be the answer.
				if (start != null && key.compare(start) < 0) {
					if (minimumPrefixLength > 0 && key.compareForPrefixLength(start) < minimumPrefixLength)
						return -1; // no common, don't convert to end of range as the prefix is wrong
					tempKey = Cu.alloc(start);
					// The third move argument means inclusive: jumping to start returns start itself
					// when the range includes it.
					inclusive = startInclusive;
				} else if (end != null && (endInclusive ? key.compare(end) > 0 : key.compare(end) >= 0))
					return -1; // after range end
				else
					tempKey = Cu.alloc(key);
				// Even after clamping, baseSpace may return an item beyond the far bound, which
				// the next check rejects.
				if (baseSpace.move(tempKey, minimumPrefixLength, inclusive, forward, locate) == -1)
					return -1;
				if (end != null && (endInclusive ? tempKey.compare(end) > 0 : tempKey.compare(end) >= 0))
					return -1;
				// The common prefix is measured against the caller's original key before it is
				// overwritten with the result.
				commonLength = key.compareForPrefixLength(tempKey);
				key.copyFrom(tempKey);
				return commonLength;
			} else {
				// Moving backward mirrors the forward case: a key above end restarts the search at
				// end, with endInclusive deciding whether end itself can match.
				if (end != null && key.compare(end) > 0) {
					if (minimumPrefixLength > 0 && key.compareForPrefixLength(end) < minimumPrefixLength)
						return -1; // no common, don't convert to end of range as the prefix is wrong
					tempKey = Cu.alloc(end);
					inclusive = endInclusive;
				} else if (start != null && (startInclusive ? key.compare(start) < 0 : key.compare(start) <= 0))
					return -1; // before range start
				else
					tempKey = Cu.alloc(key);
				if (baseSpace.move(tempKey, minimumPrefixLength, inclusive, forward, locate) == -1)
					return -1;
				if (start != null && (startInclusive ? tempKey.compare(start) < 0 : tempKey.compare(start) <= 0))
					return -1;
				commonLength = key.compareForPrefixLength(tempKey);
				key.copyFrom(tempKey);
				return commonLength;
			}
		} finally {
			Cu.dispose(tempKey);
		}
	}

	@Override
	public boolean exists(Cu key) throws IOException {
		// With startInclusive false a key equal to start is outside; with endInclusive false a key
		// equal to end is outside.
		if (start != null && (startInclusive ? key.compare(start) < 0 : key.compare(start) <= 0))
			return false; // before range start
		else if (end != null && (endInclusive ? key.compare(end) > 0 : key.compare(end) >= 0))
			return false; // after range end
		else
			return baseSpace.exists(key);

	}

	@Override
	public void insert(Cu key) throws IOException {
		if (!modifiable)
			throw new IOException("not modifiable");
		// An out-of-range key is rejected only when allowOutsideWrites is false; it then throws or
		// returns silently depending on throwOnOutsideWrite.
		if (!allowOutsideWrites && ((start != null && (startInclusive ? key.compare(start) < 0 : key.compare(start) <= 0)) || (end != null && (endInclusive ? key.compare(end) > 0 : key.compare(end) >= 0)))) {
			if (throwOnOutsideWrite)
				throw new IOException("not modifiable outside range: cuStart=" + start + " cuEnd=" + end + " cu=" + key);
			else
				return;
		}
		baseSpace.insert(key);
	}

	@Override
	public boolean compareAndSet(Cu key, Cu expectedKey, boolean insert, boolean updateFirst, boolean updatePrefix,
	        long expirationTime) throws IOException, InterruptedException {
		// The same modifiable and range checks as insert apply before passing to baseSpace, to the
		// key and to the second item, which baseSpace may write as well.
		if (!modifiable)
			throw new IOException("not modifiable");
		for (Cu cu : new Cu[] { key, expectedKey }) {
			// A null item is not checked; the first item found out of range stops the call, which
			// returns false unless throwOnOutsideWrite is set.
			if (cu != null && !allowOutsideWrites && ((start != null && (startInclusive ? cu.compare(start) < 0 : cu.compare(start) <= 0)) || (end != null && (endInclusive ? cu.compare(end) > 0 : cu.compare(end) >= 0)))) {
				if (throwOnOutsideWrite)
					throw new IOException("not modifiable outside range: cuStart=" + start + " cuEnd=" + end + " cu=" + cu);
				else
					return false;
			}
		}
		return baseSpace.compareAndSet(key, expectedKey, insert, updateFirst, updatePrefix, expirationTime);
	}

	@Override
	public void delete(Cu key) throws IOException {
		if (!modifiable)
			throw new IOException("not modifiable");
		// Deletes follow the same modifiable and range rules as insert.
		if (!allowOutsideWrites && ((start != null && (startInclusive ? key.compare(start) < 0 : key.compare(start) <= 0)) || (end != null && (endInclusive ? key.compare(end) > 0 : key.compare(end) >= 0)))) {
			if (throwOnOutsideWrite)
				throw new IOException("not modifiable outside range: cuStart=" + start + " cuEnd=" + end + " cu=" + key);
			else
				return;
		}
		baseSpace.delete(key);
	}

	@Override
	public long getMaxDiff(Cu start, Cu end) throws IOException {
		return getDiff(start, end, true);
	}

	@Override
	public long getMinDiff(Cu start, Cu end) throws IOException {
		return getDiff(start, end, false);
	}

	/**
	 * The parameters shadow the range fields, so this.start and this.end are the range; the
	 * requested start is only raised to it and the requested end only lowered.
	 */
	private long getDiff(Cu start, Cu end, boolean max) throws IOException {
		Cu c0 = Cu.alloc(start);
		Cu c1 = Cu.alloc(end);
		if (this.start != null && c0.compare(this.start) < 0)
			c0.copyFrom(this.start);
		if (this.end != null && c1.compare(this.end) > 0)
			c1.copyFrom(this.end);
		try {
			if (max)
				return baseSpace.getMaxDiff(c0, c1);
			else
				return baseSpace.getMinDiff(c0, c1);
		} finally {
			Cu.dispose(c0);
			Cu.dispose(c1);
		}
	}

	@Override
	public int getMaxItemLength() {
		return baseSpace.getMaxItemLength();
	}

	@Override
	public boolean isWriteable() {
		return baseSpace.isWriteable();
	}

	@Override
	public boolean isClosed() {
		return baseSpace.isClosed();
	}

	@Override
	public ItemSpaceTransactionManager getTransactionManager() {
		return baseSpace.getTransactionManager();
	}

	@Override
	public String toString() {
		return "RangeItemSpace[" + baseSpace + ",start=" + start + ",end=" + end + "]";
	}

}
