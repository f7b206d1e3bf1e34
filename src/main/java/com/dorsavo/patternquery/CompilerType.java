package com.dorsavo.patternquery;

/**
 * The compiler types supported by PatternQuery.
 */
public enum CompilerType {
	/**
	 * Declaration order sets ordinal() and compareTo, so reordering the constants changes both.
	 */
	SIMPLE, 

	ROBUST,

	TOPO
}
