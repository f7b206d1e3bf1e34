package com.dorsavo;

import java.io.IOException;

/**
 * Reads items from an ItemSpace in blocks of packets, keeping them
 * in an internal buffer and invoking the ItemSpace directly when the
 * buffer is exhausted.
 */
public class BufferedItemSpaceScannerItemInput extends ItemSpaceScannerItemInput {

	private Cu cursor = Cu.alloc(); // start position for the next nextItems call

	private byte[] buffer;
	
	private ItemPacketBufferItemInput packetInput;
	
	public BufferedItemSpaceScannerItemInput (ItemSpace space, Cu cuStart, int preLen) {
		this(space, cuStart, preLen, 100000);
	}

	/**
	 * @param bufferSize the size of the buffer in bytes.  Must be at
	 * least the maximum packet length of 3582 bytes.
	 */
	public BufferedItemSpaceScannerItemInput (ItemSpace space, Cu cuStart, int preLen, int bufferSize) {
		super(space, cuStart, preLen);
		// One maximum-length packet must fit in the buffer.
		if (bufferSize < ItemPacket.MAX_PACKET_LENGTH_BYTES)
			throw new IllegalArgumentException("buffer length less than ItemPacket.MAX_PACKET_LENGTH_BYTES");
		this.buffer = new byte[bufferSize];
		this.cursor.copyFrom(cuStart);
	}

	/**
	 * Reads an item, fetching more packets if needed.
	 */
	public synchronized boolean readItem (Cu cuItem)
		throws IOException
	{
		// Created lazily; it starts empty, so the first read always fills the buffer.
		if (packetInput == null) {
			packetInput = new ItemPacketBufferItemInput(this.buffer);
		}
		
		// Buffered items are served first; the space is only asked again once the buffer is used
		// up.
		if (packetInput.readItem(cuItem))
			return true;

		// A successful fill that still yields no item is treated as an error, not as end of scan.
		if (fillBuffer()) {
			if (packetInput.readItem(cuItem))
				return true;
			else
				throw new RuntimeException("fillBuf failed to read actual packets");
		}

		return false;
	}

	/**
	 * Copies buffered packets into the given buffer, refilling the
	 * internal buffer from the space when it is exhausted.
	 */
	public synchronized int readItems (byte[] buffer, int position, int length)
		throws IOException
	{
		if (packetInput == null) {
			packetInput = new ItemPacketBufferItemInput(this.buffer);
		}

		int ret = packetInput.readItems(buffer, position, length);
		if (ret != -1)
			return ret;

		// -1 from the packet input means the buffer is used up; a second -1 right after a
		// successful fill is an error.
		if (fillBuffer()) {
			ret = packetInput.readItems(buffer, position, length);
			if (ret != -1)
				return ret;
			else
				throw new IOException("fillBuf succeeded but readItems failed");
		}

		return -1;
	}

	/**
	 * Fills the internal packet buffer with items. Preexisting data
	 * in the buffer is lost.  On success, the packet input is reset to
	 * read this.buffer.  If we are at end already, return false.
	 */
	private boolean fillBuffer ()
		throws IOException
	{
		// Fetches from cursor under prefixLength, overwriting the whole buffer; -1 means nothing
		// is left.
		int got = space.nextItems(this.cursor, this.prefixLength, this.buffer, 0, this.buffer.length);
		if (got == -1) {
			return false;
		} else {
			packetInput.setBuffer(this.buffer, 0, got);
			return true;
		}
	}

	/**
	 * Restarts the scan at the given start and prefix length,
	 * discarding any buffered packets.
	 */
	public synchronized void reset (Cu cuStart, int preLen) {
		if (preLen > cuStart.length())
			throw new IllegalArgumentException("pl > cuStart.length()");
		this.cursor.copyFrom(cuStart);
		this.prefixLength = preLen;
		// Emptying the packet input forces the next read to refill from the new cursor.
		if (this.packetInput != null)
			packetInput.setBuffer(buffer, 0, 0);
		super.reset(cuStart, preLen);
	}

	//----------------------------------------------------------------
	// memory usage
	//----------------------------------------------------------------

	/**
	 * Estimates the memory used by this object together with its
	 * space and buffer.
	 */	
	public long getMemoryUsageBytes () {
		// 100 is a fixed allowance for this object's own fields.
		return 100 + this.space.getMemoryUsageBytes() + this.buffer.length;
	}

}
