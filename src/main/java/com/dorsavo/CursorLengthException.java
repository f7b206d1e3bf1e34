package com.dorsavo;

/**
 * This runtime exception is thrown when an item would be longer than the cursor's buffer.
 */
public class CursorLengthException extends RuntimeException {
	public CursorLengthException(String s) { super(s); }
}
