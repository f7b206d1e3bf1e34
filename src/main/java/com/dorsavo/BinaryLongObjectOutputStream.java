/*
 * Stores a byte stream in an ItemOutput as a run of items, each holding the prefix, a block index
 * and up to BLOCK_LENGTH bytes of data. Bytes gather in buffer, and flushBlock inserts them as the
 * next numbered block. Because flush does nothing, the final partial block is written by close.
 * Setting the space and prefix calls reset, which deletes everything already under the prefix, so
 * old blocks do not outlive a shorter rewrite.
 */
package com.dorsavo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A BinaryLongObjectOutputStream is an OutputStream that writes a binary object
 * to an ItemSpace.
 *
 * It does the reverse of BinaryLongObjectInputStream
 */
public class BinaryLongObjectOutputStream
    extends OutputStream
{

  // static fields

    public static final int BLOCK_LENGTH = 1024;

    // representation

    ItemOutput output;
    Cu prefix;
    int prefixLength;
    int bufferCount;
    byte[] buffer;
    long blockIndex;
    boolean closed;
    boolean keepResourcesOnClose;

    // constructors
    public BinaryLongObjectOutputStream(ItemOutput s, Cu cuPrefix) throws IOException {
	setSpaceAndPrefix(s, cuPrefix);
    }

    public BinaryLongObjectOutputStream() throws IOException {
	closed = true;
    }

    // operations

    public void setSpaceAndPrefix(ItemOutput s, Cu cuPrefix) throws IOException {
	if (cuPrefix == null)
	    throw new IllegalArgumentException("cuPrefix is null");
	if (prefix == null) {
	    prefix = Cu.alloc();
	    buffer = new byte[BLOCK_LENGTH];
	}
	output = s;
	prefix.copyFrom(cuPrefix);
	prefixLength = prefix.length();
	closed = false;
	reset();
    }

    public void reset() throws IOException {
	if (closed && !keepResourcesOnClose)
	    throw new IOException("closed without keepResourcesOnClose");
	// The stream stays marked closed unless both prefix and output exist, so a stream built
	// without arguments cannot be written to.
	closed = true;
	bufferCount = 0;
	blockIndex = 0;
	if (prefix == null || output == null)
	    return;
	closed = false;
	prefix.setLength(prefixLength);
	output.deleteSubspace(prefix);
    }

    public void setKeepResourcesOnClose(boolean b) {
	keepResourcesOnClose = b;
    }

    public void write(int c) throws IOException {
	if (closed)
	    throw new IOException("closed");
	if (bufferCount == BLOCK_LENGTH)
	    flushBlock();
	buffer[bufferCount++] = (byte)c;
    }

    public void write(byte[] b, int offset, int length) throws IOException {
	if (closed)
	    throw new IOException("closed");
	// The >= means a buffer filled exactly is flushed at once. For example, 2500 bytes written
	// into an empty buffer produce two 1024-byte blocks and leave 452 bytes buffered.
	while (bufferCount + length >= BLOCK_LENGTH) {
	    int nToCopy = BLOCK_LENGTH - bufferCount;
	    System.arraycopy(b, offset, buffer, bufferCount, nToCopy);
	    bufferCount = BLOCK_LENGTH;
	    flushBlock();
	    offset += nToCopy;
	    length -= nToCopy;
	}
	System.arraycopy(b, offset, buffer, bufferCount, length);
	bufferCount += length;
    }

    public void flush() {
    }

    // writes the buffered bytes as the next block and empties the buffer
    void flushBlock() throws IOException {
	if (closed)
	    throw new IOException("closed");
	if (bufferCount == 0)
	    return;
	prefix.setLength(prefixLength).appendIndex(blockIndex).append(buffer, 0, bufferCount);
	output.insert(prefix);
	blockIndex++;
	bufferCount = 0;
    }

    public void close() throws IOException {
	if (closed)
	    return;
	try {
	    // Writes the final partial block; resources are released even if that insert fails.
	    flushBlock();
	} finally {
	    if (!keepResourcesOnClose) {
		Cu.dispose(prefix);
		prefix = null;
		buffer = null;
	    }
	    closed = true;
	}
    }

}
