package com.dorsavo.map.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.dorsavo.SortedItemSpace;

public class DorsaVoMapTest {

    @Test
    public void nestedMapsSubMapsAndDescendingViews() {
        DorsaVoMap<Object, Object> root = new DorsaVoMap<>(new SortedItemSpace());
        DorsaVoMap<Long, String> names = root.getMap("names");
        for (long i = 1; i <= 5; i++)
            names.put(i, "n" + i);
        assertEquals("n3", names.get(3L));
        assertEquals(Arrays.asList(2L, 3L), new ArrayList<>(names.subMap(2L, 4L).keySet()));
        assertEquals(Arrays.asList(5L, 4L, 3L, 2L, 1L), new ArrayList<>(names.descendingMap().keySet()));
        assertEquals(Arrays.asList(4L, 3L), new ArrayList<>(names.descendingMap().subMap(4L, true, 2L, false).keySet()));
        assertEquals(5, names.size());
    }

    @Test
    public void byteArrayKeysTakeHeadMaps() {
        DorsaVoMap<Object, Object> root = new DorsaVoMap<>(new SortedItemSpace());
        DorsaVoMap<Object, Object> bytes = root.getMap("bytes");
        bytes.put(new byte[] { 1 }, "a");
        bytes.put(new byte[] { 2 }, "b");
        bytes.put(new byte[] { 3 }, "c");
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(bytes.headMap(new byte[] { 3 }).values()));
    }
}
