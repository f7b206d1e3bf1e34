package com.dorsavo;

/**
 * The callback that a Transaction is given: called before the transaction
 * completes and after it has completed with its status.
 */
public interface Synchronization {
	void beforeCompletion();

	void afterCompletion(int status);
}
