package com.dorsavo;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Cell holds a sequence of prefix-compressed Items in a char array. Each Item is stored as its prefix length,
 * its Item length, its suffix chars and dataLen trailing data chars.
 */
class Cell extends RingLink {
	
	/**
	 * Read once from the system property; only the delete branch of insertFromPacket checks it.
	 */
	static final boolean deleteSupported = Boolean.getBoolean("dorsavo.item.packet.delete.supported");

	static int insertCount;
	static int splitCount;
	static int itemCountCalls;
	
	/**
	 * Offset just past the last Item.
	 */
	volatile int end;

	/**
	 * Number of data chars at the end of each Item: 0, 2 for a cell number or 4 for a file offset.
	 */
	volatile int dataLen;

	/**
	 * level==0 means leaf Cell.
	 */
	volatile int level;

	/**
	 * Item storage.
	 */
	final char[] data;

	/**
	 * This must never change once it has been set.
	 */
	final int cellNum;

	/**
	 * Length of the block holding this Cell.
	 */
	volatile int blockLen;

	volatile long stamp;

	/**
	 * In memory.
	 */
	volatile boolean inMemory;

	/**
	 * May have been updated and needs to be written back to the file.
	 */
	volatile boolean dirty;

	/**
	 * Currently being written.
	 */
	volatile boolean writing;

	/**
	 * Currently being read.
	 */
	volatile boolean reading;

	volatile boolean bCell;

	/**
	 * File offset of the block containing this Cell; -1 means no assigned offset.
	 */
	volatile long fileOffset;

	/**
	 * Used by various operations to mark cells as being in some state.
	 */
	volatile int tag;

	FastSimpleLock cellLock;

	volatile boolean pending;
	
	/**
	 * This is incremented on entry and exit of modifying methods so that concurrent
	 * modification can be detected.
	 */
	volatile long modCount;

	volatile Cell chain;

	/**
	 * Spin lock guarding the number and file offset fields of Items.
	 */
	AtomicInteger lockWord = new AtomicInteger();
	
	/**
	 * Storage is fixed at 5000 chars; insertAt, replaceOrInsert and canMerge keep end below 4997
	 * so the three-char search sentinel always fits past the last Item.
	 */
	Cell(int _dl, int _level, int _cn) {
		cellNum = _cn;
		init(_dl, _level);

		data = new char[5000];
		cellLock = FastSimpleLock.create(false);
	}

	/** Takes the Cell off the clock ring while it is loaded. */
	void stop() {
		unlink();
	}

	/** Wakes the threads waiting in awaitCell; cellLock is held. */
	void signalWaiters() {
		cellLock.signalAll();
	}

	void init(int _dl, int _level) {
		dataLen = _dl;
		level = _level;
		// -1 marks no assigned file offset or block length.
		fileOffset = -1;
		blockLen = -1;
		stamp = -1;
		end = 0;
		inMemory = false;
		dirty = false;
		writing = false;
		reading = false;
		bCell = false;
		tag = 0;
		pending = false;
		modCount = 0;
	}

	/**
	 * Copies the state and Items of other into this Cell, including modCount.
	 * @param other
	 */
	void copyFrom(Cell other) {
		unlink();
		dataLen = other.dataLen;
		level = other.level;
		fileOffset = other.fileOffset;
		blockLen = other.blockLen;
		stamp = other.stamp;
		end = other.end;
		inMemory = other.inMemory;
		dirty = other.dirty;
		writing = other.writing;
		reading = other.reading;
		bCell = other.bCell;
		tag = other.tag;
		pending = other.pending;
		modCount = other.modCount;
		// Only the first end chars are copied; cellNum, lockWord, cellLock and chain keep this
		// Cell's own values.
		System.arraycopy(other.data, 0, data, 0, end);
	}
	
	/**
	 * cellNum is final, so the hash never changes while the Cell sits in a hashed collection.
	 */
	public int hashCode() {
		return cellNum;
	}
	
