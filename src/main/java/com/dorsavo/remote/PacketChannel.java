/*
 * Frames messages over a pair of streams as packets: a 4-byte payload length, a 4-byte type token,
 * a 4-byte spare word, the payload, then a CRC32 of all of it. Writers reset, append typed fields
 * at pos and finish with writePacket. Readers call readPacket and then take fields back in the
 * same order. A single buffer and cursor are shared by both directions, so one message is built or
 * read at a time. sendRequest joins the two, writing a request and turning any non-success reply
 * into a thrown exception.
 */
package com.dorsavo.remote;

import com.dorsavo.Cu;
import com.dorsavo.ItemSpace;
import com.dorsavo.OptimisticPrefixLockedException;
import com.dorsavo.OptimisticPromotionLockConflictException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

class PacketChannel
{
    /**
     * The buffer holds the whole packet: header at 0 to 11, payload from 12, and the CRC just
     * after the payload.
     */
    private InputStream input;
    private OutputStream output;
    private byte[] buffer;

    /**
     * The cursor into buffer; payload fields begin at 12.
     */
    private int pos;
    /**
     * Payload bytes in the current packet, not counting the 12-byte header or the CRC.
     */
    private int payloadLength;
    private CRC32 crc;

    private final static int INITIAL_BUFFER_SIZE = 4582;
    private final static int MAX_BUFFER_SIZE = (1000 * 1000); // a limit to avoid inadvertent overflow

    PacketChannel(InputStream input, OutputStream output)
    {

        this.buffer = new byte[INITIAL_BUFFER_SIZE];
        this.crc = new CRC32();
        this.input = input;
        this.output = output;
        reset();
    }

    public void reset()
    {
        // keep space for length word, type and spare word
        pos = 12;
        payloadLength = 0;
    }

    /**
     * Reads one whole packet into buffer, checks its CRC and leaves pos at the start of the
     * payload.
     */
    int readPacket() throws IOException // returns the message type
    {
        // first - read the lengthword
        readFully(input, buffer, 0, 4);

        pos = 12;
        payloadLength = getInt(0);
        // Example: a payload of 20 gives end = 36, that is 12 header bytes, 20 payload bytes and 4
        // CRC bytes.
        int end = payloadLength + 12 + 4; // length of packet, plus 4 for CRC

        // pos is 12 here, so ensureWritable sees the same total as end and grows the buffer to fit
        // the whole packet.
        if (end > buffer.length)
            ensureWritable(payloadLength);

        if ((12 + payloadLength + 4) > buffer.length)
            throw new IllegalArgumentException(
                "buffer overrun on read: bufLen=" + payloadLength + " buffer.length=" + buffer.length);

        // The length word is already in place, so the rest starts at offset 4: 8 more header
        // bytes, the payload and the CRC.
        readFully(input, buffer, 4, 8 + payloadLength + 4);

        crc.reset();
        // The CRC covers the header and the payload, which matches what writePacket computes.
        crc.update(buffer, 0 /* off */, 12 + payloadLength);

        if (getInt(12 + payloadLength) != (int)crc.getValue())
            throw new RuntimeException("bad CRC in packet. bufLen = " + payloadLength + " bufPos=" + pos);

        return getInt(4); // return type
    }

    private void readFully(InputStream instream, byte[] buf, int off, int len) throws IOException
    {
        if (len < 0)
            throw new java.lang.IndexOutOfBoundsException();

        if (off + len > buf.length)
            throw new IOException(
                "off + len > buf.length: bufLen=" + buf.length + " off=" + off + " len=" + len);

        // A stream may return fewer bytes than asked, so reading loops until len is used up; end
        // of stream throws EOFException.
        while (len > 0)
        {
            int ret = instream.read(buf, off, len);
            if (ret == -1)
                throw new EOFException();
            off += ret;
            len -= ret;
        }
    }

    // ---------------------------------------------------------------------------------
    void writeAck() throws IOException
    {
        writePacket(RemoteClientItemSpace.NO_EXCEPTION);
    }

