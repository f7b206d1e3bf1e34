package com.dorsavo.security;

/**
 * An indicator of the desired level of encryption.
 */
public class EncryptionLevel {

	/**
	 * The "usual" level.
	 */

	public final static int DEFAULT_ENCRYPTION = 0;

	/**
	 * A strong level.
	 */

	public final static int STRONG_ENCRYPTION = 1;

}
