/*
 * Declares an abstract callback through which a subclass receives one long value.
 */
package com.dorsavo.security;

public abstract class LongSetter {
	public abstract void set(long value);
}
