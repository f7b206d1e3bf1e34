package com.dorsavo;

import java.io.IOException;
import java.io.Writer;

/** Writes character sequences in chunks to an ItemSpace, each chunk
 * being an item made of the prefix, a chunk index and the characters.
 */
public class CharacterLongObjectWriter extends java.io.Writer {

	/** The maximum number of characters written in any Item.
	 */
	public static final int BLOCK_LENGTH = 1024;

	ItemSpace space;

	/** point at prefix but may be clobbered */
	Cu cursor;

	int prefixLength;

	int bufferPosition;

	char[] buffer;
	
	long chunkIndex;

	boolean closed;

	boolean keepResourcesOnClose;

	public CharacterLongObjectWriter (ItemSpace space, Cu prefix)
		throws IOException
	{
		setSpaceAndPrefix(space, prefix);
	}

	/** Reset this writer to use a new space and prefix.  Any previous
	 * data under the prefix will be deleted.
	 */
	public void setSpaceAndPrefix (ItemSpace space, Cu prefix) throws IOException {
		// Allocated once and reused by later calls when resources are kept on close.
		if (this.cursor == null) {
			this.cursor = Cu.alloc();
			this.buffer = new char[BLOCK_LENGTH];
		}
		this.space = space;
		this.cursor.copyFrom(prefix);
		this.prefixLength = this.cursor.length();
		this.closed = false;
		reset();
	}

	/** Restart writing at the current prefix.  Any previous data
	 * under the prefix will be deleted.
	 */
	public void reset () throws IOException {
		if (closed && !keepResourcesOnClose)
			throw new IOException("closed && !keepResourcesOnClose");
		this.bufferPosition = 0;
		this.chunkIndex = 0;
		this.closed = false;
		this.cursor.setLength(prefixLength);
		// Deleting everything under the prefix keeps higher-index chunks of an earlier, longer
		// write from outliving a shorter one.
		space.deleteSubspace(cursor);
	}

	public void setKeepResourcesOnClose (boolean b) {
		this.keepResourcesOnClose = b;
	}

	public void write (int c) throws IOException {
		if (closed)
			throw new IOException("closed");
		// A full block is written only when another character arrives or on close.
		if (bufferPosition == BLOCK_LENGTH)
			flushBlock();
		buffer[bufferPosition++] = (char)c;
	}

	public void write (char[] cbuf, int off, int len) throws IOException {
		if (closed)
			throw new IOException("closed");
		// The >= test flushes a block that is filled exactly: with bufferPosition 1000 and len 24,
		// all 24 chars are copied, the block is written and len ends at 0.
		while (bufferPosition+len >= BLOCK_LENGTH) {
			final int n = BLOCK_LENGTH - bufferPosition;
			System.arraycopy(cbuf, off, buffer, bufferPosition, n);
			bufferPosition = BLOCK_LENGTH;
			flushBlock();
			off += n;
			len -= n;
		}
		System.arraycopy(cbuf, off, buffer, bufferPosition, len);
		bufferPosition += len;
	}
    
	public void write (String s) throws IOException {
		write(s, 0, s.length());
	}

	public void write (String str, int off, int len) throws IOException {
		if (closed)
			throw new IOException("closed");
		while (bufferPosition+len >= BLOCK_LENGTH) {
			final int n = BLOCK_LENGTH - bufferPosition;
			str.getChars(off, off + n, buffer, bufferPosition);
			bufferPosition = BLOCK_LENGTH;
			flushBlock();
			off += n;
			len -= n;
		}
		str.getChars(off, off + len, buffer, bufferPosition);
		bufferPosition += len;
	}

	void flushBlock () throws IOException {
		if (closed)
			throw new IOException("closed");
		// An empty buffer writes nothing, so closing after an exact multiple of BLOCK_LENGTH adds
		// no empty chunk.
		if (bufferPosition == 0)
			return;
		// Item layout is the prefix, the chunk index counting from 0, then up to BLOCK_LENGTH
		// chars.
		cursor.setLength(prefixLength).appendIndex(chunkIndex).append(buffer, 0, bufferPosition);
		space.insert(cursor);
		chunkIndex++;
		bufferPosition = 0;
	}

	public void flush () {
	}

	/**
	 * Only close writes the last partial block; flush writes nothing.
	 */
	public void close () throws IOException {
		if (closed)
			return;
		try {
			flushBlock();
		} finally {
			if (!this.keepResourcesOnClose) {
				Cu.dispose(this.cursor);
				this.cursor = null;
				this.buffer = null;
			}
			this.closed = true;
		}
	}
}
