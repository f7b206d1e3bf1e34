/*
 * Defines exactly three transaction states as shared constants; the private constructor prevents
 * others, so states can be compared by identity.
 */
package com.dorsavo;

public class Status {
	String label;

	public static final Status NO_TRANSACTION = new Status("NO_TRANSACTION");
	public static final Status ACTIVE = new Status("ACTIVE_TRANSACTION");
	public static final Status COMMITTED = new Status("COMMITTED_TRANSACTION");

	private Status(String label) {
		this.label = label;
	}

	public String toString() {
		return label;
	}
}