	/**
	 * Returns the offset of the insert point for cu in the low 16 bits and the number of
	 * matched chars in the high bits.
	 */
	int findPosition(Cu cu) {
		char[] _cu = cu.buf;
		// An empty cu sorts first: offset 0 with nothing matched.
		if (_cu[0] == 0)
			return 0;

		// modCount is only compared here; a modifier running meanwhile changes it and failLink
		// throws instead of returning a stale position.
		long startMod = modCount;
		char[] d = data;
		final int endOff = end;
		// sentinel Item after the end
		d[endOff] = (char) 0;
		d[endOff + 1] = (char) 3;
		d[endOff + 2] = (char) 0xffff;

		final char firstLen = _cu[0];
		int pos = 0;
		int matched = 0;
		char nextChar = _cu[1];

		// Items whose prefix exceeds matched extend an Item already passed and are skipped; at
		// equal prefix the first suffix char decides the order.
		for (; pos < endOff; pos += d[pos + 1]) {

			while (matched < d[pos])
				pos += d[pos + 1];
			if (pos == endOff)
				break;
			while (matched == d[pos] && nextChar > d[pos + 2])
				pos += d[pos + 1];
			if (pos == endOff)
				break;
			if (pos > end) {
				int dummy = 0;
			}

			while (matched < d[pos])
				pos += d[pos + 1];
			if (pos == endOff || matched > d[pos])
				break;

			final char pivot = d[pos + 2];
			if (nextChar > pivot) {
			} else if (nextChar < pivot)
				break;
			else {
				// extra is the count of cu chars still unmatched, span the Item's suffix length
				// without its data chars.
				final int extra = firstLen - matched;
				final int start = pos + 2;
				final int limit = pos + d[pos + 1] - dataLen;
				final int span = limit - start;
				int cp = matched;
				int dp = start;
				if (extra <= span) {
					while (cp < firstLen && _cu[1 + cp] == d[dp]) {
						cp++;
						dp++;
					}
					// cu ran out: equal lengths are an exact match, reported as matched == cu
					// length; otherwise cu is a proper prefix of the Item and sorts before it.
					if (cp == firstLen) {
						if (extra == span)
							matched = cp;
						break;
					}
				} else {
					while (dp < limit && _cu[1 + cp] == d[dp]) {
						cp++;
						dp++;
					}
					// The whole Item is a prefix of cu, so cu sorts after it; the scan goes on
					// with the longer match.
					if (dp == limit) {
						matched = cp;
						nextChar = _cu[1 + matched];
						continue;
					}
				}
				if (_cu[1 + cp] < d[dp])
					break;
				matched = cp;
				nextChar = _cu[1 + matched];
			}
			
		}

		if (startMod != modCount)
			failLink("concurrent Cell modification during find cl=" + this);

		// Offsets stay below 5000 and fit the low 16 bits. Example: offset 40 with 3 chars matched
		// gives 40 | 3<<16 = 196648.
		return pos | (matched << 16);
	}
	
	/**
	 * Like findPosition(), but starts at startPos with the first startMatched chars of cu
	 * already known to match.
	 * 
	 * @param cu
	 * @param startPos
	 * @param startMatched 
	 * 		the number of matched chars.
	 * @return the offset in the low 16 bits and the number of matched chars in the high bits
	 */
	int findFrom(Cu cu, int startPos, int startMatched) {
		char[] _cu = cu.buf;
		// Unlike findPosition, an empty cu is an error here.
		if (_cu[0] == 0) {
			validityTest(0, true);
			failLink("nullCursor");
		}
		long startMod = modCount;
		
		char[] d = data;
		// The Items before startPos must sort below cu and its first startMatched chars must
		// already match; neither is checked.
		int pos = startPos;
		final int endOff = end;
		d[endOff] = (char) 0;
		d[endOff + 1] = (char) 3;
		d[endOff + 2] = (char) 0xffff;
		
		final char firstLen = _cu[0];
		int matched = startMatched;
		char nextChar = _cu[1 + matched];

		for (; pos < endOff; pos += d[pos + 1]) {

			while (matched < d[pos])
				pos += d[pos + 1];
			if (pos == endOff) break;
			while (matched == d[pos] && nextChar > d[pos + 2])
				pos += d[pos + 1];
			if (pos == endOff) break;

			while (matched < d[pos])
				pos += d[pos + 1];
			if (pos == endOff || matched > d[pos])
				break;

			final char pivot = d[pos + 2];
			if (nextChar > pivot) {
			} else if (nextChar < pivot)
				break;
			else {
				final int extra = firstLen - matched;
				final int start = pos + 2;
				final int limit = pos + d[pos + 1] - dataLen;
				final int span = limit - start;
				int cp = matched;
				int dp = start;
				if (extra <= span) {
					while (cp < firstLen && _cu[1 + cp] == d[dp]) {
						cp++;
						dp++;
					}
					if (cp == firstLen) {
						if (extra == span)
							matched = cp;
						break;
					}
				} else {
					while (dp < limit && _cu[1 + cp] == d[dp]) {
						cp++;
						dp++;
					}
					if (dp == limit) {
						matched = cp;
						nextChar = _cu[1 + matched];
						continue;
					}
				}
				if (_cu[1 + cp] < d[dp])
					break;
				matched = cp;
				nextChar = _cu[1 + matched];
			}
			
		}

		if (modCount != startMod)
			failLink("concurrent Cell modification during find cl=" + this);

		return pos | (matched << 16);
	}
	
	boolean hasItem(Cu cu) {
	    // True only on an exact match, where the matched count equals cu's length.
	    return (findPosition(cu) >> 16) == cu.length();
	}
	
	boolean insert(Cu cu, Cell clLeft, long insertedFO) {
		int found = findPosition(cu);
		// The high bits are the matched count and the low bits the offset, the reverse of the
		// local names in findPosition.
		final int pos = found >> 16;
		final int off = found & 0xffff;
		return insertAt(cu, clLeft, insertedFO, pos, off);
	}

