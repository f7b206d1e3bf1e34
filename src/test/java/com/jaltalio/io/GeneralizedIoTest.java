/*
 * Round-trips data through two stream types. A ChunkedOutputStream writes an int, a long and a
 * string, and a ChunkedInputStream must read them back in order and then report end of stream.
 * ByteArrayRandomAccessFile is tested over temporary files. Positional channel writes and typed
 * writes must survive a flush and reopen. A file reopened with existing content and flushed twice
 * must overwrite its first byte in place, leaving its length unchanged.
 */
package com.jaltalio.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import org.junit.Test;

public class GeneralizedIoTest {

    @Test
    public void chunkedStreamsCarryDataTypesBothWays() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ChunkedOutputStream out = new ChunkedOutputStream(bytes, 5);
        out.writeInt(-2);
        out.writeLong(1L << 40);
        out.writeUTF("h\u00e9llo");
        out.close();
        ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(-2, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals("h\u00e9llo", in.readUTF());
        // A -1 here checks that no readable bytes remain after the three values.
        assertEquals(-1, in.read());
    }

    @Test
    public void channelOverBufferedFileWritesAtPositionsAndKeepsThemAcrossReopen() throws Exception {
        File f = File.createTempFile("gio", ".bin");
        f.deleteOnExit();
        ByteArrayRandomAccessFile file = new ByteArrayRandomAccessFile(f.getPath(), "rw");
        assertTrue(file.isWriteable());
        FileChannel channel = file.getChannel();
        channel.write(ByteBuffer.wrap(new byte[] {1, 2, 3}), 10);
        // Three bytes written at position 10 give 10 + 3 = 13, so a write past the end extends the
        // size.
        assertEquals(13, channel.size());
        channel.position(0);
        // After position(0) the short is expected at offset 0, which readShort on the reopened
        // file checks.
        file.writeShort(0x0102);
        file.flush();
        file.close();

        ByteArrayRandomAccessFile again = new ByteArrayRandomAccessFile(f.getPath(), "r");
        assertFalse(again.isWriteable());
        ByteBuffer read = ByteBuffer.allocate(3);
        // A positional read does not move the file pointer, so the readShort below still starts at
        // offset 0.
        assertEquals(3, again.getChannel().read(read, 10));
        assertEquals(3, read.get(2));
        assertEquals(0x0102, again.readShort());
        again.close();
    }

    @Test
    public void flushOfAReopenedFileRewritesItInPlace() throws Exception {
        File f = File.createTempFile("gio", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        ByteArrayRandomAccessFile file = new ByteArrayRandomAccessFile(f.getPath(), "rw");
        file.write(9);
        file.flush();
        // The second flush must neither write the byte again nor append, so the file stays three
        // bytes long.
        file.flush();
        file.close();
        assertArrayEquals(new byte[] {9, 2, 3}, Files.readAllBytes(f.toPath()));
    }
}
