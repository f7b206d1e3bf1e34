package com.dorsavo.patternquery;

/**
 * Exception thrown when a type check fails.
 */
class PatternTypeException extends RuntimeException {
	/**
	 * Unchecked, so it passes through transform and evaluate without being declared.
	 */
	PatternTypeException(final String message) {
		super(message);
	}
}
