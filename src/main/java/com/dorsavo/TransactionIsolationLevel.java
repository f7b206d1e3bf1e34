/*
 * Provides two shared isolation levels, each holding a number and a label. forLevel maps the
 * numbers 2 and 4 back to READ_COMMITTED and SERIALIZABLE and throws for any other value, and
 * toString returns the label.
 */
package com.dorsavo;

public class TransactionIsolationLevel {
	int level;
	String label;

	public int getLevel() {
		return level;
	}

	public static TransactionIsolationLevel forLevel(int level) {
		// Returns the existing instances, so levels obtained from forLevel compare equal by
		// identity with the constants.
		if (level == 2)
			return READ_COMMITTED;
		else if (level == 4)
			return SERIALIZABLE;
		else
			throw new RuntimeException("Unrecognized transaction isolation level: " + level);
	}

	private TransactionIsolationLevel(int level, String label) {
		this.level = level;
		this.label = label;
	}

	public static TransactionIsolationLevel READ_COMMITTED = new TransactionIsolationLevel(2,
	        "READ COMMITTED");
	public static TransactionIsolationLevel SERIALIZABLE = new TransactionIsolationLevel(4,
	        "SERIALIZABLE");

	public String toString() {
		return label;
	}
}
