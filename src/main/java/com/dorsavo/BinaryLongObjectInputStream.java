/*
 * Streams back the bytes that BinaryLongObjectOutputStream stored as numbered blocks under a
 * prefix in an ItemSpace. Blocks are fetched one at a time by index in loadBlock. Both read
 * methods serve bytes straight out of the prefix cursor, which after each lookup holds the found
 * item, with the block data starting at blockOffset. Reading stops at the first index that has no
 * item. The no-argument constructor leaves the stream closed until setSpaceAndPrefix is called.
 * close releases the prefix cursor unless keepResourcesOnClose is set, and that flag also lets
 * reset reuse a closed stream.
 */
package com.dorsavo;

import java.io.IOException;
import java.io.InputStream;

/**
 * A BinaryLongObjectInputStream is an InputStream that reads a binary object
 * from an ItemSpace.
 *
 * It does the reverse of BinaryLongObjectOutputStream
 */
public class BinaryLongObjectInputStream
    extends InputStream
{

    // representation

    ItemSpace space;
    Cu prefix;
    int prefixLength;
    int bufferLength;
    int bufferPos;
    long blockIndex;
    boolean closed;
    boolean eof;
    int blockOffset;
    boolean keepResourcesOnClose;

    // constructors
    public BinaryLongObjectInputStream(ItemSpace s, Cu cuPrefix) throws IOException {
	setSpaceAndPrefix(s, cuPrefix);
    }

    public BinaryLongObjectInputStream() {
	closed = true;
    }

    // operations

    /**
     * Sets the space and prefix for reading from that space
     */
    public void setSpaceAndPrefix(ItemSpace s, Cu cuPrefix) throws IOException {
	if (cuPrefix == null)
	    throw new IllegalArgumentException("cuPrefix is null");
	if (prefix == null) {
	    prefix = Cu.alloc();
	}
	space = s;
	prefix = prefix.copyFrom(cuPrefix);
	prefixLength = prefix.length();
	closed = false;
	reset();
    }
    
    public void reset() throws IOException {
	if (closed && !keepResourcesOnClose)
	    throw new IOException("closed && !keepResourcesOnClose");
	bufferLength = 0;
	bufferPos = 0;
	blockIndex = 0;
	closed = false;
	eof = false;
	blockOffset = 0;
    }

    public void setKeepResourcesOnClose(boolean b) {
	keepResourcesOnClose = b;
    }

    public int read() throws IOException {
	if (closed)
	    throw new IOException("closed");
	if (eof)
	    return -1;
	if (bufferPos == bufferLength)
	    loadBlock();
	if (bufferPos == bufferLength) { // couldn't load
	    eof = true;
	    return -1;
	}
	return prefix.byteArrayByteAt(blockOffset, bufferPos++);
    }

    public int read(byte[] targetBuf, int targetOffset, int targetLen) throws IOException {
	if (closed)
	    throw new IOException("closed");
	if (eof)
	    return -1;
	if (bufferLength == bufferPos) {
	    loadBlock();
	    if (bufferLength == bufferPos) { // couldn't load
		eof = true;
		return -1;
	    }
	}
	int nAvailable = bufferLength - bufferPos;
	// Returns at most the rest of the current block, so a single call never spans two blocks;
	// callers must loop to get more bytes.
	int nToTransfer = nAvailable < targetLen ? nAvailable : targetLen;
	prefix.byteArrayAt(blockOffset, bufferPos, targetBuf, targetOffset, nToTransfer);
	bufferPos += nToTransfer;
	return nToTransfer;
    }
	
    private void loadBlock() throws IOException {
	// The cursor is cut back to the bare prefix and extended with the block index, so next can
	// only find the item for exactly this block; block 0 is looked up first, then 1, and so on.
	prefix.setLength(prefixLength).appendIndex(blockIndex);
	blockOffset = prefix.length();
	if (!space.next(prefix, blockOffset)) {
	    eof = true;
	    bufferLength = 0;
	    bufferPos = 0;
	    return;
	}
	bufferLength = prefix.byteArrayLength(blockOffset);
	blockIndex++;
	bufferPos = 0;
    }

    public boolean ready() throws IOException {
	if (closed)
	    throw new IOException("closed");
	return true;
    }

    public void close() {
	if (closed)
	    return;
	if (!keepResourcesOnClose) {
	    Cu.dispose(prefix);
	    prefix = null;
	}
	closed = true;
    }

}
