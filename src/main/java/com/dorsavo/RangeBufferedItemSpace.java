/*
 * Keeps a window of items read from a source ItemSpace so that repeated move calls can be answered
 * by a binary search over local bytes instead of a call to the source. fillBuffer reads items
 * starting at a key into buffer and records where each item begins in offsets. move searches that
 * window when the key falls inside it, refills it when the key lies outside, and falls back to
 * source.move when the window cannot help. nextItems and every write method empty the window
 * before delegating, so no cached item outlives a change made through this wrapper.
 */
package com.dorsavo;

import java.io.IOException;

public class RangeBufferedItemSpace extends ItemSpace {
	final ItemSpace source;
	final byte[] buffer;
	final int[] offsets;
	final Cu bufferStart = Cu.alloc();
	final Cu bufferEnd = Cu.alloc();
	int bufferLength;
	int offsetCount;

	public RangeBufferedItemSpace(ItemSpace source, int bufferSize) {
		this.source = source;
		// The buffer must hold at least one packet of the largest allowed length, otherwise a
		// single item could never be buffered.
		if (bufferSize < ItemPacket.MAX_PACKET_LENGTH_BYTES)
			throw new IllegalArgumentException("buffer < ItemPacket.MAX_PACKET_LENGTH_BYTES");
		this.buffer = new byte[bufferSize];
		// One offset slot per buffer byte is an upper bound on the item count as long as every
		// item takes at least one byte.
		this.offsets = new int[bufferSize];
	}

	@Override
	public int move(Cu cu, int prefixLength, boolean inclusive, boolean forward, boolean locate) throws IOException {
		// start is scratch space: fillBuffer uses it as the new window start, and binarySearch and
		// getCu overwrite it with decoded keys; try-with-resources releases it on every return.
		try (Cu start = Cu.alloc(cu)) {
			// With nothing buffered, a refill from cu is tried first, and the source answers
			// directly if it has no items to give.
			if (offsetCount == 0 && !fillBuffer(start))
				return source.move(cu, prefixLength, inclusive, forward, locate);
			int compareToBufferStart = cu.compare(bufferStart);
			if (inclusive && compareToBufferStart == 0) // matches start of buffer and starts next
				return source.move(cu, prefixLength, inclusive, forward, locate);
			int compareToBufferEnd = cu.compare(bufferEnd);
			if (compareToBufferStart < 0 && !forward) // before start and going backwards
				return source.move(cu, prefixLength, inclusive, forward, locate);
			else if ((compareToBufferStart < 0 || compareToBufferEnd >= 0) && !fillBuffer(start)) // outside the buffered range and refilling failed
				return source.move(cu, prefixLength, inclusive, forward, locate);

			// A refill can succeed yet decode no whole item, leaving nothing to search.
			if (offsetCount == 0)
				return -1;
			// binarySearch returns the index of an equal key, or minus the insertion point minus
			// one.
			int i = binarySearch(cu, offsets, buffer, bufferLength, offsetCount, start);
			if (i >= 0) {
				if (inclusive)
					return cu.length();
				if (forward)
					i++;
				else
					i--;
			} else {
				// Example: with 5 entries and cu between entries 2 and 3, the search returns -4,
				// so i becomes 3 going forward and 2 going backward.
				i = -i - 1;
				if (!forward)
					i--;
			} // step to the neighbouring entry in the search direction

			if (i >= offsetCount)
				throw new RuntimeException("internal failure in RangeBufferedItemSpace");
			// Index 0 is also handed to the source backward, so the first buffered entry is never
			// returned by this path.
			if (!forward && i <= 0) // no smaller buffered entry
				return source.move(cu, prefixLength, inclusive, forward, locate);

			// The neighbour's key is decoded into start, then kept only if it shares at least
			// prefixLength with cu; otherwise cu is left unchanged and -1 returned.
			ItemPacket.getCu(buffer, offsets[i], bufferLength - offsets[i], start);
			int common = cu.compareForPrefixLength(start);
			if (common >= prefixLength) {
				cu.copyFrom(start);
				return common;
			} else
				return -1;
		}
	}

	/**
	 * Searches the buffered items in key order, overwriting boundaryKey with each probed item, and
	 * returns the index on a match or -(insertion point + 1) otherwise.
	 */
	static int binarySearch(Cu key, int[] packetOffsets, byte[] buffer, int bufferLength, int offsetCount, Cu boundaryKey) {
		int low = 0;
		int high = offsetCount - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			ItemPacket.getCu(buffer, packetOffsets[mid], bufferLength - packetOffsets[mid], boundaryKey);
			int comparison = boundaryKey.compare(key);
			if (comparison < 0) {
				low = mid + 1;
			} else if (comparison > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1); // key not found.
	}

	private boolean fillBuffer(Cu start) throws IOException {
		bufferStart.copyFrom(start);
		bufferEnd.copyFrom(start);
		// bufferEnd starts as the window start and is passed as the key to source.nextItems, so
		// whatever that call leaves in it becomes the upper bound move compares against.
		int read = source.nextItems(bufferEnd, 0, buffer, 0, buffer.length);
		if (read == -1) {
			bufferLength = 0;
			offsetCount = 0;
			return false;
		} else {
			bufferLength = read;
			offsetCount = 0;
			int offset;
			for (int i = 0; i < bufferLength; i += offset) {
				// skipItem returns the length of the item at i, or -1 for an incomplete trailing
				// item, which ends the scan without recording it.
				offset = ItemPacket.skipItem(buffer, i, bufferLength - i);
				if (offset == -1)
					break;
				offsets[offsetCount] = i;
				offsetCount++;
			}
			return true;
		}
	}

	/**
	 * remove all buffered entries
	 */
	private void clearBuffer() {
		// bufferStart and bufferEnd are kept, but with offsetCount at zero the next move refills
		// before using them.
		bufferLength = 0;
		offsetCount = 0;
	}

	@Override
	public int nextItems(Cu key, int minimumPrefixLength, byte[] remoteBuffer, int remoteOffset, int length) throws IOException {
		// The window is dropped because the source's own read is served directly and the buffer's
		// position relative to it is not tracked.
		clearBuffer();
		return source.nextItems(key, minimumPrefixLength, remoteBuffer, remoteOffset, length);
	}

	@Override
	public void insert(Cu cu) throws IOException {
		clearBuffer();
		source.insert(cu);
	}

	@Override
	public void delete(Cu cu) throws IOException {
		clearBuffer();
		source.delete(cu);
	}

	@Override
	public void update(Cu cu, int prefixLength) throws IOException {
		clearBuffer();
		source.update(cu, prefixLength);
	}

	@Override
	public void deleteSubspace(Cu cu, boolean isDeletingPrefix) throws IOException {
		clearBuffer();
		source.deleteSubspace(cu, isDeletingPrefix);
	}

	@Override
	public void writeItems(byte[] packet, int offset, int length) throws IOException {
		clearBuffer();
		source.writeItems(packet, offset, length);
	}

	@Override
	public long getMaxDiff(Cu start, Cu end) throws IOException {
		return source.getMaxDiff(start, end);
	}

	@Override
	public long getMinDiff(Cu start, Cu end) throws IOException {
		return source.getMinDiff(start, end);
	}

	@Override
	public int getMaxItemLength() {
		return source.getMaxItemLength();
	}

	/**
	 * Unlike clearBuffer, this also clears the recorded window bounds.
	 */
	public void flushBuffer() {
		bufferStart.clear();
		bufferEnd.clear();
		bufferLength = 0;
		offsetCount = 0;
	}

}
