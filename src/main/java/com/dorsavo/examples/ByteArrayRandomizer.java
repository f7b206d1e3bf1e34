package com.dorsavo.examples;

/**
 * Creates byte arrays of one kind and steps them through a sequence
 * of values with next().
 */

public abstract class ByteArrayRandomizer {
	abstract public byte[] createByteArray ();
	/**
	 * Changes the given array in place instead of returning a new one.
	 */
	abstract public void next (byte[] bytes);
}
