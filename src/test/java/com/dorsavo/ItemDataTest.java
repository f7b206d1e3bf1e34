package com.dorsavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ItemDataTest {

    @Test
    public void blobsAndClobsReadBackWhatWasWritten() throws Exception {
        SortedItemSpace s = new SortedItemSpace();
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        try (OutputStream out = new BinaryLongObjectOutputStream(s, Cu.alloc("blob"))) {
            out.write(bytes, 0, 6000);
            out.write(bytes, 6000, 4000);
        }
        byte[] back = new byte[10000];
        try (InputStream in = new BinaryLongObjectInputStream(s, Cu.alloc("blob"))) {
            int n = 0;
            for (int r; n < back.length && (r = in.read(back, n, back.length - n)) != -1;)
                n += r;
            assertEquals(10000, n);
            assertEquals(-1, in.read());
        }
        assertArrayEquals(bytes, back);

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3000; i++)
            text.append("line ").append(i).append('\n');
        try (Writer w = new CharacterLongObjectWriter(s, Cu.alloc("clob"))) {
            w.write(text.toString());
        }
        StringBuilder read = new StringBuilder();
        try (Reader r = new CharacterLongObjectReader(s, Cu.alloc("clob"))) {
            char[] buf = new char[777];
            for (int n; (n = r.read(buf, 0, buf.length)) != -1;)
                read.append(buf, 0, n);
        }
        assertEquals(text.toString(), read.toString());
    }

    @Test
    public void tokenFormatRoundTrips() throws Exception {
        Cu item = Cu.alloc().append(new EntityClass("Person")).append("a b").append(-12L).append(2.5)
                .append(true).append(new Date(86400000L)).append(new byte[] { 1, 2 }).append(new Attribute("name"))
                .append(new Index(3));
        String text = FormattedItemFormatter.formatItemWithTokens(item);
        Cu parsed = Cu.alloc();
        new FormattedItemParser(text).matchItemFormattedWithTokens(parsed);
        assertEquals(text, 0, parsed.compare(item));
    }

    @Test
    public void bufferedPacketsReachTheirOutputAndAPacketBufferInputReadsThem() throws Exception {
        SortedItemSpace target = new SortedItemSpace();
        BufferedItemOutput out = new BufferedItemOutput(target, 4000);
        for (long i = 0; i < 300; i++)
            out.insert("k", i);
        out.deleteSubspace(Cu.alloc("k").append(5L), true);
        out.flush();
        assertEquals(299, ItemViewsTest.forward(new ItemSubspace(target, "k")).size());

        byte[] packets = new byte[4000];
        int length = 0;
        for (long i = 0; i < 3; i++)
            length = ItemPacket.writeInsertPacket(Cu.alloc(i), packets, length);
        ItemPacketBufferItemInput in = new ItemPacketBufferItemInput(packets, 0, length);
        Cu c = Cu.alloc();
        for (long i = 0; i < 3; i++) {
            assertTrue(in.readItem(c));
            assertEquals(i, c.longAt(0));
        }
        assertFalse(in.readItem(c));
    }

    @Test
    public void transfersCopyMoveUniteAndSubtract() throws Exception {
        ItemTransfer transfer = new ItemTransfer();
        SortedItemSpace s = new SortedItemSpace();
        s.insert("a", 1L);
        s.insert("a", 2L);
        s.insert("b", 2L);
        s.insert("b", 3L);
        transfer.transfer(ItemTransfer.Operation.COPY_SAFELY, s, Cu.alloc("a"), s, Cu.alloc("c"), false, false, false, 4000);
        assertEquals(Arrays.asList(1L, 2L), ItemViewsTest.forward(new ItemSubspace(s, "c")));
        transfer.transfer(ItemTransfer.Operation.UNION, s, Cu.alloc("b"), s, Cu.alloc("c"), false, false, false, 4000);
        assertEquals(Arrays.asList(1L, 2L, 3L), ItemViewsTest.forward(new ItemSubspace(s, "c")));
        transfer.transfer(ItemTransfer.Operation.DIFFERENCE, s, Cu.alloc("a"), s, Cu.alloc("c"), false, false, false, 4000);
        assertEquals(Arrays.asList(3L), ItemViewsTest.forward(new ItemSubspace(s, "c")));
        transfer.transfer(ItemTransfer.Operation.MOVE_FORCED, s, Cu.alloc("b"), s, Cu.alloc("d"), false, false, false, 4000);
        assertEquals(Arrays.asList(2L, 3L), ItemViewsTest.forward(new ItemSubspace(s, "d")));
        assertTrue(ItemViewsTest.forward(new ItemSubspace(s, "b")).isEmpty());
        EntityClass person = new EntityClass("Person");
        s.insert("e", person, 1L);
        s.insert("e", 9L);
        transfer.transfer(ItemTransfer.Operation.COPY_FORCED, s, Cu.alloc("e"), s, Cu.alloc("f"), false, false, true, 4000);
        assertTrue(s.exists("f", person, 1L));
        assertFalse(s.exists("f", 9L));
    }
}
