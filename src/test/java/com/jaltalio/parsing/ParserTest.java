/*
 * Checks Parser's matching of signed numbers and its flexible ISO date-time matching. A zone name
 * or an am/pm suffix must be consumed entirely, so that matchEOF succeeds afterwards.
 */
package com.jaltalio.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class ParserTest {

    @Test
    public void matchLongReadsSignedNumbers() throws Exception {
        Parser p = new Parser("-42 +7 -x");
        assertTrue(p.matchLong());
        assertEquals(-42, p.getMatchedLong());
        p.matchWhiteSpace();
        assertTrue(p.matchLong());
        assertEquals(7, p.getMatchedLong());
        p.matchWhiteSpace();
        // A sign with no digit after it is not a number and is left unread.
        assertFalse(p.matchLong());
        assertTrue(p.match("-x"));
    }

    @Test
    public void timeZoneUtcIsReadWhole() throws Exception {
        Parser p = new Parser("2012-02-26T11:17:50UTC");
        assertTrue(p.matchFlexibleISODateTime());
        assertTrue(p.matchEOF());
        // The expected value is fixed epoch milliseconds, so the check holds whatever the JVM's
        // default zone is.
        assertEquals(1330255070000L, p.getMatchedDate().getTime());
    }

    @Test
    public void amAndPmSuffixesAreReadWhole() throws Exception {
        // Each pair is an input suffix and the expected 24-hour hour: 12am maps to 0, 12pm stays
        // 12 and 1pm becomes 13.
        for (String[] time : new String[][] { {"10am", "10"}, {"12pm", "12"}, {"12am", "0"}, {"1pm", "13"} }) {
            Parser p = new Parser("2012-02-26T" + time[0]);
            assertTrue(p.matchFlexibleISODateTime());
            assertTrue(time[0], p.matchEOF());
            // Calendar.getInstance uses the default zone, so a time parsed without a zone must be
            // taken as local time for the hour to match.
            Calendar cal = Calendar.getInstance();
            cal.setTime(p.getMatchedDate());
            assertEquals(time[0], Integer.parseInt(time[1]), cal.get(Calendar.HOUR_OF_DAY));
        }
    }
}
