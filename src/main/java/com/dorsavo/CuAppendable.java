package com.dorsavo;

/**
 * An object that knows how to append itself to a Cu as one or more
 * components.
 */
public interface CuAppendable {
	void appendTo(Cu cu);
}
