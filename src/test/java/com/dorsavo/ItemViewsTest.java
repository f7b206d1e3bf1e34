package com.dorsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ItemViewsTest {

    static SortedItemSpace space(Object... firstComponents) throws Exception {
        SortedItemSpace s = new SortedItemSpace();
        for (Object o : firstComponents)
            s.insert(o);
        return s;
    }

    static List<Object> forward(ItemSpace s) throws Exception {
        List<Object> result = new ArrayList<>();
        Cu c = Cu.alloc();
        while (s.next(c))
            result.add(c.componentAt(0));
        return result;
    }

    static List<Object> backward(ItemSpace s) throws Exception {
        List<Object> result = new ArrayList<>();
        Cu c = Cu.alloc().append(Long.MAX_VALUE);
        while (s.previous(c))
            result.add(c.componentAt(0));
        return result;
    }

    @Test
    public void rangeItemSpaceReturnsAnInclusiveBoundFromOutsideTheRange() throws Exception {
        SortedItemSpace base = space(5L, 7L, 9L);
        Cu five = Cu.alloc(5L), nine = Cu.alloc(9L);
        assertEquals(Arrays.asList(5L, 7L), forward(new RangeItemSpace(base, five, nine)));
        assertEquals(Arrays.asList(9L, 7L), backward(new RangeItemSpace(base, five, false, nine, true)));
        assertEquals(Arrays.asList(7L), forward(new RangeItemSpace(base, five, false, nine, false)));
    }

    @Test
    public void itemSubspaceStripsItsPrefixAndLeavesTheCallersCuAlone() throws Exception {
        SortedItemSpace base = new SortedItemSpace();
        base.insert("a", 1L);
        base.insert("a", 2L);
        base.insert("b", 3L);
        Cu prefix = Cu.alloc("a");
        ItemSubspace sub = new ItemSubspace(base, prefix, 0);
        prefix.append("more");
        assertEquals(Arrays.asList(1L, 2L), forward(sub));
        sub.insert(Cu.alloc(4L));
        assertTrue(base.exists("a", 4L));
    }

    @Test
    public void itemSpaceIteratorListsEveryEntityIdOfAClass() throws Exception {
        EntityClass person = new EntityClass("Person");
        Attribute name = new Attribute("name");
        SortedItemSpace s = new SortedItemSpace();
        s.insert(person, "x", name, "X");
        s.insert(person, 2L, name, "Two");
        s.insert(person, 2L, new Attribute("age"), 9L);
        s.insert(person, 10L, name, "Ten");
        List<Object> ids = new ArrayList<>();
        for (ItemSpaceIterator i = new ItemSpaceIterator(s, person); i.hasNext();)
            ids.add(i.next());
        assertEquals(Arrays.asList("x", 2L, 10L), ids);
    }

    @Test
    public void entityClassClearDeletesTheAttributesValues() throws Exception {
        EntityClass person = new EntityClass("Person");
        Attribute name = new Attribute("name");
        Attribute age = new Attribute("age");
        SortedItemSpace s = new SortedItemSpace();
        s.insert(person, 1L, name, "Bob");
        s.insert(person, 1L, name, "Robert");
        s.insert(person, 1L, age, 40L);
        person.clear(s, Cu.alloc(1L), name);
        assertFalse(s.exists(person, 1L, name, "Bob"));
        assertFalse(s.exists(person, 1L, name, "Robert"));
        assertTrue(s.exists(person, 1L, age, 40L));
    }

    @Test
    public void packetsCarryInsertDeleteAndDeleteSubspaceToTheReader() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamItemOutput out = new OutputStreamItemOutput(bytes);
        out.insert("c", 1L);
        out.delete("b", 1L);
        out.deleteSubspace(Cu.alloc("a"), true);
        out.flush();
        SortedItemSpace target = new SortedItemSpace();
        target.insert("a", 1L);
        target.insert("a", 2L);
        target.insert("b", 1L);
        target.insert("b", 2L);
        byte[] b = bytes.toByteArray();
        target.writeItems(b, 0, b.length);
        assertEquals(Arrays.asList("b", "c"), forward(target));
        assertFalse(target.exists("a", 2L));
        assertFalse(target.exists("b", 1L));
    }

    @Test
    public void inputStreamItemInputFillsTheCallersRangeOnly() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamItemOutput out = new OutputStreamItemOutput(bytes);
        for (long i = 0; i < 50; i++)
            out.insert("item", i);
        InputStreamItemInput in = new InputStreamItemInput(new ByteArrayInputStream(bytes.toByteArray()));
        SortedItemSpace target = new SortedItemSpace();
        byte[] buf = new byte[200];
        for (int n; (n = in.readItems(buf, 7, 100)) != -1;) {
            assertTrue(n > 0 && n <= 100);
            target.writeItems(buf, 7, n);
        }
        Cu c = Cu.alloc("item");
        int count = 0;
        while (target.next(c, 0))
            count++;
        assertEquals(50, count);
    }
}
