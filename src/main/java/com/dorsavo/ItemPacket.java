package com.dorsavo;

import java.io.IOException;

/**
 * The ItemPacket format: a 10-byte header followed by the content of one Item.
 * Header layout: opcode (2 bytes), flags or extension (2 bytes, bit 0 is the
 * deleting-prefix flag), prefix length (2 bytes), content length in bytes
 * (2 bytes), and a checksum over the first 8 header bytes (2 bytes).
 * <p>
 * A set of methods gets parameters and writes ItemPackets.
 */
public class ItemPacket {

    /**
     * Opcodes are written as two big-endian bytes; getOpcode accepts 100 through MAX_OPCODE, 1000.
     */
    public static final int INSERT_OPCODE = 100;
    public static final int DELETE_OPCODE = 101;
    public static final int DELETE_SUBSPACE_OPCODE = 102;
    public static final int UPDATE_OPCODE = 103;
    public static final int META_OPCODE = 104;

    public static final int MIN_OPCODE = INSERT_OPCODE;
    public static final int MAX_OPCODE = 1000;

    /**
     * A header takes 10 bytes including opcode, flags, prefix length, content
     * length and checksum.
     */
    public static final int HEADER_LENGTH_BYTES = 10;

    /**
     * Subtracted in getCu's limit. Content read into a Cu may be at most 3582 - 256 - 10 = 3316
     * bytes, below MAX_CONTENT_LENGTH_BYTES of 3572.
     */
    public static final int EXPANSION_ROOM_BYTES = 256;

    public static final int MAX_PACKET_LENGTH_BYTES = 3582;

    public static final int MAX_CONTENT_LENGTH_BYTES = MAX_PACKET_LENGTH_BYTES - HEADER_LENGTH_BYTES;

    /**
     * Get the length of the ItemPacket at off, or -1 if it does not fit
     * completely in len.
     */
    public static int skipItem(byte[] buf, int off, int len) {

        // The caller's range must lie inside buf. A range outside it throws, whereas a merely
        // short range returns -1.
        if (off + len > buf.length) {
            throw new RuntimeException("buffer overrun: bufLen=" + buf.length + " off=" + off + " len=" + len);
        }

        if (len < HEADER_LENGTH_BYTES) {
            return -1;
        }

        int off2 = off;

        // skip opcode, flags and prefix length
        off2 += 6;

        // len
        int len2 = (buf[off2++] & 0xff) << 8 | (buf[off2++] & 0xff);
        int xik2 = (buf[off2++] & 0xff) << 8 | (buf[off2++] & 0xff);

        // check the checksum
        int xik1 = calculateIPChecksumFromRFC1071(buf, off2 - HEADER_LENGTH_BYTES, 8);
        // The length is only used after the checksum over the first 8 header bytes matches.
        if (xik1 != xik2) {
            throw new IllegalArgumentException("bad checksum in ItemPacket");
        }

        // Example: content length 12 gives a 22-byte packet; with only 20 bytes remaining this
        // returns -1.
        int itemLen = HEADER_LENGTH_BYTES + len2;

        if (itemLen > len) {
            return -1;
        } else {
            return itemLen;
        }
    }

    /**
     * Return the packet length required to encode this Cu.
     */
    public static int getPacketLength(Cu cu) {
        // Each Cu element takes two bytes, so a Cu of length 5 needs 10 + 10 = 20 bytes. This is
        // the room writePacket needs in the destination.
        return HEADER_LENGTH_BYTES + (cu.length() << 1);
    }

    public static int getOpcode(byte[] buf, int off, int len) {
        if (len < HEADER_LENGTH_BYTES) {
            throw new RuntimeException("buffer overrun: Item header does not fit in buffer");
        }

        if (off + len > buf.length) {
            throw new RuntimeException("buffer overrun: buff.length=" + buf.length + " off=" + off + " len=" + len);
        }

        int off2 = off;
        int op = (buf[off2++] & 0xff) << 8 | (buf[off2++] & 0xff);

        if (op < MIN_OPCODE || op > MAX_OPCODE) {
            throw new RuntimeException("Illegal Opcode: " + op);
        }

        return op;
    }

    public static int getExtension1(byte[] buf, int off, int len) {
        if (len < HEADER_LENGTH_BYTES) {
            throw new RuntimeException("buffer overrun: Item header does not fit in buffer");
        }
        if (off + len > buf.length) {
            throw new RuntimeException("buffer overrun: bufLen=" + buf.length + " off=" + off + " len=" + len);
        }
        // Returns the whole 16-bit flags field; getIsDeletingPrefix looks only at bit 0 of the
        // same two bytes.
        int off2 = off + 2;
        return ((buf[off2++] & 0xff) << 8) | (buf[off2++] & 0xff);
    }

    public static boolean getIsDeletingPrefix(byte[] buf, int off, int len) {
        if (len < HEADER_LENGTH_BYTES) {
            throw new RuntimeException("buffer overrun: Item header does not fit in buffer");
        }
        if (off + len > buf.length) {
            throw new RuntimeException("buffer overrun: bufLen=" + buf.length + " off=" + off + " len=" + len);
        }
        int off2 = off + 2;
        return (1 & (((buf[off2++] & 0xff) << 8) | (buf[off2++] & 0xff))) != 0;
    }

