package com.dorsavo;

import com.jaltalio.io.GeneralizedRandomAccessFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

class CellStore implements Runnable {

	/** The Thread that executes the I/O */
	private final Thread thread;
	private final GeneralizedRandomAccessFile file;
	private final CellSpace ioRing;
	// I/O operations:
	// load               Load uncompressed Cell from file
	// store              Store uncompressed Cell
	// size               Get compressed Cell size without storing

	/** Initial number of IoBuffers in the pool. */
	private static int poolSize = 1;

	// Size of the I/O buffers: header plus maximal compressed Cell
	static final int bufferSize = 17 + maxCompressedSize(14991);

	/** A pooled pair of read buffers. */
	static class IoBuffers {
		ByteBuffer byteBuffer;
		byte[] bytes;

		IoBuffers() {
			byteBuffer = ByteBuffer.allocate(bufferSize);
			bytes = new byte[bufferSize];
		}
	}

	private final byte[] tempBuffer1 = new byte[bufferSize];

	/** Uncompressed bytes given to the deflater */
	private final byte[] deflateInput = new byte[bufferSize];

	private final byte[] tempBuffer2 = new byte[bufferSize];

	/** Length of the compressed Cell in writeBuffer */
	private volatile int compressedLength = -1;
	/** cellNum of the Cell whose compressed data is in writeBuffer */
	private volatile int cachedCellKey = -1;
	ByteBuffer writeBuffer = ByteBuffer.allocate(bufferSize);

	/** Number of Cells queued for writing */
	private volatile long writesInQueue = 0;
	ArrayList bufferPool = new ArrayList();
	private volatile boolean ioError;
	Deflater deflater = new Deflater(Deflater.BEST_SPEED); // needs to be reset
	Inflater inflater = new Inflater(); // needs to be reset

	CellStore(GeneralizedRandomAccessFile file, CellSpace ioRing) {
		this.file = file;
		this.ioRing = ioRing;
		new ConcurrentHashMap();
		new ConcurrentHashMap();
		this.thread = new Thread(this, "DorsaVo Cell I/O");
		try {
			// The I/O thread runs one priority below its creator. If that would go below the
			// minimum, setPriority throws and the default is kept.
			this.thread.setPriority(Thread.currentThread().getPriority() - 1);
			this.thread.setDaemon(true);
		} catch (Exception e) {
			// if we can't set prio and daemon status, it's not a big deal
		}
		fillBufferPool();
		thread.start();
	}

	/**
	 * There is no ring and no thread here. Only the direct file methods (loadCell, storeCell,
	 * getCellSize) apply; shutdown, queueRead, queueWrite and toString need the other constructor.
	 */
	CellStore(GeneralizedRandomAccessFile file) {
		this.file = file;
		this.ioRing = null;
		this.thread = null;
	}

	void clearIoError() {
		ioError = false;
	}

	boolean hasIoError() {
		return ioError;
	}

