package com.dorsavo;

/**
 * Something that can be set to an item: from a Cu, taking the part from an
 * offset on, or from an object appended as components.
 */
public interface ItemHolder extends CuAppendable {
	/** Sets the item from the part of cu from offset on; returns the length of cu. */
	int setItem(Cu cu, int offset);

	void setItem(Object item);
}
