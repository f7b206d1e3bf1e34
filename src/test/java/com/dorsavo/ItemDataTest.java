/*
 * Checks that an item built from mixed values survives formatting with tokens and parsing back. It
 * also checks that a failed decrementSuffix leaves the item equal to its earlier copy.
 */
package com.dorsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.junit.Test;

public class ItemDataTest {
    @Test
    public void tokenFormatRoundTrips() throws Exception {
        Cu item = Cu.alloc().append(new EntityClass("Person")).append("a b").append(-12L).append(2.5)
                .append(true).append(new Date(86400000L)).append(new byte[] { 1, 2 }).append(new Attribute("name"))
                .append(new Index(3));
        String text = FormattedItemFormatter.formatItemWithTokens(item);
        Cu parsed = Cu.alloc();
        new FormattedItemParser(text).matchItemFormattedWithTokens(parsed);
        // The formatted text is the failure message, so a mismatch shows what was written.
        assertEquals(text, 0, parsed.compare(item));
    }

    /** Decrementing a suffix of zero chars underflows; the prefix before it stays as it is. */
    @Test
    public void decrementSuffixLeavesThePrefix() {
        Cu item = Cu.alloc().append(new char[] { 0 });
        // The copy is taken before the call, so the item can be compared with its earlier state.
        Cu copy = Cu.alloc(item);
        assertFalse(item.decrementSuffix(2));
        assertEquals(0, item.compare(copy));
    }
}
