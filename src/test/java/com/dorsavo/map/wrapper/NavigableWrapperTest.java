/*
 * Checks two wrapper behaviours over standard sorted collections. An iterator's remove after
 * hasNext still deletes the element that next returned. A sub-map bounded at one end only still
 * narrows correctly through headMap and tailMap.
 */
package com.dorsavo.map.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import org.junit.Test;

public class NavigableWrapperTest {
    @Test
    public void iteratorRemoveAfterHasNextRemovesLastReturned() {
        TreeSet<Integer> set = new TreeSet<>(Arrays.asList(1, 2, 3));
        NavigableSetIterator<Integer> it = new NavigableSetIterator<>(set);
        assertEquals(Integer.valueOf(1), it.next());
        // hasNext may look ahead to the following element, yet remove must still act on 1, the one
        // next returned, and not on 2.
        assertTrue(it.hasNext());
        it.remove();
        assertEquals(Arrays.asList(2, 3), new ArrayList<>(set));
        assertEquals(Integer.valueOf(2), it.next());
    }

    @Test
    public void subMapWithOneOpenBoundGivesHeadAndTailMaps() {
        ConcurrentSkipListMap<Integer, String> map = new ConcurrentSkipListMap<>();
        for (int i = 1; i <= 4; i++)
            map.put(i, "v" + i);
        // Null lower bound leaves the range open below; with upper bound 3 inclusive, headMap(2,
        // true) keeps keys 1 and 2.
        assertEquals(Arrays.asList(1, 2),
                new ArrayList<>(new ConcurrentNavigableMapWrapperSubMap<>(map, null, false, 3, true).headMap(2, true).keySet()));
        // Lower bound 2 inclusive and no upper bound; tailMap(3, true) then keeps 3 and 4.
        assertEquals(Arrays.asList(3, 4),
                new ArrayList<>(new ConcurrentNavigableMapWrapperSubMap<>(map, 2, true, null, false).tailMap(3, true).keySet()));
    }
}
