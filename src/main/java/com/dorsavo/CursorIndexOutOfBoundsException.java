package com.dorsavo;

/**
 * This runtime exception is thrown when an offset into a cursor is outside its item.
 */
public class CursorIndexOutOfBoundsException extends RuntimeException {
	public CursorIndexOutOfBoundsException(String s) { super(s); }
}