    public static int getPrefixLength(byte[] buf, int off, int len) {
        if (len < HEADER_LENGTH_BYTES) {
            throw new RuntimeException("buffer overrun: Item header does not fit in buffer");
        }
        if (off + len > buf.length) {
            throw new RuntimeException("buffer overrun: bufLen=" + buf.length + " off=" + off + " len=" + len);
        }
        int off2 = off + 4;
        return ((buf[off2++] & 0xff) << 8) | (buf[off2++] & 0xff);
    }

    public static int getItemLength(byte[] buf, int off, int len) {
        if (len < HEADER_LENGTH_BYTES) {
            throw new RuntimeException("buffer overrun: Item header does not fit in buffer");
        }
        if (off + len > buf.length) {
            throw new RuntimeException("buffer overrun: bufLen=" + buf.length + " off=" + off + " len=" + len);
        }
        int off2 = off + 6;
        int i2b = (buf[off2++] & 0xff) << 8 | (buf[off2++] & 0xff);
        // Bytes 6-7 hold the content size in bytes, and an odd count cannot be whole Cu elements.
        // Example: 20 bytes gives length 10.
        if ((i2b & 1) != 0) {
            throw new RuntimeException("Item in ItemPacket has odd length");
        }
        return (i2b >> 1);
    }

    public static int getContentLength(byte[] buf, int off, int len) {
        if (len < HEADER_LENGTH_BYTES) {
            throw new RuntimeException("buffer overrun: Item header does not fit in buffer");
        }
        if (off + len > buf.length) {
            throw new RuntimeException("buffer overrun: bufLen=" + buf.length + " off=" + off + " len=" + len);
        }
        int off2 = off + 6;
        // Raw byte count, without the even-length check done by getItemLength.
        return ((buf[off2++] & 0xff) << 8) | (buf[off2++] & 0xff);
    }

    public static int getCu(byte[] buf, int off, int len, Cu result) {

        if (len < HEADER_LENGTH_BYTES) {
            throw new RuntimeException("buffer overrun: Item header does not fit in buffer");
        }
        if (off + len > buf.length) {
            throw new RuntimeException("buffer overrun: bufLen=" + buf.length + " off=" + off + " len=" + len);
        }

        int off2 = off + 6;
        int contentLen = (buf[off2++] & 0xff) << 8 | (buf[off2++] & 0xff);
        if ((contentLen & 1) != 0) {
            throw new RuntimeException("Odd length for Item in ItemPacket");
        }
        // 3582 - 256 - 10 = 3316 bytes is the largest content accepted into a Cu.
        if (contentLen > MAX_PACKET_LENGTH_BYTES - EXPANSION_ROOM_BYTES - HEADER_LENGTH_BYTES) {
            throw new RuntimeException("Item in ItemPacket too long for Cu");
        }
        off2 += 2; // skip checksum

        // The result is cleared first, so nothing of its previous contents survives. The checksum
        // is not verified here.
        result.clear().putDirect(0, buf, off2, contentLen);
        return HEADER_LENGTH_BYTES + contentLen;
    }

    /**
     * Get the length of the complete ItemPackets in the buff starting at off
     * that fit within the smaller of len and maxLen.
     *
     * @param buf A byte buffer holding a list of zero or more ItemPackets
     * @param off The offset for examination, can't be beyond the bounds of the
     * buffer
     * @param len The length for examination
     * @param maxLen The maximum length to span; must not be negative
     * @return The length spanned from off (<=maxLen), or -1 if none
     */
    public static int skipItems(byte[] buf, int off, int len, int maxLen) throws IOException {

        if (maxLen < 0) {
            throw new RuntimeException("maxLen < 0: maxLen=" + maxLen);
        }
        
        int off2 = off;
        if (off2 + len > buf.length) {
            throw new RuntimeException("buffer overrun: bufLen=" + buf.length + " off=" + off2 + " len=" + len);
        }

        // Scanning stops at the smaller of len and maxLen.
        int end = off2 + ((len < maxLen) ? len : maxLen);

        // only complete ItemPackets are counted
        int off3 = off2, xikCh;
        // A packet whose header fits but whose content crosses end is not counted. off2 stays at
        // the end of the last whole packet.
        while (off3 + HEADER_LENGTH_BYTES <= end) { // the header fits
            // skip opcode, flags and prefix length
            off3 += 6;

            // len
            int len2 = (buf[off3++] & 0xff) << 8 | (buf[off3++] & 0xff);

            // xik
            xikCh = (buf[off3++] & 0xff) << 8 | (buf[off3++] & 0xff);

            // check the checksum
            int xik1 = calculateIPChecksumFromRFC1071(buf, off3 - HEADER_LENGTH_BYTES, 8);
            // Unlike skipItem, a checksum mismatch here is reported as an IOException.
            if (xik1 != xikCh) {
                throw new IOException("bad checksum in ItemPacket");
            }

            off3 += len2;

            if (off3 > end) {
                break;
            }

            off2 = off3;
        }

        int l = (off2 - off);

        // Zero complete packets is reported as -1, never 0. Example: packets of 22 and 30 bytes
        // with maxLen 40 give 22.
        if (l == 0) {
            return -1;
        } else {
            return l;
        }
    }

