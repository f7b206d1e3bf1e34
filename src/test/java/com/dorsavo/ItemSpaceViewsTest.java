package com.dorsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ItemSpaceViewsTest {

    static SortedItemSpace longs(long... values) throws IOException {
        SortedItemSpace s = new SortedItemSpace();
        for (long v : values)
            s.insert(v);
        return s;
    }

    @Test
    public void bufferedSpacesReadWhatIsWrittenThroughThem() throws Exception {
        SortedItemSpace base = longs(1, 3);
        BufferedItemSpace buffered = new BufferedItemSpace(base);
        buffered.insert(Cu.alloc(2L));
        buffered.delete(Cu.alloc(3L));
        assertEquals(Arrays.asList(1L, 2L), ItemViewsTest.forward(buffered));
        buffered.flush();
        assertEquals(Arrays.asList(1L, 2L), ItemViewsTest.forward(base));
        SortedItemSpace many = new SortedItemSpace();
        for (long i = 0; i < 500; i++)
            many.insert(i);
        assertEquals(500, ItemViewsTest.forward(new RangeBufferedItemSpace(many, 4000)).size());
    }

    @Test
    public void deltaSpaceKeepsChangesOutOfItsBase() throws Exception {
        SortedItemSpace base = longs(1, 2, 3);
        DeltaItemSpace delta = new DeltaItemSpace(base, new SortedItemSpace(), new SortedItemSpace());
        delta.insert(Cu.alloc(4L));
        delta.delete(Cu.alloc(2L));
        assertEquals(Arrays.asList(1L, 3L, 4L), ItemViewsTest.forward(delta));
        assertEquals(Arrays.asList(1L, 2L, 3L), ItemViewsTest.forward(base));
    }

    @Test
    public void andOrSpacesIntersectAndUnite() throws Exception {
        SortedItemSpace a = longs(1, 2, 3), b = longs(2, 3, 4);
        OrSpace or = new OrSpace();
        or.add(a).add(b);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ItemViewsTest.forward(or));
        AndSpace and = new AndSpace();
        and.add(a).add(b);
        assertEquals(Arrays.asList(2L, 3L), ItemViewsTest.forward(and));
        AndSpace andNot = new AndSpace();
        andNot.add(a).add(b, false);
        assertEquals(Arrays.asList(1L), ItemViewsTest.forward(andNot));
    }

    @Test
    public void readOnlyIndirectNoisyAndEmptySpaces() throws Exception {
        SortedItemSpace base = longs(1, 2);
        ReadOnlyItemSpace readOnly = new ReadOnlyItemSpace(base);
        assertEquals(Arrays.asList(1L, 2L), ItemViewsTest.forward(readOnly));
        readOnly.insert(Cu.alloc(3L));
        readOnly.setIsThrowingExceptionsOnUpdates(true);
        try {
            readOnly.delete(Cu.alloc(1L));
            fail();
        } catch (IOException expected) {
        }
        assertEquals(Arrays.asList(1L, 2L), ItemViewsTest.forward(base));
        assertEquals(Arrays.asList(1L, 2L), ItemViewsTest.forward(new IndirectItemSpace(base)));
        assertEquals(Arrays.asList(1L, 2L), ItemViewsTest.forward(new NoisyItemSpace("n", base)));
        assertTrue(ItemViewsTest.forward(new EmptyItemSpace()).isEmpty());
    }

    @Test
    public void entityItemSpaceGivesEachEntityOnce() throws Exception {
        EntityClass person = new EntityClass("Person");
        Attribute name = new Attribute("name"), age = new Attribute("age");
        SortedItemSpace s = new SortedItemSpace();
        s.insert(person, 1L, name, "A");
        s.insert(person, 1L, age, 5L);
        s.insert(person, 2L, name, "B");
        assertEquals(Arrays.asList(1L, 2L), ItemViewsTest.forward(new EntityItemSpace(s, person)));
    }
}
