package com.dorsavo.patternquery;

import com.dorsavo.Cu;

public class Trigger {
	final Cu prefix;
	final boolean subspace;
	final TriggerAction action;

	public Trigger(Trigger path) {
		this(path.prefix, path.subspace, path.action);
	}

	public Trigger(Cu path, boolean subspace, TriggerAction action) {
		this.prefix = Cu.alloc(path);
		this.subspace = subspace;
		this.action = action;
	}

	/** Copies the prefix of this Trigger into prefixReceiver. */
	public void getCuPrefix(Cu prefixReceiver) {
		prefixReceiver.copyFrom(prefix);
	}

	/** Return the subspace choice of the Trigger. */
	public boolean isSubspace() {
		return subspace;
	}

	/** Return the action of the Trigger. */
	public TriggerAction getTriggerAction() {
		return action;
	}

	/**
	 * Whether c equals the prefix, or, for a subspace trigger, lies inside the
	 * prefix.
	 * 
	 * @param c
	 * @return true if the trigger matches c
	 */
	public boolean isMatchedBy(Cu c) {
		// A key shorter than the prefix can be neither equal to it nor inside it.
		if (c.length() < prefix.length())
			return false;
		int com = prefix.compareForPrefixLength(c);
		// com is the shared leading length. For a prefix of length 3, an equal c gives 3 for both
		// lengths, while a longer c sharing those 3 matches only a subspace trigger.
		if (com == prefix.length() && com == c.length())
			return true;
		if (subspace && com == prefix.length())
			return true;
		return false;
	}

	/**
	 * Whether c equals the prefix, or, for a subspace trigger, c is inside the
	 * prefix or the prefix is inside c.
	 * 
	 * @param c
	 * @return true if the trigger matches c
	 */
	public boolean isSubspaceMatchedBy(Cu c) {
		int com = prefix.compareForPrefixLength(c);
		if (com == prefix.length() && com == c.length())
			return true;
		if (!subspace)
			return false;
		if (com == prefix.length())
			return true;
		// Here c is a prefix of the trigger's prefix, so the subspace at c covers the trigger.
		if (com == c.length())
			return true;
		return false;
	}

	/**
	 * Whether this is not a subspace Trigger and c equals its prefix exactly.
	 * 
	 * @param c
	 * @return true if fired
	 */
	public boolean isSelectedExactlyBy(Cu c) {
		return !subspace && prefix.equals(c);
	}

	/**
	 * Whether the prefix of this Trigger lies inside the subspace given by c.
	 * 
	 * @param c
	 * @return true if fired
	 */
	public boolean isSelectedInSubspaceBy(Cu c) {
		// Unlike the other checks, this one ignores the subspace flag.
		int com = prefix.compareForPrefixLength(c);
		if (com == c.length()) // c is a prefix of the trigger's prefix, so it selects the trigger.
			return true;
		return false;
	}

	/**
	 * Does an exact item or a subspace given by c select this Trigger.
	 * 
	 * @param c
	 * @param fullKey true to check for an exact match
	 * @param inSubspace true to check for a subspace match
	 * @return true if either requested check matches
	 */
	boolean isSelectedBy(Cu c, boolean fullKey, boolean inSubspace) {
		if (fullKey && isSelectedExactlyBy(c))
			return true;
		if (inSubspace && isSelectedInSubspaceBy(c))
			return true;
		return false;
	}

	@Override
	public String toString() {
		return "Trigger[" + subspace + ", " + prefix + "]";
	}
}
