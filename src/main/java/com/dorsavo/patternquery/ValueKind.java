package com.dorsavo.patternquery;

/**
 * The kinds of value a symbol can have.
 */
enum ValueKind {
	/**
	 * kindOf never returns DEFAULT, SUFFIX, COMPONENT or PRIMITIVE. DEFAULT marks an unset type.
	 */
	DEFAULT,
	SUFFIX,
	TUPLE,
	COMPONENT,
	PRIMITIVE,
	ENTITY_CLASS,
	ATTRIBUTE,
	STRING,
	BOOLEAN,
	FLOAT,
	DOUBLE,
	LONG,
	DATE,
	BYTE_ARRAY,
	BYTE_STRING,
	CHAR_ARRAY,
	INDEX
}
