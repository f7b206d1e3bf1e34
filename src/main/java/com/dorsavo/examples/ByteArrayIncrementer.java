package com.dorsavo.examples;

/**
 * A ByteArrayRandomizer that steps through byte arrays of a fixed length
 * by incrementing them.
 *
 */

public class ByteArrayIncrementer extends ByteArrayRandomizer {
	
	int length;
	
	/**
	 * Every array from createByteArray has this length and starts as all zeros.
	 */
	public ByteArrayIncrementer (int length) {
		this.length = length;
	}

	@Override
	public byte[] createByteArray() {
		return new byte[length];
	}

	@Override
	public void next(byte[] bytes) {
		for (int i = bytes.length - 1; i >= 0; i--) {
			if ((++bytes[i] & 0xff) != 0)
				return;
		}
	}

}
