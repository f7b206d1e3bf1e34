/*
 * Pairs an ItemSpace with a boolean for use as a hash key, equal only when both the flag and the
 * space match.
 */
package com.dorsavo;

class SpaceFlagKey {
	ItemSpace space;
	boolean flag;

	SpaceFlagKey(ItemSpace space, boolean flag) {
		this.space = space;
		this.flag = flag;
	}

	public int hashCode() {
		// Different multipliers make the true and false keys of one space usually hash apart.
		return space.hashCode() * (flag ? 821 : 823);
	}

	public boolean equals(Object obj) {
		if (obj instanceof SpaceFlagKey) {
			SpaceFlagKey other = (SpaceFlagKey) obj;
			return other.flag == flag && other.space.equals(space);
		} else
			return false;
	}

	public String toString() {
		return (flag ? "" : "!") + space;
	}
}
