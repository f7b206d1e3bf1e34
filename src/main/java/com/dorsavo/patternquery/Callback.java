/*
 * Single-method hook that ListenerList and Memoizer use to pass change notifications along.
 */
package com.dorsavo.patternquery;

interface Callback {
    void fire();
}
