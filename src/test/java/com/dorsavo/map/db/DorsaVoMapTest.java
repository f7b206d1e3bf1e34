package com.dorsavo.map.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.dorsavo.Attribute;
import com.dorsavo.EntityClass;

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

    /** The calls of ClientServerExample's local half, over an in-memory space. */
    @Test
    public void setsTuplesAndNestedSumsOfTheTreeExample() throws Exception {
        EntityClass trees = new EntityClass("Trees"), location = new EntityClass("NurseryLocation");
        Attribute leafType = new Attribute("leafType"), nursery = new Attribute("nursery");
        Attribute quantity = new Attribute("quantityOnHand");
        SortedItemSpace db = new SortedItemSpace();
        db.insert(trees, "oak", leafType, "deciduous");
        db.insert(trees, "red fir", leafType, "conifer");
        db.insert(trees, "larch", leafType, "deciduous");
        db.insert(trees, "larch", leafType, "conifer");
        DorsaVoMap m = new DorsaVoMap(db);
        assertEquals(Arrays.asList("larch", "oak", "red fir"), new ArrayList<>(m.getSet(trees)));
        m.add(trees, "oak", "red", leafType, "deciduous");
        List<List<Object>> tuples = new ArrayList<>();
        for (Object[] t : (DorsaVoSet<Object[]>) m.getTupleSet(trees))
            tuples.add(Arrays.asList(t));
        assertEquals(Arrays.asList(Arrays.asList("larch"), Arrays.asList("oak"), Arrays.asList("oak", "red"),
                Arrays.asList("red fir")), tuples);
        assertEquals(Arrays.asList("conifer", "deciduous"), new ArrayList<>(m.getStringSet(trees, "larch", leafType)));
        m.add(trees, "oak", nursery, location, "US", "California", "Aptos", quantity, 3);
        m.add(trees, "oak", "red", nursery, location, "US", "California", "Capitola", quantity, 5);
        long total = 0;
        DorsaVoMap forOak = m.getStringMap(trees).getTupleMap("oak");
        for (Object[] term : (DorsaVoSet<Object[]>) forOak.keyTupleSet()) {
            DorsaVoMap forTerm = forOak.getAttributeMap((Object) term).getEntityClassMap(nursery).getTupleMap(location);
            for (Object[] place : (DorsaVoSet<Object[]>) forTerm.keyTupleSet())
                total += forTerm.getAttributeMap((Object) place).getLongWithDefault(0, quantity);
        }
        assertEquals(8, total);
    }
}
