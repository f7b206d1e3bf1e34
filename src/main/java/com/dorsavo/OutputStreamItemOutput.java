/*
 * Encodes each insert, delete, deleteSubspace and update as a packet built by
 * ItemPacket.writePacket. It uses one reused buffer sized to the maximum packet length, then
 * writes just the filled part to the stream. Bytes that are already encoded pass straight through
 * writeItems, and close and flush are forwarded.
 */
package com.dorsavo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class outputs packets to an OutputStream.
 */
public class OutputStreamItemOutput extends ItemOutput {
    public OutputStreamItemOutput(OutputStream out) {
        super();
        this.out = out;
    }

    @Override
    public void insert(Cu cursor) throws IOException {
        this.writeItem(cursor, ItemPacket.INSERT_OPCODE, 0, false);
    }

    @Override
    public void delete(Cu cursor) throws IOException {
        this.writeItem(cursor, ItemPacket.DELETE_OPCODE, 0, false);
    }

    @Override
    public void deleteSubspace(Cu cursor, boolean isDeletingPrefix) throws IOException {
        this.writeItem(cursor, ItemPacket.DELETE_SUBSPACE_OPCODE, 0, isDeletingPrefix);
    }

    @Override
    public void update(Cu cursor, int prefixLength, boolean isDeletingPrefix) throws IOException {
        this.writeItem(cursor, ItemPacket.UPDATE_OPCODE, prefixLength, isDeletingPrefix);
    }

    /**
     * code carries prefixLength for updates and 0 otherwise; boolVal carries isDeletingPrefix. len
     * is the packet size writePacket reports, so only the bytes it filled are written.
     */
    private void writeItem(Cu cursor, int packetType, int code, boolean boolVal) throws IOException {
        int len = ItemPacket.writePacket(packetType, boolVal, code, cursor, buffer, 0);
        out.write(buffer, 0, len);
    }

    @Override
    public void writeItems(byte[] bytes, int startPos, int len) throws IOException {
        out.write(bytes, startPos, len);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
    
    @Override
    public void flush() throws IOException {
        out.flush();
    }
    
    @Override
    public long getMemoryUsageBytes() {
        return MEMORY_USAGE_BYTES;
    }
    
    /**
     * Estimated memory used by one instance, in bytes.
     */
    public final static int MEMORY_USAGE_BYTES = 3618;
 
    private OutputStream out;
    private byte[] buffer = new byte[ItemPacket.MAX_PACKET_LENGTH_BYTES];
}