    /**
     * Write an ItemPacket for the specified Cu.
     *
     * @param cu The Item to write an ItemPacket for
     * @param buff The byte destination
     * @param off The destination offset for write
     * @return The end offset after the write
     */
    public static int writePacket(int opcode, boolean isDeletingPrefix, int prefixLength, Cu cu, byte[] buff, int off) {

        // There is no bounds check. buff must have getPacketLength(cu) bytes free from off, or the
        // array access throws part-way through.
        int off2 = off;
        buff[off2++] = (byte) (opcode >> 8);
        buff[off2++] = (byte) (opcode);

        buff[off2++] = 0;
        buff[off2++] = (byte) (isDeletingPrefix ? 1 : 0);
        buff[off2++] = (byte) (prefixLength >> 8);
        buff[off2++] = (byte) (prefixLength);

        int len = cu.length() << 1; // word-aligned packings!

        buff[off2++] = (byte) (len >> 8);
        buff[off2++] = (byte) len;

        // off2 is off + 8 here, so this sums the 8 header bytes just written, which is what
        // skipItem checks.
        int xik = calculateIPChecksumFromRFC1071(buff, off2 - HEADER_LENGTH_BYTES + 2, 8);

        buff[off2++] = (byte) (xik >> 8);
        buff[off2++] = (byte) xik;

        // Content follows the 10-byte header; the returned offset is where a following packet may
        // start.
        cu.getDirect(0, buff, off2, len);

        off2 += len;

        return off2;
    }

    public static int calculateIPChecksumFromRFC1071(byte[] buf, int off, int len) {
        int xik = 0;
        // Sums big-endian 16-bit words. An odd trailing byte counts as a high byte with a zero low
        // byte.
        while (len > 1) {
            xik += (buf[off++] & 0xff) << 8 | (buf[off++] & 0xff);
            len -= 2;
        }
        if (len > 0) {
            xik += (buf[off++] & 0xff) << 8;
        }
        // Adds the carry above bit 15 back in and keeps 16 bits. Example: four 0xffff words sum to
        // 0x3fffc; 0x3fffc + 0x3 = 0x3ffff, masked to 0xffff. The value is not complemented;
        // writers and readers all use this same function.
        xik = (xik) + (xik >>> 16) & 0xffff;
        return xik;
    }

    public static int writeInsertPacket(Cu cu, byte[] buff, int off) {
        return writePacket(INSERT_OPCODE, false, 0, cu, buff, off);
    }

    public static int writeDeletePacket(Cu cu, byte[] buff, int off) {
        return writePacket(DELETE_OPCODE, false, 0, cu, buff, off);
    }

    public static int writeDeleteSubspacePacket(Cu cu, boolean isDeletingPrefix, byte[] buff, int off) {
        return writePacket(DELETE_SUBSPACE_OPCODE, isDeletingPrefix, 0, cu, buff, off);
    }

    public static int writeUpdatePacket(Cu cu, boolean isDeletingPrefix, int prefixLen, byte[] buff, int off) {
        return writePacket(UPDATE_OPCODE, isDeletingPrefix, prefixLen, cu, buff, off);
    }

    /**
     * Like the boolean form, but the 16 flag bits are written as given; bit 0 is read back as the
     * deleting-prefix flag.
     */
    public static int writePacket(int opcode, int flags, int prefixLen, Cu cu, byte[] buff, int off) {

        int off2 = off;

        buff[off2++] = (byte) (opcode >> 8);
        buff[off2++] = (byte) (opcode);

        buff[off2++] = (byte) (flags >> 8);
        buff[off2++] = (byte) (flags);
        buff[off2++] = (byte) (prefixLen >> 8);
        buff[off2++] = (byte) (prefixLen);

        int len = cu.length() << 1; // word-aligned packings!
        buff[off2++] = (byte) (len >> 8);
        buff[off2++] = (byte) len;

        int xik = calculateIPChecksumFromRFC1071(buff, off2 - HEADER_LENGTH_BYTES + 2, 8);

        buff[off2++] = (byte) (xik >> 8);
        buff[off2++] = (byte) xik;

        cu.getDirect(0, buff, off2, len);

        off2 += len;

        return off2;
    }

    public static int countItems(byte[] buff, int off, int len) throws IOException {
        int o3 = off;
        int l3 = len;
        int r = 0;

        while (true) {
            // Counting stops at the first incomplete packet, so trailing partial bytes are
            // ignored. A bad checksum still throws.
            int inc = skipItem(buff, o3, l3);
            if (inc == -1) {
                break;
            }
            l3 -= inc;
            o3 += inc;
            r++;
        }

        return r;
    }
}