	/** Waits for pending writes, then stops the I/O thread.
	 */
	void shutdown() {
		// Queued writes are drained before the ring shuts down. Shutdown makes takeIoCell return
		// null, which ends run and lets join return.
		waitForWrites();
		ioRing.shutdown();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// ignore
		}
	}

	/** A commit pass starts with no I/O error recorded. */
	void beginFlush() {
		clearIoError();
	}

	/** Waits for the writes the index update queued; a failed one fails the commit. */
	void flushDirtyCells() throws IOException {
		waitForWrites();
		if (hasIoError())
			throw new IOException("I/O error writing cells");
	}

	/** Cells still dirty after a pass need another one. */
	boolean needsAnotherPass() {
		return ioRing.getDirtyCellCount() > 0;
	}

	/** Rollback: true once no I/O is left on the ring, so the cells may be reset. */
	boolean discardDirtyCells() {
		waitForWrites();
		return isRingIdle();
	}

	/** Close: ends the I/O thread; the cells are dropped with the CellSpace. */
	void discardCells() {
		shutdown();
	}

	void validityTest() {
		if (thread != null && !thread.isAlive())
			fail("I/O thread not running: " + this);
	}

	/***
	 * This runs in its own thread. Loop taking Cells from the I/O ring and reading or writing them
	 * until the ring is shut down.
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			while (true) {
				Cell cell = ioRing.takeIoCell();
				if (cell == null) {
					return; // the ring was shut down
				}
				try {
					// cellLock is held across the whole read or write. awaitCell waiters therefore
					// re-check the flags only after the signalAll below.
					cell.cellLock.lock();
					try {
						if (cell.reading) {
							readCell(cell);
						} else if (cell.writing) {
							writeCell(cell);
						} else
							fail("cl on ioRing doesn't want to read or write");
					} catch (IOException e) {
						e.printStackTrace();
						// Don't eliminate the Cell, just don't have it in memory.
						cell.inMemory = false;
						cell.reading = false;
						// The Cell stays known but unloaded, off the I/O ring as after a failed
						// write. Waiters are woken by the signalAll that follows and fail in
						// awaitCell.
						ioRing.lock.lock();
						try {
							ioRing.updateDirty(cell, false, true);
							ioRing.markAllocated(cell);
						} finally {
							ioRing.lock.unlock();
						}
					}
					cell.cellLock.signalAll();
				} finally {
					cell.cellLock.unlock();
				}

			}
		} catch (Throwable e2) {
			e2.printStackTrace();
			return;
		}
	}

	private void readCell(Cell cell) throws IOException {
		if (cell.dirty || cell.inMemory || cell.writing || !cell.reading)
			fail("bad bits");
		loadCell(cell);
		ioRing.lock.lock();
		try {
			cell.reading = false;
			cell.inMemory = true;
			ioRing.markAllocated(cell);
			cell.signalWaiters();
			ioRing.lock.signalAll();
		} finally {
			ioRing.lock.unlock();
		}
	}

	private void writeCell(Cell cell) {
		if (!cell.dirty || !cell.inMemory || cell.reading || !cell.writing) {
			cell.validityTest(0, true);
			fail("bad bits");
		}
		boolean success = true;
		try {
			storeCell(cell);
		} catch (IOException e1) {
			success = false;
			ioError = true;
		}
		ioRing.lock.lock();
		try {
			// On failure the dirty state is left as it was. ioError records the failure for
			// hasIoError.
			if (success)
				ioRing.updateDirty(cell, false, true);
			cell.writing = false;
			ioRing.markAllocated(cell);
			cell.signalWaiters();
			// Every queued write decrements once, even a failed one. waitForWrites wakes only when
			// the count reaches zero.
			if (--writesInQueue == 0) 
				ioRing.lock.signalAll();
			if( writesInQueue <0) debugPrint("ioThreadWrite: nWritesInQueue<0");
		}finally {
			ioRing.lock.unlock();
		}
	}

	/** Hang out until all Cells are written out.
	 */
	void waitForWrites() {
		ioRing.lock.lock();
		try {
			while (writesInQueue > 0) {
				ioRing.lock.await();
			}
		}finally {
			ioRing.lock.unlock();
		}
	}

	/** Hang out until all Cells are written out and removed from the I/O ring. */
	void waitForRing() {
		ioRing.lock.lock();
		try {
			while (!ioRing.isIoRingEmpty()) {
				ioRing.lock.await();
			}
		}finally {
			ioRing.lock.unlock();
		}
	}

	/** Test imperfectly for I/O activity being idle */
	boolean isRingIdle() {
		ioRing.lock.lock();
		try {
			return ioRing.isIoRingEmpty();
		}finally {
			ioRing.lock.unlock();
		}
	}

	/** The pool starts with poolSize IoBuffers and grows on demand. */
	void fillBufferPool() {
		for (int i = 0; i < poolSize; i++) {
			bufferPool.add(new IoBuffers());

		}
	}

	/** Inflate srcLength bytes of src into dest, stopping when the inflater makes no progress
	 * and needs no more input.
	 * @return the number of bytes inflated
	 */
	private int inflateFully(Inflater inflater, byte[] src, int srcOffset, int srcLength,
			byte[] dest) throws DataFormatException {
		inflater.reset();
		int nInflated = 0;
		int nCalls = 0;
		int inflated = 0, remaining;
		for (remaining = srcLength; remaining > 0; remaining = inflater.getRemaining()) {
			// The offset skips the bytes already consumed: srcLength - remaining.
			inflater.setInput(src, srcOffset + srcLength - remaining, remaining);
			inflated = inflater.inflate(dest);
			// Zero output while not needing input means the stream is finished or wants a
			// dictionary. Stop rather than loop forever.
			if(inflated==0&&!inflater.needsInput())break;
			nInflated += inflated;
			++nCalls;
		}
		return nInflated;
	}

	/** This trace prints a line marking where a Cell is by its fileOffset, using the
	 * event character followed by the level number.
	 */
	static boolean traceWaterfall = Boolean.getBoolean("dorsavo.water.fall");

	synchronized void traceEvent(char c, Cell cell) {
		if (traceLine == null) {
			traceLine = new byte[60];
			for (int i = 0; i < traceLine.length; ++i)
				traceLine[i] = ' ';
		}
		// The column is fileOffset mod 50 (0..49). The marker plus level digit reaches at most
		// index 50 of the 60-byte line.
		traceLine[(int) (cell.fileOffset % 50)] = (byte) c;
		// 48 + level is the digit character, so single-digit levels print as one character.
		traceLine[(int) (cell.fileOffset % 50) + 1] = (byte) (48 + cell.level);
		System.out.write(traceLine, 0, (int) (cell.fileOffset % 50) + 2);
		System.out.println();
		traceLine[(int) (cell.fileOffset % 50)] = ' ';
		traceLine[(int) (cell.fileOffset % 50) + 1] = ' ';
	}

	static byte[] traceLine = null;

	static int readFully(FileChannel ioChannel, ByteBuffer buffer, long offset, int fileBytesToRead) throws IOException {
		int remaining = buffer.remaining();
		int bytesRead = 0;
		// Stops once fileBytesToRead is reached or the buffer is full, so it may return more than
		// was asked for. End of file throws.
		while (remaining > 0 && bytesRead < fileBytesToRead) {
			int ret = ioChannel.read(buffer, offset);
			if (ret <= 0)
				throw new IOException(); // EOF, shouldn't happen
			bytesRead += ret;
			remaining -= ret;
			offset += ret;
		}
		return bytesRead;
	}

	/** Complete a read up to the buffer's limit. */
	static void readRemaining(FileChannel ioChannel, ByteBuffer buffer, long offset) throws IOException {
		readFully(ioChannel, buffer, offset, buffer.remaining());
	}

	static void writeFullyAt(FileChannel ioChannel, ByteBuffer buffer, long offset) throws IOException {
		int remaining = buffer.remaining();
		while (remaining > 0) {
			int ret = ioChannel.write(buffer, offset);
			if (ret <= 0)
				throw new IOException("writeFully returned 0 bytes written");
			remaining -= ret;
			offset += ret;
		}
	}

	static void writeFully(FileChannel ioChannel, ByteBuffer buffer) throws IOException {
		int remaining = buffer.remaining();
		while (remaining > 0) {
			int ret = ioChannel.write(buffer);
			if (ret <= 0)
				throw new IOException("writeFully returned 0 bytes written");
			remaining -= ret;
		}
	}

	/**
	 * The pool grows whenever it is empty and hands out the most recently released buffers first.
	 * Buffers are never discarded.
	 */
	synchronized IoBuffers takeBuffer() {
		if (bufferPool.size() == 0) {
			bufferPool.add(new IoBuffers());

		}
		return (IoBuffers) bufferPool.remove(bufferPool.size() - 1);
	}

	synchronized void releaseBuffer(IoBuffers buffers) {
		bufferPool.add(buffers);
	}

	void queueRead(Cell cell) {
		// Mark for reading and place on ioRing.
		if (cell.inMemory)
			return;
		if (cell.writing)
			fail("writing a !isInMemory Cell");
		ioRing.lock.lock();
		try {
			cell.reading = true;
			ioRing.addToIoRing(cell);
			ioRing.lock.signalAll();
		} finally {
			ioRing.lock.unlock();
		}
	}

	/** If writing is already set it's already on the list and nothing is done.
	 */
	void queueWrite(Cell cell) {
		if (traceWaterfall) traceEvent('w', cell);
		if (!cell.inMemory)
			fail("write of Cell without isInMemory");
		// A Cell already marked writing is on the ring and counted once. A repeat call must not
		// increment writesInQueue again.
		if (!cell.writing) {
			ioRing.lock.lock();
			try {
				cell.writing = true;
				++writesInQueue;
				ioRing.addToIoRing(cell);
				ioRing.lock.signalAll();
			} finally {
				ioRing.lock.unlock();
			}
		}
	}

	Random random = new Random(0);

	/** Wait until the Cell is in memory and not being read, and either clean
	 * (needClean) or not being written.
	 */
	void awaitCell(Cell cl, boolean needClean) {
		try {
			if (cl.writing && !cl.inMemory)
				fail("isWriting but not isInMemory");
			if (needClean) {
				while (true) { 
					if (cl.inMemory && !cl.reading && !cl.dirty)
						break;
					if (!cl.inMemory && !cl.reading)
						fail("read of Cell failed: " + cl);
					// The caller must hold cl.cellLock, because the I/O thread changes these flags
					// and signals under it.
					cl.cellLock.await();
				}
			} else {
				while (true) { // until not writing and in memory
					if (cl.inMemory && !cl.reading && !cl.writing)
						break;
					if (!cl.inMemory && !cl.reading)
						fail("read of Cell failed: " + cl);
					cl.cellLock.await();
				}
			}
		} finally {
		}
	}

	@Override
	public String toString() {
		return "InputOutput[" + (thread.isInterrupted() ? "interrupted" : "") + (thread.isAlive() ? "" :
			"dead,") + thread + "]";
	}

	/******************* operators ************/

	synchronized void loadCell(Cell cell) throws IOException {
		readCellFromFile(cell);
	}

	synchronized void storeCell(Cell cell) throws IOException {
		if(traceWaterfall) traceEvent('W', cell);
		writeCellToFile(cell);
		if(traceWaterfall) traceEvent('X', cell);
	}

	synchronized int getCellSize(Cell cell) {
		return compressCellSize(cell);
	}

	private void dumpBuffer(ByteBuffer buf) {
		for (int i = 0; i < buf.limit(); i++) {
			System.out.print(Integer.toHexString(buf.array()[buf.arrayOffset() + i] & 0xff) + " ");
			if ((i % 16) == 0 && i > 0)
				System.out.println();
		}
		System.out.println();
	}

	static int counter = 0;

	private int parseHeader(Cell cell, ByteBuffer buf) throws IOException {
		buf.position(0);
		// The header is 17 bytes: type byte (1), stamp (8), dataLen (2), level (2), compressed
		// length (4). writeHeader must keep this same order.
		buf.limit(17);
		int magic = buf.get();
		if (magic != 1) {
			dumpBuffer(buf);
			throw new IOException("Bad Cell format: bad type byte");
		}
		cell.stamp = buf.getLong();
		cell.dataLen = buf.getChar();
		cell.level = buf.getChar();
		// Only two shapes are accepted: level 0 with dataLen 0, or level 1..9 with dataLen 4.
		// Anything else is a RuntimeException, not an IOException.
		if ((cell.level != 0 || cell.dataLen != 0) && (cell.level <= 0 || cell.level >= 10 || cell.dataLen != 4))
			fail("bad level (" + cell.level + ") and datalen (" + cell.dataLen + ")");
		int compressedLength = buf.getInt();
		if (compressedLength < 0) 
			fail("islb=" + compressedLength);
		return compressedLength;
	}

	int compressCellSize(Cell cell) {
		// This lock guards deflateInput, writeBuffer, compressedLength and cachedCellKey, which
		// size and store share.
		synchronized(this.deflateInput) {
			compressCell(cell);
			return 17 + compressedLength;
		}
	}

	/*** Write the compressed Cell with its header at the Cell's file offset. */
	void writeCellToFile(Cell cell) throws IOException {
		GeneralizedRandomAccessFile file = this.file;
		// Locks are taken file first, then deflateInput.
		synchronized (file) {
			synchronized(this.deflateInput) {
				// A compression left by getCellSize is reused, matched only by cellNum. The Cell's
				// data must not change between sizing and storing.
				if (this.cachedCellKey != cell.cellNum) {
					compressCell(cell);
				}
				writeHeader(cell, this.compressedLength);
				FileChannel ioChannel = file.getChannel();
				writeBuffer.position(0);
				writeBuffer.limit(17 + this.compressedLength);
				writeFullyAt(ioChannel, writeBuffer, cell.fileOffset);
				this.cachedCellKey = -1;
				return;
			}
		}

	}

	private void compressCell(Cell cell) {
		int uncompressedLength = Utf8Codec.encodeUtf8(deflateInput, cell.data, 0, cell.end);
		deflater.reset();
		// Calling finish before deflate makes one deflate call emit the whole stream. The output
		// room, bufferSize - 17, equals maxCompressedSize(14991).
		deflater.finish();
		deflater.setInput(deflateInput, 0, uncompressedLength);
		byte[] buf = this.writeBuffer.array();
		int offset = this.writeBuffer.arrayOffset();
		compressedLength = deflater.deflate(buf,offset+17, bufferSize-17);
		cachedCellKey = cell.cellNum;
	}

	private void writeHeader(Cell cell, int compressedLength2) throws IOException {
		writeBuffer.position(0);
		writeBuffer.limit(17);

		byte type = (byte) 1;
		writeBuffer.put(type);

		writeBuffer.putLong(cell.stamp);
		writeBuffer.putChar((char) cell.dataLen);
		writeBuffer.putChar((char) cell.level);
		writeBuffer.putInt(compressedLength2);
	}

	public void readCellFromFile(Cell cell) throws IOException {
		Inflater inflater = this.inflater;
		GeneralizedRandomAccessFile file = this.file;
		IoBuffers buffers = null;
		if (cell.inMemory)
			return;
		if (cell.dirty || cell.writing)
			fail("d or w and !m");
		if (traceWaterfall) traceEvent('r', cell);
		FileChannel ioChannel = file.getChannel();
		buffers = takeBuffer();

		ByteBuffer byteBuffer = buffers.byteBuffer;
		try {
			byteBuffer.position(0);
			// The first read may take up to 1000 bytes at once. It then needs only 17 of them to
			// parse the header.
			byteBuffer.limit(1000);
			if (traceWaterfall) traceEvent('h', cell);
			int bytesRead = readFully(ioChannel, byteBuffer, cell.fileOffset, 17);
			if(bytesRead <17)
				fail("header bytes read");
				
			int compressedLength = parseHeader(cell, byteBuffer);
			// parseHeader leaves the limit at 17; read the rest of the Cell if needed
			int need = 17 + compressedLength;
			// When the first read already covered header plus compressed data, no second read is
			// made.
			if (bytesRead < need) {
				byteBuffer.limit(need);
				// Continue just past the bytes already read, not at 17.
				byteBuffer.position(bytesRead);
				readRemaining(ioChannel, byteBuffer, cell.fileOffset + bytesRead);
			}
			if (traceWaterfall) traceEvent('i', cell);
			try {
				int inflated;
				// The one Inflater is shared across callers.
				synchronized (this.inflater) {
					inflated = inflateFully(inflater, byteBuffer.array(), byteBuffer.arrayOffset() + 17, compressedLength,
					buffers.bytes);
				}
				cell.end = Utf8Codec.decodeUtf8(buffers.bytes, 0, inflated, cell.data);
			} catch (DataFormatException e) {
				cell.validityTest(0, true);
				throw new IOException("Bad Inflater data format reading Cell");
			}
			cell.inMemory = true;
		} finally {
			if (buffers != null)
				releaseBuffer(buffers);
			if (traceWaterfall) traceEvent('x', cell);
		}
	}

	/** Upper bound on the deflated size of size bytes. */
	static final int maxCompressedSize(int size) {
		// Worst-case deflate output for size input bytes: ceil(size/8) + ceil(size/64) + 5 extra.
		// Example: 14991 gives 14991 + 1874 + 235 + 5 = 17105, so bufferSize is 17 + 17105 =
		// 17122.
		return size + (size + 7) / 8 + (size + 63) / 64 + 5;
	}

	private static void fail(String s) {
		throw new RuntimeException(s);
	}

	private static void debugPrint(Object o) {
		System.out.println(o);
	}

} // CellStore