	/**
	 * Inserts cu into the Cell at off, where pos is the number of chars it shares with the
	 * preceding Items. Stores the cell number of clLeft or the file offset n if the Cell has them.
	 * @param off is normally given by findPosition()
	 * @return false if the Item does not fit.
	 */
	boolean insertAt(Cu cu, Cell clLeft, long n, int pos, int off) {
		insertCount++;

		// modCount rises on entry and again on exit, so a reader comparing before and after sees
		// any insert that overlaps it.
		long startMod = ++modCount;

		final int suffixLen = cu.buf[0] - pos;
		// A zero suffix means cu is already present at off; only its trailing number or file
		// offset is rewritten.
		if (suffixLen != 0) {
			// Checked against the full cu length, not just the suffix, with three chars kept free
			// for the sentinel; false tells the caller to split.
			if (end+2 + cu.buf[0] + dataLen >= 4997)
				return false;

			final int itemLen = 2 + suffixLen + dataLen;
			if (off < end) {
				// The Item now after cu may share more chars with cu than with its old
				// predecessor, and those chars leave its suffix. Example with dataLen 0: inserting
				// abc before abd (prefix 0, length 5) gives newPrefix 2, shared 2, so abd becomes
				// prefix 2, length 3 holding d, and end grows by 5 - 2.
				final int newPrefix = commonPrefixLen(cu, off);
				final int shared = newPrefix - data[off];
				// The old header plus its shared chars span 2 + shared chars; the new header
				// written next takes the last two of them.
				System.arraycopy(data, off, data, off + itemLen - shared, end - off);
				
				data[off + itemLen] = (char) newPrefix;
				data[off + itemLen+1] = (char) (data[off + 1] - shared);

				end -= shared;
			}
			end += itemLen;
			data[off] = (char)pos;
			data[off + 1] = (char)itemLen;

			System.arraycopy(cu.buf, 1 + pos, data, off + 2, suffixLen);
			
		}
		
		if (hasValidDataLen())
			setNumber(off, clLeft == null ? -1 : clLeft.cellNum);
		if (hasFileOffs())
			setFileOffs(off, n);

		if (startMod != modCount++) {
			failLink("concurrent Cell insert: " + this);
		}
		return true;
	}
	
	/**
	 * Inserts cu while splitting the Items of this Cell between this Cell and the empty clRight,
	 * choosing the split offset that best balances the two halves.
	 * Returns the prefix length at the split point.
	 */
	int insertSplitting(Cu cu, Cell clLeft, long insertedFO, Cell clRight) {
		splitCount++;
		
		// Preconditions: cu is not empty and not yet present, clRight is empty and this Cell holds
		// at least 3 Items.
		long startMod = ++modCount;

		if (cu.length() == 0)
			failLink("null Cursor");
		if (clRight.end != 0) {
			clRight.validityTest(0, true);
			failLink("clRight.end != 0");
		}

		final int numItems = itemCount();

		if (numItems < 3)
			failLink("less than 3 items");

		int cuPrefixLen;
		int dstOff;
		{
			int found = findPosition(cu);
			cuPrefixLen = found >> 16;
			dstOff = found & 0xffff;
		}
		if (cuPrefixLen == cu.length())
			failLink("cu Item already there");

		final int cuSuffixLen = cu.length() - cuPrefixLen;
		if (cuSuffixLen <= 0)
			failLink("cuSuffixLen <= 0");
		final int keyItemLen = 2 + cuSuffixLen + dataLen;
		int splitItemLen = 0;
		int splitOff;
		int cuPlTemp = Integer.MAX_VALUE;
		int leftSplitItem = 1;
		{
			int bestOff = Integer.MAX_VALUE;
			int plTemp = Integer.MAX_VALUE;
			int oldPlTemp = 0;
			int splitOffTemp = 0;
			int leftKeyItem = 1;
			if (dstOff < end) {
				final int oldPrefixLen = data[dstOff];
				cuPlTemp = commonPrefixLen(cu, dstOff);
				oldPlTemp = cuPlTemp - oldPrefixLen;
			}
			int tries = 0;
			while (splitOffTemp < end) {
				int leftLen = splitOffTemp;
				int rightLen = end - splitOffTemp;
				if (leftKeyItem != 0) {
					if (dstOff == splitOffTemp)
						rightLen += cu.length() + 2 + dataLen;
					else
						rightLen += data[splitOffTemp] + keyItemLen;
					if (dstOff < end)
						rightLen -= oldPlTemp;
				} else {
					leftLen += keyItemLen;
					if (dstOff < splitOffTemp)
						leftLen -= oldPlTemp;
				}
				final int halfLen = leftLen > rightLen ? leftLen : rightLen;
				// The search stops at the first candidate that does not shrink the larger half,
				// but never before two tries and after at most numItems - 1; split offsets 0 and
				// end are rejected below.
				if (halfLen < bestOff || tries < 2) {

					if (halfLen < bestOff) {
						splitItemLen = splitOffTemp;
						bestOff = halfLen;
						leftSplitItem = leftKeyItem;
					}

					if (tries >= numItems+1-2)
						break;
					if (dstOff == splitOffTemp && leftKeyItem != 0)
						leftKeyItem = 0;
					else
						splitOffTemp += data[splitOffTemp + 1];

					tries++;
					continue;
				} else
					break;
			}
			if (bestOff > 4997)
				failLink("Split items don't fit.");
			if (splitItemLen == end || splitItemLen == 0)
				failLink("bestOff == end || bestOff == 0");

			splitOff = splitItemLen;
			splitItemLen = data[splitOff];
		}

		final Cu cuTemp = Cu.alloc();
		expandItem(cuTemp, splitOff);
		// The split Item becomes clRight's first Item with prefix 0, its prefix rebuilt by
		// expandItem. Example: an Item of prefix 3 and length 6 at offset 40 with end 100 gives
		// clRight a first Item of length 9 and clRight.end 63.
		System.arraycopy(cuTemp.buf, 1, clRight.data, 2, splitItemLen);
		System.arraycopy(data, splitOff + 2, clRight.data, 2 + splitItemLen, end - splitOff - 2);
		clRight.data[0] = 0;
		clRight.data[1] = (char) (splitItemLen + data[splitOff + 1]);
		clRight.end = splitItemLen + end - splitOff;
		end = splitOff;

		if (leftSplitItem != 0)
			clRight.insert(cu, clLeft, insertedFO);
		else {
			// insert() changes modCount twice
			startMod += 2;
			insert(cu, clLeft, insertedFO);
		}

		cuTemp.dispose();

		if (startMod != modCount++)
			failLink("concurrent insertSplitting: " + this);
		// The result is the split Item's old prefix unless the split fell at cu's insertion point,
		// where it comes from cu's own match.
		if (splitOff != dstOff) {
			return splitItemLen;
		} else
			return leftSplitItem != 0 ? cuPrefixLen : cuPlTemp;
	}