    /**
     * Fills in the header for the payload written so far, adds the CRC and sends the packet; pos
     * is left unchanged, so a reset or readPacket must come before the next message.
     */
    void writePacket(int token) throws IOException
    {
        // Four bytes must stay free after the payload for the CRC.
        if (pos > (buffer.length - 4))
            overrunError();

        payloadLength = pos - 12;
        putInt(payloadLength, 0);
        putInt(token, 4);
        putInt(0, 8); // spare

        crc.reset();
        crc.update(buffer, 0 /* off */, pos);
        // The CRC is stored just past the payload and goes out with the packet, so pos + 4 bytes
        // are written.
        putInt((int)crc.getValue(), pos);

        // write length word plus CRC
        output.write(buffer, 0, pos + 4);
    }

    void close() throws IOException
    {
        input.close();
    }

    // ---------------------------------------------------------------------------------

    void writeBytes(byte[] bytes) throws IOException
    {
        writeBytes(bytes, 0, bytes.length);
    }

    /**
     * Each byte run is written as a 4-byte length followed by the bytes.
     */
    void writeBytes(byte[] bytes, int offset, int length) throws IOException
    {
        writeInt(length);
        ensureWritable(length);
        System.arraycopy(bytes, offset, buffer, pos, length);
        pos += length;
    }

    /**
     * Reads a length-prefixed run as written by writeBytes; readString passes 0 as the offset.
     */
    byte[] readBytes(int offset) throws IOException
    {
        int len = readInt();
        ensureReadable(len);
        byte[] bytes = new byte[len];
        System.arraycopy(buffer, pos, bytes, offset, len);
        pos += len;
        return bytes;
    }

    /**
     * The caller's array must have room for offset plus the stored length.
     */
    int readInto(byte[] bytes, int offset) throws IOException
    {
        int len = readInt();
        ensureReadable(len);
        System.arraycopy(buffer, pos, bytes, offset, len);
        pos += len;
        return len;
    }

    /**
     * Compares the request with the payload bytes not yet read, so reads cannot run into the CRC
     * or past the packet.
     */
    private void ensureReadable(int dataLength) throws IOException
    {
        int remainingInBuf = this.payloadLength - (pos - 12);
        if (dataLength > remainingInBuf)
            overrunError();
    }

    /**
     * The check keeps room for the trailing CRC. When the space falls short, the buffer grows to
     * 1.8 times the need plus 1; a need of 5000 gives 9001. Needs above 1,000,000 throw instead.
     */
    private void ensureWritable(int itemLen) throws IOException
    {
        int totalBufferRequired = pos + itemLen + 4;
        if (totalBufferRequired < buffer.length)
        {
            return;
        }

        if (totalBufferRequired > MAX_BUFFER_SIZE)
            throw new IOException("Buffer size increased beyond limit: limit=" +
                                  MAX_BUFFER_SIZE + " totalBufferRequired=" + totalBufferRequired);

        byte[] newBuffer = new byte[(int)(1 + (totalBufferRequired * 1.8))];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);

