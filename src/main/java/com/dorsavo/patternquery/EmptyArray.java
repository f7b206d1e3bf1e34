/*
 * Shared zero-length Object array, so callers need not allocate a new empty array.
 */
package com.dorsavo.patternquery;

class EmptyArray {
    static final Object[] EMPTY = new Object[0];
}