	void removeItem(Cu cu) {
		int found = findPosition(cu);
		int pos = found >> 16;
		int off = found & 0xffff;
		// Only an exact match is removed; otherwise nothing changes.
		if (pos != cu.buf[0])
			return;
		deleteAt(off);
	}
	
	/**
	 * This deletes the Item at "off".
	 * @param off - a valid offset for an Item start.
	 */
	void deleteAt(int off) {
		// Deleting at end does nothing and leaves modCount alone.
		if (off == end)
			return;
		long startMod = ++modCount;
		try {
 			if (off < 0 || off > end)
				failLink("bad off");
			final int nextOff = off + data[off + 1];
			if (nextOff > end)
				failLink("nextOff>end");
			// The last Item is dropped by moving end back.
			if (nextOff == end) {
			    end = off;
			    return;
			}
			
			final char c1 = data[off];
			final char c2 = data[off+1];
			final char c3 = data[nextOff];
			final char c4 = data[nextOff+1];
			
			// A longer next prefix needs the first diff suffix chars of the deleted Item, which
			// already sit after the kept header; the next suffix is appended to them and the
			// header keeps the deleted prefix. Example with dataLen 0: deleting prefix 2, length 6
			// before prefix 4, length 3 gives diff 2, a merged Item of prefix 2 and length 5, and
			// end falls by 4.
			final int diff = c3 - c1;
			if (diff >= 0) {
				System.arraycopy(data, nextOff+2, data, off + 2 + diff, end - nextOff - 2);
				data[off + 1] = (char) (c4 + diff);
				end -= c2 - diff;
			} else {
				// A shorter next prefix needs nothing from the deleted Item, so the tail moves
				// down unchanged.
				System.arraycopy(data, nextOff, data, off, end - nextOff);
				end -= c2;
			}
		}
		finally {
			if (startMod != modCount++)
				failLink("concurrency during c delete: " + this);
		}
	}
	
	static volatile long insertCalls = 0;
	static volatile long replaceHits = 0;
	static volatile long scanSteps = 0;
	static volatile long hitEnd = 0;
	static volatile long emptyInserts = 0;
	static volatile long extraCount = 0;
	static volatile long endAppends = 0;
	static volatile long skipAdvances = 0;
	static volatile long mergeRight = 0;
	static volatile long mergeLeft = 0;

	/**
	 * Removes the Item matching cu (unless overwrite keeps it) and the following Items whose prefix length
	 * is at least plChanged, then inserts extra in their place if it is not null.
	 * @param extra - may be null.
	 * @return false if nothing was removed or extra was not inserted.
	 */
	boolean replaceOrInsert(Cu cu, int plChanged, boolean overwrite, Cu extra) {
		// Space for extra is checked before anything is removed, since a failed insert after
		// removal throws.
		if (extra !=  null) {
			if (end+2+dataLen + extra.length() >= 4997)
				return false;
		}

		++insertCalls;
		
		int found = findPosition(cu);
		int pos = found >> 16;
		int off = found & 0xffff;

		int pref = off;
		// An exact match whose length is plChanged: the removal scan starts after it.
		if (pos == plChanged && cu.length() == pos) {
			off += data[off + 1];
			final char len = cu.buf[0];
			// A cu of length 0, or of a single 0 char, is never overwritten, so that Item is kept.
			if (len <= 1 && (len == 0 || cu.buf[1] == 0))
				overwrite = false;
			// Removal starts at the matched Item and pos drops to its prefix so extra can take its
			// place; otherwise the matched Item stays.
			if (overwrite && (extra == null || extra.length() != plChanged))
				pos = pos < data[pref] ? pos : data[pref];
			else
				pref = off;
			++replaceHits;
		}
		if (pref == end) {
			++emptyInserts;
			return false;
		}

		// The Item at off goes if it shares plChanged chars with cu, and so does every following
		// Item whose prefix is at least plChanged.
		if (off < end && commonPrefixLen(cu, off) >= plChanged) {
			++skipAdvances;
			off += data[off + 1];
		}
		while (off < end && data[off] >= plChanged) {
			++scanSteps;
			off += data[off + 1];
		}
		
		if (off < 0 || off > end)
			failLink("bad off");
		if (off > end)
			failLink("nextOff>end");
		// Everything up to end was removed: end is cut back to pref and no Item is inserted.
		if (off == end) {
			++endAppends;
		    end = pref;
			return false;
		}

		final char c1 = data[pref];
		final char c2 = data[off];
		final char c3 = data[off+1];
		
		// Same header merge as deleteAt: the first kept Item takes diff suffix chars from the
		// removed ones.
		int diff = c2 - c1;
		if (diff >= 0) {
			if (off != pref+diff) {
				System.arraycopy(data, off+2, data, pref+2 + diff, end - off-2);
				data[pref + 1] = (char) (c3 + diff);
				end -= off-pref-diff;
			}
			++mergeRight;
		} else {
			if (pref != off) {
				System.arraycopy(data, off, data, pref, end - off);
				end -= off-pref;
			}
			++mergeLeft;
		}
	
		if (extra == null)
			return true;
		else
		if (pref == 0 || pref == end)
			return false;
		else {
			boolean ok = insertAt(extra, null, -1, pos, pref);
			if (!ok)
				throw new RuntimeException("non atomic insert");
			else
				return ok;
		}
	}
		
