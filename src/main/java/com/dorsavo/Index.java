package com.dorsavo;

/**
 * An index value, formatted as [n].
 */
public class Index implements CuAppendable, Comparable<Index> {
	long value;

	public Index(long value) {
		this.value = value;
	}

	public int hashCode() {
		// Same mixing as Long.hashCode.
		return (int) (value ^ (value >>> 32));
	}

	/**
	 * Return true iff the other object is an Index (or subclass of Index) and
	 * is equal to this.
	 */
	public boolean equals(Object other) {
		return other == this
				|| (other instanceof Index) && ((Index) other).value == value;
	}

	public void appendTo(Cu result) {
		result.append('\u0080').append(value);
	}

	public long getIndex() {
		return value;
	}

	@Override
	public int compareTo(Index o) {
		long diff = o.value;
		// Compares rather than subtracting, so extreme values such as Long.MIN_VALUE against 1
		// cannot overflow.
		return value < diff ? - 1 : value > diff ? 1 : 0;
	}

	public String toString() {
		StringBuffer result = new StringBuffer(20);
		result.append("[").append(value).append(']');
		return result.toString();
	}

}
