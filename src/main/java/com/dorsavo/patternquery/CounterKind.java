/*
 * Lists counter kinds; INCREMENTING is the only one.
 */
package com.dorsavo.patternquery;

enum CounterKind {
    INCREMENTING,
}
