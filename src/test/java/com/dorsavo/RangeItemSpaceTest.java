package com.dorsavo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class RangeItemSpaceTest {

	/**
	 * compareAndSet writes through the view only where insert would: not when the view is
	 * unmodifiable, nor outside its range when outside writes are refused.
	 */
	@Test
	public void compareAndSetKeepsTheModifiableFlagAndTheRange() throws Exception {
		try (Cu b = Cu.alloc("b"); Cu c = Cu.alloc("c"); Cu x = Cu.alloc("x")) {
			RangeItemSpace unmodifiable = new RangeItemSpace(new EmptyItemSpace(), b, c, false, true, false);
			try {
				unmodifiable.compareAndSet(b, null, false, true, false, 0);
				fail("compareAndSet wrote through an unmodifiable view");
			} catch (IOException expected) {
			}
			RangeItemSpace inRangeOnly = new RangeItemSpace(new EmptyItemSpace(), b, c, true, false, false);
			assertFalse(inRangeOnly.compareAndSet(x, null, false, true, false, 0));
		}
	}
}
