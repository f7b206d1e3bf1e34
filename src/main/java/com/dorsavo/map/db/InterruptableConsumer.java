/*
 * One-argument callback whose accept returns a boolean to its caller.
 */
package com.dorsavo.map.db;

	public interface InterruptableConsumer<O> {
		boolean accept(O o);
	}