	boolean canMerge(Cell clRight) {
		if (dataLen != clRight.dataLen) {
			printLine("clLeft:");
			validityTest(0, true);
			printLine("clRight:");
			clRight.validityTest(0, true);
			failLink("merge of Cells of different dataLens");
		}
		if (level != clRight.level)
			failLink("merge of Cells of different levels");
		// Three chars stay free for the search sentinel.
		return end + clRight.end <= 4997;
	}

	boolean merge(Cell clRight) {
		if (!canMerge(clRight))
			return false;
		long startMod = ++modCount;
		try {
			if (clRight.end == 0)
				return true;
		
			final Cu cu = Cu.alloc();
			// clRight's first Item is stored in full; its match length here becomes its prefix
			// once appended.
			clRight.extractPayload(cu);

			int found = findPosition(cu);
			final int pos = found >> 16;
			final int off = found & 0xffff;
			cu.dispose();
			// Every Item of clRight must sort after every Item here.
			if (off != end) {
				printLine("Merge: this Cell:");
				printLine(this);
				validityTest(0, true);
				printLine("Merge: clRight:");
				printLine(clRight);
				clRight.validityTest(0, true);
				printLine("Merge: cuTemp=" + cu);
				failLink("Merge: off != end after find");
			}
			// The first pos suffix chars are dropped; clRight's other Items keep their prefixes
			// since their predecessors are unchanged.
			System.arraycopy(clRight.data, 2+pos, data, end + 2, clRight.end - 2 - pos);
			
			data[end] = (char) pos;
			data[end+1] = (char) (clRight.data[1] - pos);
			
			end += clRight.end - pos;
		}
		finally {
			if (startMod != modCount++)
				failLink("concurrent insertSplitting: " + this);
		}
		return true;

	}
	
	/**
	 * Reads the whole Item at off into cu, rebuilding its prefix from the preceding Items.
	 */
	void expandItem(Cu cu, int off) {
		final char[] d = data;
		final char[] _cu = cu.buf;
		// Prefix char k comes from the latest earlier Item whose prefix is at most k. The scan
		// records in cu.buf[1 + len] the offset of the first suffix char of the latest Item with
		// prefix len; offsets are at least 2, so 0 means none.
		final char prefixLen = d[off];
		final int suffixLen = d[off + 1] - 2 - dataLen;
		System.arraycopy(d, off + 2, cu.buf, 1 + prefixLen, suffixLen);
		_cu[0] = (char) (prefixLen + suffixLen);
		for (int i = 1; i <= prefixLen; i++)
			_cu[i] = 0;
		for (int j = 0; j < off; j += d[j + 1]) {
			final char len = d[j];
			if (len < prefixLen)
				_cu[1 + len] = (char) (j + 2);
		}
		// Reading goes on through consecutive suffix chars and jumps only to a recorded source
		// later than the current one; an earlier record belongs to an Item a later one superseded.
		for (int i = 2, j = 1; j <= prefixLen; j++) {
			final char pos = _cu[j];
			if (pos > i)
				i = pos;
			_cu[j] = d[i++];
		}
	}
	
	/**
	 * Reads the suffix of the Item at off into cu, leaving the prefix chars of cu as they are.
	 */
	void readItem(Cu cu, int off) {
		// Valid only when cu already holds the previous Item, as in a forward scan, since prefix
		// chars are not rebuilt.
		final char prefixLen = data[off];
		final int suffixLen = data[off + 1] - 2 - dataLen;
		System.arraycopy(data, off + 2, cu.buf, 1 + prefixLen, suffixLen);
		cu.buf[0] = (char) (prefixLen + suffixLen);
	}
	
	/*
	 * Returns the number of leading chars that the current contents of cu have in common with
	 * the Item at offset off.
	 */
	int commonPrefixLen(Cu cu, int off) {
		// Comparison starts at the Item's prefix length: cu's first prefixLen chars are taken as
		// equal to the Item's prefix, so the result is never below it.
		long startMod = modCount;
		try {
			if (off >= end)
				failLink("off >= end");
			char[] _cu = cu.buf;
			char[] d = data;
			final char newPrefixLen = d[off];
			final int suffixLen = d[off + 1] - 2 - dataLen;
			final int cuSuffixLen = _cu[0] - newPrefixLen;
			if (suffixLen < 0 || cuSuffixLen < 0) {
				printLine("TRIAL EDITION BUG INTENTIONALLY LEFT IN DORSAVO");
				printLine("date="+new Date());
				failLink("TRIAL EDITION BUG INTENTIONALLY LEFT IN DORSAVO");
			}
			final int limit = newPrefixLen + (suffixLen < cuSuffixLen ? suffixLen : cuSuffixLen);
			int i = newPrefixLen;
			for (int j = off + 2; i < limit && _cu[1 + i] == d[j]; i++, j++)
				;
			return i;
		}
		finally {
			if (startMod != modCount)
				failLink("concurrent insertSplitting: " + this);
		}
	}
	
