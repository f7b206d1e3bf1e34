/*
 * Views a slice of a byte array, given as an array, an offset and a length. Slices are ordered by
 * unsigned byte value, and when one slice is a prefix of the other the shorter comes first. The
 * setters reject any range that would fall outside the array. equals and hashCode read only the
 * bytes in range, so equal contents at different arrays or offsets compare equal and hash alike.
 */
package com.dorsavo;

/**
 * A range of bytes within a byte array, compared as unsigned bytes.
 */
public class ByteString implements CuAppendable, Comparable {

	/**
	 * Stored without copying, so the caller's array and this slice share their bytes.
	 */
	byte[] data;
	
	int offset;
	
	int length;

	public ByteString (int offset, int length) {
		// Allocates exactly offset+length bytes, so the range is in bounds; the bytes before
		// offset go unused.
		data = new byte[offset+length];
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Same call as ByteString(bytes, 0, bytes.length);
	 */
	public ByteString (byte[] data) {
		this(data, 0, data.length);
	}

	/**
	 * Creates this ByteString over the given range of the array.
	 */
	public ByteString (byte[] data, int offset, int length) {
		initialize(data, offset, length);
	}

	/**
	 * Sets the array and the range of it that this ByteString covers.
	 */
	public void initialize (byte[] data, int offset, int length) {
		this.data = data;
		// data is assigned first because the range check measures against the new array.
		setOffsetAndLength(offset, length);
	}

	public byte[] getBytes () {
		return data;
	}

	public void setBytes (byte[] data) {
		// Checked against the new array before assigning, so a rejected array leaves the old one
		// in place.
		if (offset+length > data.length)
			throw new IllegalArgumentException("off + len > data length");
		this.data = data;
	}

	public int getOffset () {
		return offset;
	}

	public void setOffset (int offset) {
		if (offset < 0)
			throw new IllegalArgumentException("offset < 0");
		if (offset+length > data.length)
			throw new IllegalArgumentException("off + len > data length");
		this.offset = offset;
	}

	public int length () {
		return length;
	}

	public void setLength (int length) {
		if (length < 0)
			throw new IllegalArgumentException("length < 0");
		if (offset+length > data.length)
			throw new IllegalArgumentException("off + len > data length");
		this.length = length;
	}

	/**
	 * Checks both values together. For example, with a 10-byte array, moving from offset 0 length
	 * 10 to offset 8 length 2 fails if setOffset is called first (8+10 > 10), but passes here.
	 */
	public void setOffsetAndLength (int offset, int length) {
		if (offset < 0)
			throw new IllegalArgumentException("offset < 0");
		if (length < 0)
			throw new IllegalArgumentException("length < 0");
		if (offset+length > data.length)
			throw new IllegalArgumentException("off + len > data length");
		this.offset = offset;
		this.length = length;
	}

	/**
	 * @return -1, 0, or 1 if this is less than, equal to, or greater
	 * than the other ByteString.
	 */
	public int compareTo (Object o2) {
		// Non-ByteString arguments throw.
		if (!(o2 instanceof ByteString))
			throw new IllegalArgumentException("object not a ByteString");
		ByteString bs2 = (ByteString) o2;

		final int minLen = (this.length < bs2.length) ? this.length : bs2.length;

		int j1 = this.offset;
		int j2 = bs2.offset;

		final byte[] b1 = this.data;
		final byte[] b2 = bs2.data;

		for (int i=0; i < minLen; i++) {
			if (b1[j1] != b2[j2]) {
				// Masking treats bytes as unsigned: 0x80 is 128, not -128, so it sorts after 0x7f.
				if ((b1[j1]&0xff) > (b2[j2]&0xff))
					return 1;
				else
					return -1;
			} else {
				j1++;
				j2++;
			}
		}

		// Equal over the shared length, so the longer slice is greater: "ab" against "abc" gives
		// -1.
		if (this.length > bs2.length)
			return 1;
		if (this.length < bs2.length)
			return -1;
		return 0;
	}

	public boolean equals (Object o) {
		// The instanceof test returns false for other types instead of reaching compareTo's
		// exception.
		return o instanceof ByteString && compareTo(o) == 0;
	}

	public int hashCode () {
		int h = 0;
		byte[] bytes = this.data;
		int i = this.offset;
		final int i2 = this.offset + this.length;
		while (i < i2)
			h = 37 * h + (bytes[i++]&0xff);
		return h;
	}
	
	public void appendTo (Cu cu) {
		cu.append(this);
	}

	public String toString () {
		// The temporary Cu is closed by try-with-resources once its string is built.
		try (Cu cu = Cu.alloc(this)) {
			return cu.toString();
		}
	}
}
