package com.dorsavo;

import java.io.IOException;

/**
 * Maintains a scan buffer for forward move operations on a backing
 * {@link ItemSpace}, and buffers insert/delete/update operations in a
 * {@link BufferedItemOutput}.  All public methods are synchronized.
 * <p>Buffered writes are flushed to the backing space before any
 * read from it.
 */
public class BufferedItemSpace extends ItemSpace {

	private static int DEFAULT_SCAN_LENGTH = 10000;

	private static int DEFAULT_BUFFER_SIZE = 10000;

	private BufferedItemSpaceScannerItemInput scanner;
	
	private int scannerBufferSize;
	
	private BufferedItemOutput output;
	
	private ItemSpace backingSpace;

	/**
	 * False whenever the output may hold packets that have not yet reached the backing space;
	 * reads flush first while it is false.
	 */
	private boolean flushed;

	/**
	 * The item returned by the last move that went to the backing space or the scanner; a later
	 * move continues the scan only if the caller passes this item back.
	 */
	private Cu lastCu = Cu.alloc();
	
	private int lastPrefixLength;

	//----------------------------------------------------------------

	/**
	 * Uses a default of 10000 bytes for the scanner buffer and a
	 * default of 10000 bytes for the internal BufferedItemOutput
	 * buffer.
	 */
	public BufferedItemSpace (ItemSpace backingSpace) {
		this(backingSpace, DEFAULT_SCAN_LENGTH, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * @param scanPrefetchLength how many bytes should this class read
	 * ahead in order to reduce calls to the backing space.
	 * @param outputBufferSize the size of the output buffer in bytes.
	 */
	public BufferedItemSpace (ItemSpace backingSpace, int scanPrefetchLength,
							  int outputBufferSize) {
		this.backingSpace = backingSpace;
		this.scannerBufferSize = scanPrefetchLength;
		// outputBufferSize must be at least 3582 or BufferedItemOutput throws; the default is
		// 10000.
		this.output = new BufferedItemOutput(backingSpace, outputBufferSize);
	}

	//----------------------------------------------------------------
	// ItemSpace implementation
	//----------------------------------------------------------------

	public synchronized int move (Cu cu, int prefixLength, boolean inclusive, boolean forward, boolean locate)
		throws IOException
	{
		if (prefixLength > cu.length())
			throw new IllegalArgumentException("pl > cu.length: pl="+prefixLength+" cu.length="+cu.length());

		// Buffered writes must reach the backing space before any read, or the move could miss
		// them.
		if (!flushed) {
			output.flush();
			if (scanner != null)
				scanner.reset(lastCu, lastPrefixLength);
			flushed = true;
		}

		// Backward moves bypass the scanner and leave lastCu and the scanner unchanged.
		if (!forward) { // backward; cannot use scanner, ignore
			return backingSpace.move(cu, prefixLength, inclusive, forward, locate);
		}

		// if we are continuing prior operation, return from buffer
		// if at all possible

		if (cu.equals(lastCu) && lastPrefixLength == prefixLength && scanner != null) {
			// An inclusive move on a continuing scan returns the current length without moving the
			// cursor.
			if (forward && inclusive) // no need to actually return anything
				return cu.length();
			// Reading into lastCu keeps it equal to the returned item, so the next call still
			// matches.
			if (scanner.readItem(lastCu)) {
				cu.copyFrom(lastCu);
				return cu.length();
			} else {
				// Once the scanner has nothing left, it restarts from the current item and tries
				// once more; -1 means no further item under the prefix.
				scanner.reset(cu, prefixLength);
				if (scanner.readItem(lastCu)) {
					cu.copyFrom(lastCu);
					return cu.length();
				} else {
					return -1; // at end
				}
			}
		}

		// if we get here, we cannot reuse prior scanner

		int r = backingSpace.move(cu, prefixLength, inclusive, forward, locate);

		// Remembers the start for the continuing check. The scanner is created lazily and throws
		// if scannerBufferSize is below 3582.
		lastCu.copyFrom(cu);

		if (scanner == null)
			scanner = new BufferedItemSpaceScannerItemInput(backingSpace, cu, prefixLength, scannerBufferSize);
		else
			scanner.reset(cu, prefixLength);

		lastPrefixLength = prefixLength;
		
		return r;
	}

	public synchronized long getMaxDiff (Cu cu1, Cu cu2)
		throws IOException
	{
		return backingSpace.getMaxDiff(cu1, cu2);
	}

	public synchronized long getMinDiff (Cu cu1, Cu cu2)
		throws IOException
	{
		return backingSpace.getMinDiff(cu1, cu2);
	}

	public synchronized int getMaxItemLength () {
		return backingSpace.getMaxItemLength();
	}

	//----------------------------------------------------------------
	// Space implementation
	//----------------------------------------------------------------

	public synchronized void insert (Cu cu)
		throws IOException
	{
		output.insert(cu);
		flushed = false;
	}

	public synchronized void delete (Cu cu)
		throws IOException
	{
		output.delete(cu);
		flushed = false;
	}

	public synchronized void deleteSubspace (Cu cu, boolean isDeletingPrefix)
		throws IOException
	{
		output.deleteSubspace(cu, isDeletingPrefix);
		flushed = false;
	}

	public synchronized void update (Cu cu, int prefixLength, boolean isDeletingPrefix)
		throws IOException
	{
		output.update(cu, prefixLength, isDeletingPrefix);
		flushed = false;
	}

	public synchronized void commit ()
		throws IOException
	{
		// Buffered writes are flushed first so the commit includes them.
		flush();
		output.commit();
	}

	public synchronized void rollback ()
		throws IOException
	{
		flush();
		output.rollback();
	}

	/**
	 * Note that this method will first flush the internal output
	 * buffer to the backing space before performing the
	 * compare-and-set operation.
	 */
	public synchronized boolean compareAndSet (Cu cuBase, Cu cuSet,
											   boolean insertOnly, boolean replaceOnly, boolean keepOnMismatch, long timeoutMS)
		throws IOException, InterruptedException
	{
		output.flush();
		boolean set = backingSpace.compareAndSet(cuBase, cuSet, insertOnly, replaceOnly, keepOnMismatch, timeoutMS);
		flushInput();
		return set;
	}

	//----------------------------------------------------------------
	// common
	//----------------------------------------------------------------

	/**
	 * This flushes the buffered output, discards items cached by the
	 * scanner and also invokes {@link ItemSpace#flush} on the backingSpace.
	 */
	public synchronized void flush ()
		throws IOException
	{
		output.flush();
		// Restarting the scanner at lastCu discards cached items that may have been read before
		// the flushed writes.
		if (scanner != null)
			scanner.reset(lastCu, lastPrefixLength);
		flushed = true;
		backingSpace.flush();
	}

	/**
	 * Discards any items cached for reads, so further moves will
	 * read from the backing space.
	 */
	public synchronized void flushInput () {
		if (scanner != null)
			scanner.reset(lastCu, lastPrefixLength);
	}

	public synchronized void close ()
		throws IOException
	{
		flush();
		backingSpace.close();
	}
	
	//----------------------------------------------------------------
	// ItemSpace optional implementation
	//----------------------------------------------------------------

	/**
	 * Reads a block of items from the backing space after flushing
	 * any pending output.
	 *
	 * @param who the starting point
	 * @param pl the prefix length on which filtering applies
	 * @param buf the buffer in which to return the items
	 * @param off the offset into the buffer
	 * @param len the length of the buffer
	 * @return the result of the backing space's nextItems
	 */
	public synchronized int nextItems (Cu who, int pl, byte[] buf, int off, int len)
		throws IOException
	{
		// this.flush also resets the scanner and flushes the backing space, not just the output.
		if (!flushed)
			this.flush();
		return backingSpace.nextItems(who, pl, buf, off, len);
	}

	//----------------------------------------------------------------
	// memory size
	//----------------------------------------------------------------

	/**
	 * Estimates the memory used by this object together with its
	 * scanner, output buffer and backing space.
	 */
	public synchronized long getMemoryUsageBytes () {
		long scannerBytes = this.scanner == null ? 0 : this.scanner.getMemoryUsageBytes();
		// 100 is a fixed allowance for this object's own fields.
		return 100 + scannerBytes +
			output.getMemoryUsageBytes() + this.backingSpace.getMemoryUsageBytes();
	}

}