	int itemLength(int off) {
		return data[off] + (data[off + 1] - 2 - dataLen);
	}

	final int nextOff(int off) {
		return off + data[off + 1];
	}

	int prevOff(int off) {
		if (off > end)
			failLink("bad off");
		// Each Item needs its two header chars, at least one suffix char and its data chars.
		final int minLen = 3 + dataLen;
		final char[] d = data;
		int i = 0;
		int prev = 0;
		char len;
		// Linear scan from offset 0; cost grows with the offset.
		for (; i < off; i += len) {
			if ((len = d[i + 1]) < minLen)
				failLink("short Item");
			prev = i;
		}
		if (i != off)
			failLink("off in middle of Item");
		return prev;
	}
	
	int itemCount() {
		return itemCountAt(end);
	}

	int itemCountAt(int off) {
		++itemCountCalls;
		if (off > end)
			failLink("bad off");
		int count = 0;
		final char[] d = data;
		int i;
		for (i = 0; i < off; count++)
			i += d[i + 1];
		if (i != off)
			failLink("off in middle of Item");
		return count;
	}
	
	boolean isEnd(int off) {
		return off == end;
	}

	/**
	 * @param off - a valid offset for an Item.
	 * @return true if every suffix char of the Item at off is 0xffff.
	 */
	boolean hasMaxSuffix(int off) {
		final int len = payloadLen(off);
		for (int i = 0; i < len; i++)
			if (data[off + 2 + i] != (char) 0xffff)
				return false;
		return true;
	}
	
	boolean hasValidDataLen() {
	    if (dataLen == 2)
	        return true;
		else
		if (dataLen == 0 || dataLen == 4)
		    return false;
		else {
			failLink("bad dataLen");
			return false;
		}
	}
	

	/**
	 * Get the number stored in the last two chars of the Item at off.
	 * @param off - offset of the Item
	 * @return int number
	 */
	int getNumber(int off) {
		while (!lockWord.compareAndSet(0, 1));
		int n = nextOff(off);
		// Two chars form the int, high char first; -1 is stored as 0xffff, 0xffff and reads back
		// as -1.
		int t = (data[n-2]<<16) | (int)data[n-1];
		lockWord.set(0);
		return t;
	}

	/**
	 * Set a number in the last two chars of the Item at off.
	 * @param off - offset of Item
	 * @param number - number
	 */
	void setNumber(int off, int number) {
		final int o = nextOff(off);
		while (!lockWord.compareAndSet(0, 1));
		data[o - 2] = (char) (number >> 16);
		data[o - 1] = (char) number;
		lockWord.set(0);
	}

	int getNumberBefore(int off) {
		while (!lockWord.compareAndSet(0, 1));
		// off is the offset just past an Item, so its number is in the two chars before.
		int t = (data[off-1]) | (data[off-2]<<16);
		lockWord.set(0);
		return t;
	}

	void setNumberBefore(int off, int number) {
		while (!lockWord.compareAndSet(0, 1));
		data[off - 2] = (char) (number >> 16);
		data[off - 1] = (char) number;
		lockWord.set(0);
	}
	
	boolean hasFileOffs() {
		if (dataLen == 4)
			return true;
		else
			return false;
	}
	
	long getFileOffs(int off) {
		while (!lockWord.compareAndSet(0, 1));
		int t = nextOff(off) - dataLen;
		// Four chars, high first. Example: 65536 is stored as 0, 0, 1, 0.
		long v = (long)data[t++]<<48;
		v += (long)data[t++]<<32;
		v += (long)data[t++]<<16;
		v += (long)data[t];
		lockWord.set(0);
		return v;
	}

	void setFileOffs(int off, final long v) {
		if (!hasFileOffs())
			failLink("no FileOffs");
		while (!lockWord.compareAndSet(0, 1));
		int t = nextOff(off) - dataLen;
		data[t++] = (char)(v >> 48);
		data[t++] = (char)(v >> 32);
		data[t++] = (char)(v >> 16);
		data[t] = (char)v;
		lockWord.set(0);
	}
	
	/**
	 * This reads the first Item into Cu c.
	 */
	void extractPayload(Cu c) {
		if (end == 0)
			failLink("empty Cell");
		// The first Item has prefix 0, so its suffix is the whole key.
		final int len = data[1] - dataLen - 2;
		System.arraycopy(data, 2, c.buf, 1, len);
		c.buf[0] = (char) len;
	}
	
	void readLast(Cu c) {
		expandItem(c, prevOff(end));
	}
	
	/**
	 * Initializes this Cell with a single empty Item and end = 3 + dataLen.
	 */
	void initEmpty() {
		modCount = 0;
		end = 3 + dataLen;
		data[0] = (char) 0;
		data[0 + 1] = (char) (3 + dataLen);
		data[0 + 2] = (char) 0;

		for (int i = 0; i < dataLen; i++)
			data[0 + 3 + i] = 0;
	}
	
