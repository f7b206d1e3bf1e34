/*
 * Collects insert, delete, deleteSubspace and update calls as encoded packets in a byte array,
 * then hands all the bytes gathered so far to a downstream ItemOutput in a single writeItems call.
 * Before each packet is encoded, the code checks that a packet of maximum length still fits, and
 * flushes first if it does not. compareAndSet, flush and close first push the pending packets
 * downstream, so downstream sees the earlier writes before it acts. commit and rollback go
 * straight to downstream.
 */
package com.dorsavo;

import java.io.IOException;

/** Buffer for {@link ItemOutput}.  This class maintains an internal buffer of bytes that
    it accumulates when insert/delete/etc.  methods are called, flushing
    to downstream.writeItems on flush or close, or when the internal
    buffer has no room left for another packet. */
public class BufferedItemOutput extends ItemOutput {

	ItemOutput downstream;

	byte[] buffer;

	/**
	 * Index of the next free byte; bytes from 0 up to position hold packets not yet written
	 * downstream.
	 */
	int position;

	public BufferedItemOutput (ItemOutput downstream) {
		this(downstream, 300000);
	}

	public BufferedItemOutput (ItemOutput downstream, int bufferSize) {
		this.downstream = downstream;
		// Requiring room for one maximum-length packet means an emptied buffer can always take the
		// next packet.
		if (bufferSize < ItemPacket.MAX_PACKET_LENGTH_BYTES)
			throw new IllegalArgumentException("buffer < ItemPacket.MAX_PACKET_LENGTH_BYTES");
		buffer = new byte[bufferSize];
	}

	public synchronized void insert (Cu cu)
		throws IOException
	{
		// Flushing whenever fewer than MAX_PACKET_LENGTH_BYTES bytes remain guarantees writePacket
		// never runs past the end of the array.
		if (buffer.length - position < ItemPacket.MAX_PACKET_LENGTH_BYTES)
			flushBuffer();
		// writePacket returns the offset just past the packet it encoded, which becomes the new
		// end of pending data.
		position = ItemPacket.writePacket(ItemPacket.INSERT_OPCODE, false, 0, cu, buffer, position);
	}

	public synchronized void delete (Cu cu)
		throws IOException
	{
		if (buffer.length - position < ItemPacket.MAX_PACKET_LENGTH_BYTES)
			flushBuffer();
		position = ItemPacket.writePacket(ItemPacket.DELETE_OPCODE, false, 0, cu, buffer, position);
	}

	public synchronized void deleteSubspace (Cu cu, boolean isDeletingPrefix)
		throws IOException
	{
		if (buffer.length - position < ItemPacket.MAX_PACKET_LENGTH_BYTES)
			flushBuffer();
		position = ItemPacket.writePacket(ItemPacket.DELETE_SUBSPACE_OPCODE, isDeletingPrefix, 0, cu, buffer, position);
	}

	public synchronized void update (Cu cu, int prefixLength, boolean isDeletingPrefix)
		throws IOException
	{
		// Checked before any flush, so a rejected call leaves the buffered packets untouched.
		if (prefixLength > cu.length())
			throw new IllegalArgumentException("pl > cu.length()");
		if (buffer.length - position < ItemPacket.MAX_PACKET_LENGTH_BYTES)
			flushBuffer();
		position = ItemPacket.writePacket(ItemPacket.UPDATE_OPCODE, isDeletingPrefix, prefixLength, cu, buffer, position);
	}

	public boolean compareAndSet (Cu cuBase, Cu cuSet,
								  boolean insertOnly, boolean replaceOnly, boolean keepOnMismatch,
								  long timeoutMS)
		throws IOException, InterruptedException
	{
		// Flushing first makes the downstream comparison see every write buffered before this
		// call.
		flushBuffer();
		return downstream.compareAndSet(cuBase, cuSet, insertOnly, replaceOnly, keepOnMismatch, timeoutMS);
	}

	public synchronized void flush()
		throws IOException
	{
		flushBuffer();
	}

	public synchronized void close ()
		throws IOException
	{
		flushBuffer();
	}

	private synchronized void flushBuffer ()
		throws IOException
	{
		downstream.writeItems(buffer, 0, position);
		// Reset only after writeItems returns; if it throws, the pending packets stay buffered.
		position = 0;
	}

	public void commit ()
		throws IOException
	{
		downstream.commit();
	}

	public void rollback ()
		throws IOException
	{
		downstream.rollback();
	}
}
