package com.jaltalio.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is a wrapper (on other random access files) for performance.  It keeps the tail of
 * the file, from the last flushed end onwards, in memory and keeps it consistent with the backing
 * file.  Reads and writes before the buffered tail go directly to the backing file.  It is
 * primarily for dealing with I/O that ends at the end of the file, such as database journal files.
 */
public class TerminalBufferRandomAccessFile extends GeneralizedRandomAccessFile 
{
	/** The minimum length of the cache, 32768 */
	public static final int MIN_BUF_LENGTH = 32768;
	
	/** The default maximum length of the cache, unless the user changes it, 1 megabyte */
	public static final int DEFAULT_MAX_BUF_LENGTH = 1024*1024;
	
	/**
	 * Bytes before bufferStart live only in backingFile; bytes from bufferStart up to fileLength
	 * live in buffer at index (position - bufferStart). flush checks that bufferStart <=
	 * fileLength <= bufferStart + buffer.length.
	 */
	private long pointer;
	private long fileLength;
	private long bufferStart;
	private byte[] buffer = new byte[MIN_BUF_LENGTH];
	private GeneralizedRandomAccessFile backingFile;
	private boolean dirty;
	private int maxBufferLength = DEFAULT_MAX_BUF_LENGTH;
		
	/**
	 * Constructs a new instance over a {@link NormalRandomAccessFile}.
	 *
	 * @param filePath
	 *            the file where the actual I/O will go on.
	 * @param mode
	 *            the access mode of the file.
	 */
	public TerminalBufferRandomAccessFile(String filePath, String mode) throws IOException 
	{
		this(new NormalRandomAccessFile(filePath, mode));
	}

	public TerminalBufferRandomAccessFile(GeneralizedRandomAccessFile file) throws IOException {
		super(file.getPath(), file.getMode());
		backingFile = file;
		// The buffer starts empty at the backing file's end, so all existing data is read through
		// backingFile.
		bufferStart = fileLength = backingFile.length();
		pointer = 0;
	}

	/** Sets the maximum cache length; flushes the cache first */
	public void setMaxBufferLength(int len) throws IOException
	{
		// Any length at or below the minimum becomes MIN_BUF_LENGTH.
		if (len <= MIN_BUF_LENGTH)
			len = MIN_BUF_LENGTH;
		
		// oops, may have too much in there, just flush it all
		flush(true);
		
		// After a flush of a writeable file the buffer holds no data, so a smaller array can
		// replace it without copying.
		if (len < buffer.length)
		{
			// if grew or stayed same it will come naturally
			buffer = new byte[len];
		}
		maxBufferLength  = len;		
	}
	
	/** Returns the maximum cache length for this instance */
	public int getMaxBufferLength()
	{
		return maxBufferLength;
	}	
	