	/**
	 * Empties this Cell and inserts the empty and the full Cu.
	 */
	void clearAll() {
		end = 0;
		modCount = 0;
		insert(Cu.emptyCursor, null, 0);
		insert(Cu.fullCursor, null, 0);
	}
	
	/**
	 * Returns true if this Cell holds only the single empty Item.
	 */
	boolean isEmptyCell() {
		return (data[0] == 0 && data[1] == 3 + dataLen && data[2] == 0 && data[1] == end);
	}

	/**
	 * Returns true if the first Item of this Cell is the empty Item.
	 * This version does not verify the following Items.
	 */
	boolean isSimpleEmpty() {
		return (data[0] == 0 && data[2] == 0 && data[1] == 3 + dataLen && data[1] <= end);
	}
	
	/**
	 * Check the last Item to see if it is the maximum Cu.
	 */
	boolean checkCursor() {
		if (hasNoItems())
			return false;

		Cu cu = Cu.alloc();
		try {
			readLast(cu);
			return cu.isMaximumSuffix();
		}
		finally {
			cu.dispose();
		}
	}
	
	boolean isConsistent() {
		return checkLinks() && isSimpleEmpty() && checkCursor();
	}
	
	/**
	 * Returns true if this Cell holds exactly two Items.
	 */
	boolean checkLinks() {
		// True when the first Item stops short of end and the second one ends exactly at end.
		final char firstDiffer = data[1];
		if (firstDiffer == end)
			return false;
		else
			return firstDiffer + data[firstDiffer + 1] == end;
	}
	
	boolean isLastItemAtEnd() {
		return end == 0 || data[1] == end;
	}
	
	int prefixLen(int off) {
		if (off >= end)
			failLink("off >= end");
		return data[off];
	}

	int payloadLen(int off) {
		return data[off + 1] - dataLen - 2;

	}

	/**
	 * @return clNum
	 */
	int getCellNum() {
		return cellNum;
	}
	
	/**
	 * set this Cell's location in a file to the given Pointer
	 * @param loc
	 */
	void setLocation(BlockPointer loc) {
		fileOffset = loc.getFileOffset();
		blockLen = loc.getLength();
	}

	/**
	 * set this Cell's fileOffset
	 * @param fileOff
	 */
	void setFileOffset(long fileOff) {
		fileOffset = fileOff;
	}
	
	/**
	 * @return the current fileOffset for this Cell.
	 */
	long getFileOffset() {
		return fileOffset;
	}
	
	/**
	 * set this Cell's block length.
	 */
	void setBlockLen(int len) {
		blockLen = len;
	}

	/**
	 * @return blkLen
	 */
	int getBlockLen() {
		return blockLen;
	}

	/**
	 * Set this Cell's stamp value.
	 * @param vStamp
	 */
	void setStamp(long vStamp) {
		stamp = vStamp;
	}

	/**
	 * get this Cell's stamp value.
	 * @return (long) stamp
	 */
	long getStamp() {
		return stamp;
	}
	
	/**
	 * @return true if this Cell has not got any data in it yet.
	 */
	boolean hasNoItems() {
		return end == 0;
	}
	
	int getEnd() {
		return end;
	}
	
	/**
	 * @return dataLen
	 */
	int getDataLen() {
		return dataLen;
	}
		
	/**
	 * Inserts the Items of an ItemPacket starting at pos, stopping at the first Item that is not an
	 * insert, does not belong in this Cell or does not fit.
	 * Returns the number of bytes processed.
	 */
	int insertFromPacket(Cu cursor, Cu previousItem, byte[] b, int pos, int lim) {
		// next and last swap each round so last holds the previous Item without copying.
		Cu next = cursor;
		Cu last = previousItem;
		last.clear();
		int lastM1 = 0;
		int lastRes = 0;

		int read = 0;
		int itemLen;
		
		while ((itemLen = ItemPacket.skipItem(b, pos, lim)) != -1) {
			int op = ItemPacket.getOpcode(b, pos, lim);

			if (op != ItemPacket.INSERT_OPCODE) {
				break;
			}

			ItemPacket.getCu(b, pos, lim, next);

			// An empty Item is not inserted; it only becomes last and is consumed.
			if (next.length() == 0) {
				last.copyFrom(next);
				read += itemLen;
				pos += itemLen;
				lim -= itemLen;
				continue;
			}

			// Items must ascend: stop at one that is a prefix of last or sorts below it. The known
			// match may not exceed what next shares with last.
			if (lastRes > 0) {
				int cpl = Cu.commonPrefixLength(next.buf, last.buf);
				if (cpl != last.buf[0] && (cpl == next.buf[0] || next.buf[1 + cpl] < last.buf[1 + cpl]))
					break;
				lastM1 = lastM1 < cpl ? lastM1 : cpl;
			}
			
			{
				// The search resumes at the previous insert offset instead of offset 0.
				int res = findFrom(next, lastRes, lastM1);
				lastM1 = res >>> 16;
				lastRes = res & 0xffff;
			}
			// An Item sorting past the last Item here belongs to a later Cell.
			if (lastRes == end)
				break;
			if (op == ItemPacket.INSERT_OPCODE) {
				// After the insert, the count known to match is the new Item's prefix length.
				if (!insertAt(next, null, 0, lastM1, lastRes))
					break;
				else
					lastM1 = data[lastRes];
			} else
			if (op == ItemPacket.DELETE_OPCODE) {
				if (!deleteSupported)
					throw new UnsupportedOperationException("ItemPacket.DELETE not supported");
				if (next.buf[0] == lastM1) {
					deleteAt(lastRes);
					if (lastRes == end)
						break;
					else
						lastM1 = prefixLen(lastRes);
				}
			}
			
			Cu temp = next;
			next = last;
			last = temp;
			
			read += itemLen;
			pos += itemLen;
			lim -= itemLen;
			
		}
				
		return read;
	}	

