package com.dorsavo.patternquery;

import com.dorsavo.Cu;
import com.dorsavo.ItemSpace;

import java.io.IOException;

/**
 * Base class whose defaults pass everything through. An override that returns false keeps the
 * input or cursor from reaching the output stage.
 */
public class TriggerAction {
	/**
	 * Called for a mutation that matched the trigger. Derived classes override it
	 * to do the needed work. This default does nothing.
	 * 
	 * @param s        the cursor on source data.
	 * @param isInsert true if data is being inserted.
	 * @param base     the base space.
	 * @param out      the trigger item space.
	 * @param trig     the trigger that matched.
	 * @return true if the input passes on to the output stage
	 */
	public boolean executeMutation(Cu s, boolean isInsert, ItemSpace base, TriggerItemSpace out, Trigger trig) throws IOException {

		// Always true, so the mutation passes on unchanged.
		return true;
	}

	/**
	 * Called for a move that matched the trigger. Derived classes override it to
	 * do the needed work. This default does nothing.
	 * 
	 * @param s         the cursor
	 * @param prefixLength the move's prefix length
	 * @param inclusive
	 * @param forward
	 * @param locate
	 * @param count     the move's result, 0 before the base move
	 * @param preMove   true before the base move, false after it
	 * @param base      the base space.
	 * @param out       the trigger item space.
	 * @param trig      the trigger that matched.
	 * @return true if the cursor passes on to the output stage
	 */
	public boolean executeMove(Cu s, int prefixLength, boolean inclusive, boolean forward, boolean locate, int count,
			boolean preMove, ItemSpace base, TriggerItemSpace out, Trigger trig) throws IOException {
		// Always true, so the move passes on unchanged.
		return true;
	}
}