        buffer = newBuffer;
    }

    private void overrunError() throws IOException
    {
        throw new IOException(
            "buffer overrun: bufLen=" + payloadLength + " bufPos=" + pos + " buffer.length=" + buffer.length);
    }

    // ---------------------------------------------------------------------------------

    void writeCu(Cu cu) throws IOException
    {
        // The length is stored in 16 bits as a count of chars, and each char takes 2 bytes; a
        // length of 3 writes 0x0003 and then 6 bytes.
        char len = (char)cu.length();
        writeChar(len);
        int byteLen = len << 1;
        ensureWritable(byteLen);

        cu.getDirect(0, buffer, pos, byteLen);
        pos += byteLen;
    }

    void readCu(Cu cu) throws IOException
    {
        char len = readChar();
        int byteLen = len << 1;
        ensureReadable(byteLen);

        // The target is cleared first, so it ends up holding only the bytes read.
        cu.clear().putDirect(0, buffer, pos, byteLen);
        pos += byteLen;
    }

    /**
     * Tag 'g' marks an item; readItemMessage rejects any other tag.
     */
    void writeItemMessage(Cu item) throws IOException
    {
        writeByte((byte)'g');
        writeCu(item);
    }

    void readItemMessage(Cu item) throws IOException
    {
        byte typeCode = readByte();
        if (typeCode != 'g')
            throw new IOException("Item type expected: type=" + typeCode);
        readCu(item);
    }

    /**
     * Rebuilds the exception chain sent by writeException and always throws it inside an
     * IOException, so callers write "throw readException()". Each exception read becomes the cause
     * of the one before, and the first is the head.
     */
    IOException readException() throws IOException
    {
        byte typeCode = readByte();
        if (typeCode != 'f')
            throw new IOException("Exception type expected: type=" + typeCode);

        String myName = readString();
        // The sender's thread number is read only to move past it.
        readNumber(); // thread
        int exceptions = (int)readNumber();
        RemoteIOException first = null;
        RemoteIOException ioEx = null;
        for (int i = 0; i < exceptions; i++)
        {
            String className = readString();
            String message = readString();
            RemoteIOException ex = new RemoteIOException(className + ": " + message);
            if (first == null)
                first = ex;
            int st = (int)readNumber();
            StackTraceElement[] sta = new StackTraceElement[st];
            for (int x = 0; x < st; x++)
            {
                String stClassName = readString();
                String stMethodName = readString();
                String stFileName = readString();
                int stLineNumber = (int)readNumber();
                sta[x] = new StackTraceElement(stClassName, stMethodName, stFileName, stLineNumber);
            }
            ex.setStackTrace(sta);

            if (ioEx != null)
                ioEx.initCause(ex);
            ioEx = ex;
        }

        // With a count of zero, as for the two optimistic lock replies, the thrown IOException has
        // no cause.
        throw new IOException("Exception from RemoteItemSpaceServer '" + myName + "'", first);
    }

    /**
     * Replaces anything in the buffer with an exception reply: tag 'f', server name, thread
     * number, then the chain count and each exception's class, message and stack.
     */
    void writeException(Exception ex, String myName, int thread) throws IOException
    {
        reset();
        writeByte((byte)'f');
        writeString(myName);
        writeNumber(thread);
        if (ex == null)
        {
            throw new RuntimeException("null exception handled in server " + myName + " worker" + thread);
        }

        // Both optimistic lock exceptions send a count of zero and no chain; the packet type alone
        // tells the client which one it was.
        if (ex instanceof OptimisticPrefixLockedException)
        {
            writeNumber(0);
            writePacket(RemoteClientItemSpace.OPTIMISTIC_PREFIX_LOCKED_EXCEPTION);
            return;
        }

        if (ex instanceof OptimisticPromotionLockConflictException)
        {
            writeNumber(0);
            writePacket(RemoteClientItemSpace.OPTIMISTIC_PROMOTION_LOCK_CONFLICT_EXCEPTION);
            return;
        }

        // The count is the chain length. Example: an exception with one cause writes 2.
        int exceptions = 0;
        Throwable e = ex;
        while (e != null)
        {
            exceptions++;
            e = e.getCause();
        }
        writeNumber(exceptions);

        e = ex;
        while (e != null)
        {
            writeString(e.getClass().getName());
            // String.valueOf turns a null message, or a null file name below, into the text
            // "null", which writeString needs in place of a null.
            writeString(String.valueOf(e.getMessage()));
            StackTraceElement[] sta = e.getStackTrace();
            writeNumber(sta.length);

            for (int i = 0; i < sta.length; i++)
            {
                StackTraceElement ste = sta[i];
                String className = ste.getClassName();
                String methodName = ste.getMethodName();
                String fileName = ste.getFileName();
                int lineNumber = ste.getLineNumber();

                writeString(className);
                writeString(methodName);
                writeString(String.valueOf(fileName));
                writeNumber(lineNumber);

            }
            e = e.getCause();
        }

        writePacket(RemoteClientItemSpace.EXCEPTION);
    }

    /**
     * Sends the packet, flushes, then blocks for the reply; any reply type other than NO_EXCEPTION
     * is read as an exception chain and thrown.
     */
    void sendRequest(int messageType) throws IOException
    {
        writePacket(messageType);
        output.flush();

        int reply = readPacket();
        if (reply != RemoteClientItemSpace.NO_EXCEPTION)
            throw readException();
    }

    // ----------------------------------------------------------------------------------
    // Components - low level

    void writeLong(long value) throws IOException
    {
        // Longs and ints are stored big-endian, most significant byte first.
        ensureWritable(8);
        buffer[pos++] = (byte)(value >>> 56);
        buffer[pos++] = (byte)(value >>> 48);
        buffer[pos++] = (byte)(value >>> 40);
        buffer[pos++] = (byte)(value >>> 32);
        buffer[pos++] = (byte)(value >>> 24);
        buffer[pos++] = (byte)(value >>> 16);
        buffer[pos++] = (byte)(value >>> 8);
        buffer[pos++] = (byte)(value);
    }

    long readLong() throws IOException
    {
        ensureReadable(8);
        long top = buffer[pos++] & 255;

        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;

        return top;
    }

    /**
     * putInt and getInt work at fixed offsets, not at pos, and are used for the header, the CRC
     * and the length word patched after the fact.
     */
    private void putInt(int value, int off) throws IOException
    {
        buffer[off++] = (byte)(value >>> 24);
        buffer[off++] = (byte)(value >>> 16);
        buffer[off++] = (byte)(value >>> 8);
        buffer[off++] = (byte)(value >>> 0);
    }

    private int getInt(int off) throws IOException
    {
        int top = 0;

        top = (top << 8) | buffer[off++] & 255;
        top = (top << 8) | buffer[off++] & 255;
        top = (top << 8) | buffer[off++] & 255;
        top = (top << 8) | buffer[off++] & 255;

        return top;
    }

    void writeInt(int value) throws IOException
    {
        ensureWritable(4);
        buffer[pos++] = (byte)(value >>> 24);
        buffer[pos++] = (byte)(value >>> 16);
        buffer[pos++] = (byte)(value >>> 8);
        buffer[pos++] = (byte)(value >>> 0);
    }

    int readInt() throws IOException
    {
        ensureReadable(4);
        int top = 0;

        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;
        top = (top << 8) | buffer[pos++] & 255;

        return top;
    }

    void writeChar(char value) throws IOException
    {
        ensureWritable(2);
        buffer[pos++] = (byte)(value >>> 8);
        buffer[pos++] = (byte)(value);
    }

    char readChar() throws IOException
    {
        ensureReadable(2);
        // The high byte's sign extension is removed by the cast to char, which keeps only the low
        // 16 bits.
        return (char)((buffer[pos++] << 8) | (buffer[pos++] & 255));
    }

    void writeByte(byte value) throws IOException
    {
        ensureWritable(1);
        buffer[pos++] = value;
    }

    byte readByte() throws IOException
    {
        ensureReadable(1);
        return (byte)(buffer[pos++] & 255);
    }

    void writeShort(int value) throws IOException
    {
        ensureWritable(2);
        buffer[pos++] = (byte)(value >>> 8);
        buffer[pos++] = (byte)(value);
    }

    short readShort() throws IOException
    {
        ensureReadable(2);
        return (short)((buffer[pos++] << 8) | (buffer[pos++] & 255));
    }

    /**
     * Writes a tag byte and then the smallest form that holds the value: 97 means 0, 96 means 1,
     * 95 one byte, 94 two, 93 four and 92 eight. Example: 300 needs more than 8 bits but fits in
     * 16, so it becomes tag 94 then 0x012C. Negative values have high bits set and always take the
     * 8-byte form.
     */
    void writeNumber(long value) throws IOException
    {
        if (value == 0)
            writeByte((byte)(97));
        else if (value == 1)
            writeByte((byte)(96));
        else if ((value & ~255) == 0)
        {
            writeByte((byte)(95));
            writeByte((byte)(value));
        }
        else if ((value & ~65535) == 0)
        {
            writeByte((byte)(94));
            writeShort((short)(value));
        }
        else if ((value & ~4294967295L) == 0)
        {
            writeByte((byte)(93));
            writeInt((int)(value));
        }
        else
        {
            writeByte((byte)(92));
            writeLong(value);
        }
    }

    long readNumber() throws IOException
    {
        byte byteValue = readByte();
        switch ((int)byteValue)
        {
        case 97:
            return 0;
        case 96:
            return 1;
        case 95:
            // The masks read the stored bytes as unsigned; a 4-byte 0xFFFFFFFF comes back as
            // 4294967295, not -1.
            return 0 + (long)(readByte() & 255);
        case 94:
            return 0 + (long)(readShort() & 65535);
        case 93:
            return 0 + (readInt() & 4294967295L);
        case 92:
            return readLong();
        }

        throw new IllegalArgumentException("unexpected type code for number: " + byteValue);
    }

    void writeBoolean(boolean value) throws IOException
    {
        writeByte((byte)(value ? 99 : 100));
    }

    boolean readBoolean() throws IOException
    {
        byte b = readByte();
        if (b == 99)
        {
            return true;
        }
        if (b == 100)
        {
            return false;
        }
        throw new IllegalArgumentException("expected boolean type: typecode=" + b);
    }

    /**
     * A string is tag 90, then its UTF-8 bytes as a length-prefixed run.
     */
    void writeString(String s) throws IOException
    {
        byte[] asBytes = s.getBytes(StandardCharsets.UTF_8);
        writeByte((byte)(90));
        writeBytes(asBytes);
    }

    String readString() throws IOException
    {
        final int typecode = readByte();
        if (typecode != 90)
            throw new IOException("expected string type, but was: " + typecode);

        byte[] bytes = readBytes(0);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    void flush() throws IOException
    {
        output.flush();
    }

    // ---------------------------------------------------------------------------------

    int writeItemsFrom(ItemSpace itemSpace, Cu start, int lastIndex, int approxMaxSize) throws IOException
    {

        // Writes tag 101 and a zero length placeholder, then lets the item space copy items
        // straight into buffer after it and patches in the real length.
        writeByte((byte)(101)); // block of items type code
        int bytesOffset = pos;
        writeInt(0); // put it in later

        // The buffer is not grown here: the space is what is left before the 4 CRC bytes, capped
        // at approxMaxSize. Example: buffer 4582 with pos 17 leaves 4561, so an approxMaxSize of
        // 1000 gives 1000.
        int buflen = buffer.length - pos - 4;
        if (approxMaxSize < buflen)
            buflen = approxMaxSize;

        int len = itemSpace.nextItems(start, lastIndex, buffer, pos, buflen);
        // A -1 from the item space is passed back, with the tag and placeholder already written.
        if (len == -1)
            return -1;
        else if (len > buflen)
        {
            overrunError();
        }
        else
        {
            putInt(len, bytesOffset);
            pos += len;
        }
        return len;
    }

    void writeItemBlock(byte[] buf, int off, int len) throws IOException
    {
        // The layout matches writeItemsFrom: tag 101, a 4-byte length, then the bytes.
        writeByte((byte)(101));// block of items type code
        writeBytes(buf, off, len);
    }

    int readItemBlock(byte[] buf, int off) throws IOException
    {
        int typecode = readByte();
        if (typecode != 101) // block of items type code
            throw new IllegalArgumentException("expected type code for a block of Items: typecode=" + typecode);
        return readInto(buf, off);
    }

    void readItemsInto(ItemSpace space) throws IOException
    {
        int typecode = readByte();
        if (typecode != 101) // block of items type code
            throw new IllegalArgumentException("expected type code for a block of Items: typecode=" + typecode);
        // The length is read without a bound check, and the items are handed to the space straight
        // from the buffer; pos is not moved past them.
        int len = readInt();

        space.writeItems(buffer, pos, len);
    }

    // ---------------------------------------------------------------------------------

    void writeRaw(byte[] buf) throws IOException
    {
        output.write(buf);
    }

    void readRaw(byte[] buf) throws IOException
    {
        readRaw(buf, 0, buf.length);
    }

    void readRaw(byte[] buf, int off, int len) throws IOException
    {
        readFully(input, buf, off, len);
    }
}