	/** Returns the current cache length */
	public int getCurrentBufferLength()
	{
		return buffer.length;
	}	

	
	@Override
	public long getFilePointer() throws IOException {
		return pointer;
	}

	
	@Override
	public long length() throws IOException {
		return fileLength;
	}
	
	
	@Override
	public void lock(long beginningPos, long size, boolean shared) throws IOException {
		// pass through to backing file
		backingFile.lock(beginningPos, size, shared);
	}

	
	@Override
	public void tryLock(long beginningPos, long size, boolean shared) throws IOException{
		// pass through to backing file
		backingFile.tryLock(beginningPos, size, shared);
	}
	
	
	@Override
	synchronized public int read() throws IOException {
		// if we're at EOF, act like it.
		if (pointer >= fileLength)
			return -1;
		// if we're in buffered part, get it out
		if (pointer >= bufferStart) {
			// The cast fits because the buffered span never exceeds buffer.length.
			int rv = buffer[(int)(pointer-bufferStart)];
			pointer++;
			// The mask keeps negative bytes in 0..255 so that -1 means only end of file.
			return rv & 0xFF;
		}
		// if we're not in the buffer, get it from backing file
		backingFile.seek(pointer);
		int val = backingFile.read();
		if (val == -1)
			return -1;
		pointer++;
		return val;
	}

	
	@Override
	synchronized public int read(byte b[], int off, int len) throws IOException {
		// if we're at EOF, act like it.
		if (pointer >= fileLength)
			return -1;
					
		long lastPointer = pointer;
		
		// truncate the length to the remaining file if needed
		if (pointer + len > fileLength)
		{
			// Clipped to the end of file: pointer 90, len 20, fileLength 100 gives len 10.
			len = (int)(fileLength - pointer);
		}
	
		// if part of it is in the backing file, get it
		if (pointer < bufferStart) {

			// get as much as is left in backing file, or up to what we need
			long lastInBackingFile;
			// A request crossing bufferStart is split: the backing file supplies the part before
			// it and memory the rest.
			if (pointer+len > bufferStart)
				lastInBackingFile = bufferStart;
			else
				lastInBackingFile = pointer+len;
			
			// move to starting point and read it
			int n = (int)(lastInBackingFile - pointer);			
			backingFile.seek(pointer);
			backingFile.read(b, off, n);
			off += n;
			len -= n;
			pointer +=n;
		}

		// if part of it is in memory, get it
		if (pointer + len > bufferStart) {
			
			// find starting point, which might be the current pointer, or the start of buffer
			long startInMemory = pointer;
			if (startInMemory < bufferStart)
				startInMemory = bufferStart;			
			// copy the rest from memory
			int lenInMemory = len;			
			final int bufferPos = (int)(startInMemory - bufferStart);			
			System.arraycopy(buffer, bufferPos, b, off, lenInMemory);
			pointer += lenInMemory;
		}
		
		// The byte count actually delivered, which can be less than the len asked for.
		return (int) (pointer - lastPointer);
	}

	
	@Override
	synchronized public int read(ByteBuffer b, long pos) throws IOException {
		// TODO add ByteBuffer code somewhere... maybe to model some devices
		throw new UnsupportedOperationException();
	}

	
	@Override
	synchronized public void write(int b) throws IOException {
		dirty = true;
		if (pointer < bufferStart)
		{
			// go directly to backing file
			backingFile.seek(pointer);
			backingFile.write(b);
		}
		else
		{
			// Appending one byte; ensureCapacity may flush or grow the buffer first.
			if (pointer>=fileLength)
			{
				// expand file logically
				ensureCapacity(pointer+1);
			}
			// set it in memory
			buffer[(int)(pointer-bufferStart)] = (byte)b;
		}
		pointer++;
		
		if (pointer > fileLength)
			fileLength = pointer;
	}

	
	/**
	 * Checks the associated buf to make sure that the given end position has
	 * a place to go;  flushes and reallocates as needed.
	 * 
	 * @param newEnd - new end of file
	 * @throws IOException
	 */
	private void ensureCapacity(long newEnd) throws IOException {
		// The window bufferStart .. bufferStart + buffer.length already covers newEnd.
		if (newEnd <= bufferStart + buffer.length)
			return;
		
		// At the maximum size the tail is written out instead of growing; the flush moves
		// bufferStart to fileLength.
		if (buffer.length >= maxBufferLength)
		{
			flush(true);
			if (newEnd <= bufferStart + buffer.length)
				return;			
		}
		
		// get new biggest-size-ever buffer
		int lenToKeep = (int)(fileLength - bufferStart);
		int newLen = buffer.length;
		// Doubling: length 32768, bufferStart 0, newEnd 100000 gives 131072. It can pass
		// maxBufferLength, since the check above applies only once the length has reached it.
		while (bufferStart + newLen < newEnd)
			newLen *= 2;
		byte[] newBuf = new byte[newLen];
		if (lenToKeep > 0)
			System.arraycopy(buffer, 0, newBuf, 0, lenToKeep);
		buffer = newBuf;
	}

	
	@Override
	synchronized public void write(byte[] b, int off, int len) throws IOException {
		// Done first because it may flush and move bufferStart, and the split below uses the new
		// value.
		ensureCapacity(pointer+len);
		
		// if part of it is before memory, write it to backing file
		if (pointer < bufferStart) {

			// write up to where memory starts, or up to what we need
			long lastInBackingFile;
			if (pointer+len > bufferStart)
				lastInBackingFile = bufferStart;
			else
				lastInBackingFile = pointer+len;
			

			// move to starting point and write it
			backingFile.seek(pointer);
			int n = (int)(lastInBackingFile - pointer);
			backingFile.write(b, off, n);
			off += n;
			len -= n;
			pointer += n;
		}

		// if part of it is in memory, put it there
		if (pointer + len > bufferStart) {
			
			// find starting point, which might be the current pointer, or the start of buffer
			// if we were entirely before memory, that case never gets here
			long startInMemory = pointer;
			if (startInMemory < bufferStart)
				startInMemory = bufferStart;			
			// copy the rest into memory
			int lenInMemory = len;
			final int bufferPos = (int)(startInMemory - bufferStart);			
			System.arraycopy(b, off, buffer, bufferPos, lenInMemory);
			
			pointer += lenInMemory;			
		}
		
		if (pointer > fileLength)
		{
			fileLength = pointer;
		}
		dirty = true;
	}

	
	@Override
	public int write(ByteBuffer b, long pos) throws IOException {
		// TODO add ByteBuffer code somewhere... maybe to model some devices
		throw new UnsupportedOperationException();
	}

	
	@Override
	synchronized public void setLength(long newLength) throws IOException {
		// Only shrinking or keeping the length is supported.
		if (newLength > fileLength){
			throw new RuntimeException("TerminalBufferRandomAccessFile cannot set newLength > file length");
		}
		else if (newLength < bufferStart) {			
			// truncate the backing file and start the buffer there
			backingFile.setLength(newLength);
			// Cutting below the buffer discards the buffered tail; the buffer restarts empty at
			// newLength.
			bufferStart = newLength;

		}
		else if (newLength > bufferStart + buffer.length){
			ensureCapacity(newLength);			
		}			
		fileLength = newLength;
	}

	
	@Override
	synchronized public void seek(long pos) throws IOException {
		// Reserves buffer space up to pos, which may flush or grow the buffer.
		ensureCapacity(pos);
		pointer = pos;
	}

	
	@Override
	synchronized public void close() throws IOException {
		super.close();
		if (backingFile != null)
			backingFile.close();
	}

	
	@Override
	synchronized public void sync() throws IOException {
		// Flushing comes first so the sync covers the tail held in memory.
		flush();
		backingFile.sync();
	}	

	@Override
	synchronized public void flush(boolean exceedMax) throws IOException {
		// Without a writeable backing file nothing is written and the buffered tail stays in
		// memory.
		if (backingFile == null || !backingFile.isWriteable())
			return;
		if (fileLength < bufferStart)
			throw new RuntimeException("length < bufFileOff");
		if (fileLength > bufferStart + buffer.length)
			throw new RuntimeException("length > bufFileOff + buf.length");		
		
		int len = (int)(fileLength - bufferStart);
		if (len > 0) {
			backingFile.seek(bufferStart);
			backingFile.write(buffer, 0, len);
		}
		
		// The buffer is now empty; its array is kept for reuse.
		bufferStart = fileLength;
	}

	
	@Override
	public void force(boolean metaData) throws IOException {
		flush();
		backingFile.force(metaData);
	}
}