	/**
	 * Do validityTest.
	 */
	void validityTest(int level, boolean printAll) {
		validityTestDetailed(level, printAll, false);
	}
		
	/**
	 * Checks the Items of this Cell and throws if they are inconsistent. If printAll is true then the Cell
	 * is printed; level controls the indent level. If verbose is true each Item is printed as a Cu.
	 */
	void validityTestDetailed(int level, boolean printAll, boolean verbose) {
		final Cu cu = Cu.alloc();
		long startMod = modCount;
		try {

		if (printAll)
			printIndented(level,
			  "Cell validityTest #" + cellNum + " fo=" + fileOffset + " blkLen=" + blockLen + " dataLen=" + dataLen 
			    + " level=" + this.level + " end=" + end
				+ (bCell ? " bcell" : "") + (inMemory ? " inmem" : "") + (dirty ? " dirty" : "")
				+ (writing ? " wrtg" : "") + (reading ? " rdg" : "") + (chain != null ? " chain=" + chain : ""));

		if (end == 0)
			return;

		if (data[0] != 0)
			failLink("first Item prefixLen != 0");

		extractPayload(cu);

		new IndexPosition();
		int i;
		for (i = 0; i < end; ) {

			final char pl = data[i];
			final char itemLen = data[i + 1];
			final char newChar = data[i + 2];
			final int endOffset = i + itemLen;

			if (endOffset > end)
				failLink("bad end: end=" + end);
			if (pl > Cu.MAX_ITEM_LENGTH)
				failLink("pl>Cell.MAX_ITEM_LENGTH pl=" + (int) pl);
			if (pl > cu.length())
				failLink("thisPL > cuValidityTest[0]");
			if (itemLen < 3 + dataLen)
				failLink("short ItemLen: len=" + (int) itemLen);

		    // Each Item's first suffix char must exceed the previous Item's char at the same
		    // index, unless the previous Item is a prefix of it.
		    if (newChar <= cu.buf[pl + 1] && pl != cu.buf[0] && i != 0) {
				printLine(
				  "bad Item: suffixChar does not ascend. pl=" + (int) pl
				    + " level=" + this.level + " end=" + end 
					+ " dataLen = " + dataLen + " off=" + i + " fileOff=" + fileOffset + describeItem(i));
				if (level != 1)
					validityTest(1, true);
				failLink("suffixChar does not ascend. pl=" + (int) pl);
			}

			if (this.level > 0 && bCell && getFileOffs(i) <= 100 && itemLength(i) < 1640 && level != 1 && printAll) {
				validityTest(1, true);
				printLine("Bad BCell: file off=" + getFileOffs(i) + " at off=" + i);
			}
			
			readItem(cu, i);

		    if (printAll) 
				printIndented(
					level + 1,
						"off="
						+ padLeft(4, i)
						+ " pl="
						+ padLeft(2, data[i])
						+ " len="
						+ padLeft(2, data[i + 1])
						+ (hasValidDataLen() ? " cn=" + padLeft(3, getNumber(i)) : "")
						+ (hasFileOffs() ? " fo=" + padLeft(3, getFileOffs(i)) : "")
						+ " val=" + (verbose ? cu.toString() : describeItem(i)));

			i = endOffset;
		}
		if (i != end)
			failLink("bad end");

		}
		finally {
			cu.dispose();
			if (startMod != modCount)
				failLink("concurrent modification during validityTest " + this);
		}
	}
	
	static String padLeft(int pad, long val) {
		String res = "" + val;
		final int curLen = res.length();
		for (int i = 0; i < pad - curLen; i++)
			res = " " + res;
		return res;
	}
	
	/**
	 * Returns a description of the Item at off: "____" for each prefix char and each suffix char
	 * in hex within angle brackets, cut to 50 chars.
	 */
	String describeItem(int off) {
		final StringBuffer buffer = new StringBuffer();
	    final char pl = data[off];
	
		for (int i=0; i<pl; i++)
			buffer.append("____");
	
		final int suffixLen = data[off + 1] - 2 - dataLen;
	
	    for (int i=0; i < suffixLen; i++) {
			final char suffixChar = data[off + 2 + i];
		    buffer.append('<').append(Integer.toHexString((int)suffixChar)).append('>');
		}
		
		if (pl + suffixLen > 50)
		    buffer.setLength(50);
	
		return new String(buffer);
	}
	
	public String toString() {
		return "Cell[#" + cellNum + " dataLen=" + dataLen +" level=" + level + " end=" + end + " fileOff=" + fileOffset + "]";
	}

	void failLink(String msg) {
		throw new RuntimeException("Cell: " + msg + " cellNum: " + cellNum);
	}
	
	static void printIndented(int i, Object s) {
		while (i-- > 0)
			System.out.print("    ");
		printLine(s);
	}
	
	static void printLine(Object s) {
		System.out.println(s);
	}
	
}
