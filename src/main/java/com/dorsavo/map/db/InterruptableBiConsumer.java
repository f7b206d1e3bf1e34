/*
 * Two-argument callback whose accept returns a boolean to its caller.
 */
package com.dorsavo.map.db;

public interface InterruptableBiConsumer<O1,O2> {
	boolean accept(O1 o1, O2 o2);
}
