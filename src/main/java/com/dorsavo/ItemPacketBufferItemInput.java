/*
 * Serves Items from a window of a byte array holding ItemPackets, moving off forward and shrinking
 * len by each complete packet consumed, either one Item at a time through readItem or as raw
 * packet bytes through readItems.
 */
package com.dorsavo;

import java.io.IOException;

public class ItemPacketBufferItemInput extends ItemInput {

    byte[] buf;
    int off;
    int len;
    boolean closed;

    public ItemPacketBufferItemInput(byte[] buf) {
        // The window starts empty, so reads report nothing until setBuffer supplies a length.
        this(buf, 0, 0);
    }

    public ItemPacketBufferItemInput(byte[] buf, int off, int len) {
        setBuffer(buf, off, len);
    }

    public void setBuffer(byte[] buf, int off, int len) {
        if (buf == null) {
            throw new NullPointerException();
        }
        this.buf = buf;
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new IllegalArgumentException("off < 0 or len < 0 or off + len > buff.length");
        }
        this.off = off;
        this.len = len;
        this.closed = false;
    }

    @Override
    public boolean readItem(Cu cu) throws IOException {
        // -1 means the header or body does not fit in the remaining len; a bad header checksum
        // throws instead.
        int i = ItemPacket.skipItem(buf, off, len);
        if (i == -1) {
            return false;
        }
        int op = ItemPacket.getOpcode(buf, off, len);
        if (op != ItemPacket.INSERT_OPCODE) {
            throw new IOException("Non-insert opcode in ItemPacket being read: op=" + op);
        }
        ItemPacket.getCu(buf, off, len, cu);
        len -= i;
        off += i;
        return true;
    }

    @Override
    public int readItems(byte[] buf, int off, int len) throws IOException {
        // Only whole packets are counted, spanning at most the caller's len; the fields move only
        // after the copy succeeds.
        int c = ItemPacket.skipItems(this.buf, this.off, this.len, len);
        if (c == -1) {
            return -1;
        }
        System.arraycopy(this.buf, this.off, buf, off, c);
        this.off += c;
        this.len -= c;
        return c;
    }
}
