package com.dorsavo;

/**
 * This runtime exception is thrown when the data type requested
 * from a cursor does not match the data type actually found.
 */
public class CursorDataTypeException extends RuntimeException {
	/**
	 * The message is passed unchanged to RuntimeException.
	 */
	public CursorDataTypeException (String s) { super(s); }
}
