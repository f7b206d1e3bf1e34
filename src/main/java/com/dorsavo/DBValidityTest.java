/*
 * Checks a database file offline by taking a shared lock and walking three separate structures:
 * the Cell tree from the root offset in the header, the chain of free list blocks, and a linear
 * scan of every block up to the end-of-file offset. validityTest drives the run, reading header
 * fields at fixed offsets and then calling checkCell recursively, then checkFreeList and
 * checkBlocks. The counts these three return feed a per-level statistics table and a lost-block
 * total. Per-run state lives in instance fields: the per-level counters, the optional block map
 * and histograms, and the verbose flag that log reads. Failures are either printed through
 * reportInvalid while the result is cleared, or thrown from fail, which the outer catch turns into
 * false.
 */
package com.dorsavo;

import com.jaltalio.io.GeneralizedRandomAccessFile;
import com.jaltalio.io.NormalRandomAccessFile;
import com.dorsavo.locking.FileLockInUseException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Helper class for testing if a database file is valid.
 * 
 * <p>The following example tests an DorsaVo file called "mydatabase.db" and shows
 * the valid and corrupted cases:</p>
 * <pre>
 * if (new DBValidityTest().validityTest("mydatabase.db")) {
 *  // ok
 * } else {
 *  // corrupt
 * }
 * </pre>
 */
public class DBValidityTest {
	/**
	 * Statistics indexed by Cell level, where level 0 holds leaves. validityTest sizes them from
	 * the root's level and checkCell fills them.
	 */
	long[] cellCounts;
	long[] itemCounts;
	long[] byteCounts;
	long[] wasteCounts;
	/**
	 * Count of free list blocks on the chain; checkFreeList sets it and the lost-block sum
	 * subtracts it.
	 */
	long freeListBlocks;
	/**
	 * Null unless maps was requested. When present, checkCell and checkFreeList record every block
	 * they visit so verifyAdjacency can compare them.
	 */
	FileBlockMap blockTracker;
	/**
	 * These stay null unless histograms was requested, and every recording site tests for null
	 * first.
	 */
	Histogram allHistogram;
	Histogram treeHistogram;
	Histogram freeHistogram;
	/**
	 * Read by logIndented. reportError forces it to true, so once any error is reported, later
	 * progress and statistics lines are printed for the rest of the run even when outputCompatible
	 * was false.
	 */
	boolean verbose;
	boolean quiet;
	String fileName;
	/**
	 * Makes reportInvalid print the file-invalid header line only once for the life of this
	 * instance, including across repeated validityTest calls.
	 */
	boolean headerReported;
	PrintStream out = System.out;
	PrintStream err = System.err;

	/**
	 * Constructor.
	 */
	public DBValidityTest() {
	}

	/**
	 * Constructs a DBValidityTest with specified PrintStreams for standard output
	 * and error.
	 * 
	 * @param out the PrintStream for standard output
	 * @param err the PrintStream for standard error
	 */
	public DBValidityTest(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
	}

	/**
	 * Main program that tests a database file's validity.
	 * Usage:
	 * 
	 * <pre>java com.dorsavo.DBValidityTest &lt;fileName&gt; [-map] [-histogram]</pre>
	 * 
	 * <p><code>fileName</code> is the name of the file whose validity is to be
	 * checked.  (It can be a full file path or a path relative to the current
	 * working directory.)
	 * 
	 * <p>An error message and optional stack trace will be written to standard
	 * error in case the file is not valid.
	 * 
	 * @param args - command line (database file name and options).
	 */
	public static void main(String[] args) {
		// Only args[0] is required. hasArg searches for option flags from index 1 onward.
		if (args == null || args.length < 1) {
			System.out.print("DBValidityTest: Too few args: need fileName to analyse.");
			return;
		}
		final String dbName = args[0];
		// The command line always logs progress and prints stack traces, and it passes lockOff as
		// 0.
		final boolean verbose = true;
		final boolean quiet = false;
		final boolean maps = hasArg(args, "-map");
		final boolean histograms = hasArg(args, "-histogram");
		DBValidityTest self = new DBValidityTest();
		self.validityTest(0, verbose, quiet, dbName, maps, histograms);
	}

	/**
	 * Matches an exact, case-sensitive option string. The loop starts at 1, so the file name never
	 * counts as an option.
	 */
	private static boolean hasArg(String[] args, String marker) {
		for (int i = 1; i < args.length; ++i) {
			if (args[i].equals(marker))
				return true;
		}
		return false;
	}

	/**
	 * Tests a database file's validity.
	 * This method reports any detected invalidity.
	 * 
	 * @param fileName Name of file to be tested.
	 * @return true if successful, false if improbable or invalid.
	 */
	public boolean validityTest(String fileName) {
		// Silent run: no progress output and no block map or histograms, though stack traces are
		// still printed. Errors still go to err through reportInvalid.
		return validityTest(0, false, false, fileName, false, false);
	}

	/**
	 * Tests a database file's validity.
	 * This method reports any detected invalidity. An error message and optional
	 * stack trace will be written to standard error in case the file is not
	 * valid.
	 * 
	 * @param lockOff Not used.
	 * 
	 * @param outputCompatible If true, progress and statistics are logged to
	 *        the output stream.
	 *        
	 * @param quiet If true, stack traces for failures to open the file or to
	 *        read the root Cell are not printed.
	 *        
	 * @param fileName Name of file to be tested.
	 * 
	 * @param maps If true, tracks allocated and free blocks and checks their
	 *        adjacency.
	 * 
	 * @param histograms If true, prints block size histograms.
	 * 
	 * @return true if successful, false if improbable or invalid.
	 */
	public boolean validityTest(final int lockOff, final boolean outputCompatible,
			final boolean quiet, final String fileName,
			final boolean maps, final boolean histograms) {
		this.verbose = outputCompatible;
		this.quiet = quiet;
		this.fileName = fileName;
		boolean resultBoolean = true;
		blockTracker = maps ? new FileBlockMap() : null;
		if (histograms) {
			treeHistogram = new Histogram("Tree");
			allHistogram = new Histogram("All");
			freeHistogram = new Histogram("Free");
		}
		final String startMarker = "\n======== DBValidityTest of " + fileName + " ========";
		log(startMarker);
		final File file = new File(fileName);
		GeneralizedRandomAccessFile fd = null;
		try {
			// A missing file returns false before any stream is opened, so the finally block has
			// nothing to close.
			if (!file.exists()) {
				log("DBValidityTest: " + fileName + " does not exist");
				return false;
			}

			try {
				fd = new NormalRandomAccessFile(file, "r");
			} catch (IOException e) {
				log("DBValidityTest: error opening file " + fileName + " " + e.getMessage());
				if (!quiet)
					e.printStackTrace();
				return false;
			}
			final CellStore mgr = new CellStore(fd);

			// Take a shared lock on the whole file while reading it.
			long magic;
			fd.seek(0L);
			boolean wasShared = true;
			try {
				// The range 0 to Long.MAX_VALUE covers the whole file. FileLockInUseException is
				// reported as an external lock, while any other failure prints its stack trace
				// regardless of quiet.
				fd.tryLock(0L, Long.MAX_VALUE, wasShared);
			} catch (FileLockInUseException e) {
				log("DBValidityTest: file locked externally: " + fileName);
				return false;
			} catch (Exception e1) {
				log("DBValidityTest: cannot lock file: " + fileName);
				e1.printStackTrace();
				return false;
			}
			magic = fd.readLong();
			if (verbose)
				printOut("magicNumber=" + Long.toHexString(magic));
			// The first eight bytes must equal this constant. Any other value ends the check
			// before further header fields are read.
			if (magic != 5930189595377929985L) {
				log("File " + fileName + " does not appear to be an DorsaVo file: bad magic number in header.");
				log("Expected 5930189595377929985 got " + magic);
				return false;
			}
			// Header bytes 8 through 11 hold four single-byte version parts, which are logged but
			// not checked.
			fd.seek(8L); // version number
			final int major = fd.readByte();
			final int minor = fd.readByte();
			final int micro = fd.readByte();
			final int prerelease = fd.readByte();
			log(" version#=" + major + "." + minor + "." + micro + "." + prerelease);

			int nDatabases = 0;
			// A type byte of 3 at offset 132 adds one to the count subtracted when lost blocks are
			// computed.
			fd.seek(132L);
			if (fd.readByte() == 3)
				++nDatabases;
			fd.seek(16L); // root Cell file offset
			final long headLongOff = fd.readLong();
			// The root Cell is loaded from the offset stored at header byte 16. Its level sets the
			// height of the tree and therefore the size of every per-level counter array.
			final Cell root = new Cell(0, 0, 0);
			root.fileOffset = headLongOff;
			try {
				mgr.loadCell(root);
			} catch (IOException e) {
				logError("DBValidityTest: cannot read root Cell");
				if (!quiet)
					e.printStackTrace();
				return false;
			}
			final int maxLevel = root.level;

			cellCounts = new long[maxLevel + 1];
			itemCounts = new long[maxLevel + 1];
			byteCounts = new long[maxLevel + 1];
			wasteCounts = new long[maxLevel + 1];

			// The commit number at offset 32 bounds the root's stamp. checkCell then passes each
			// parent's stamp down as the bound for its children.
			fd.seek(32L); // commit number
			final long commitLongOff;
			commitLongOff = fd.readLong();
			// The root may hold any key from the empty cursor up to the full cursor.
			if (checkCell(0, fd, mgr, headLongOff, maxLevel, Cu.emptyCursor,
					Cu.fullCursor, commitLongOff) == false)
				resultBoolean = false;

			// Now do stats report
			long totalCells = 0;
			long totalItems = 0;
			long totalBytes = 0;
			long totalWaste = 0;
			log(padString("level") + padString("nCells")
					+ padStringWidth("nItems", 11) + padStringWidth("nBytes", 12)
					+ padStringWidth("waste", 12) + padString("B/Item")
					+ padString("I/Cell") + padStringWidth("waste/Cell", 11));
			log("----------------------------------------------------------------------");
			// Averages use integer division and print 0 for an empty level. For example, 3 Cells
			// holding 1000 items and 50000 bytes show 50 bytes per item and 333 items per Cell.
			for (int i = 0; i <= maxLevel; ++i) {
				totalCells += cellCounts[i];
				totalItems += itemCounts[i];
				totalBytes += byteCounts[i];
				totalWaste += wasteCounts[i];
				log(padLong(i) + padLong(cellCounts[i])
						+ padLongWidth(itemCounts[i], 11)
						+ padLongWidth(byteCounts[i], 12)
						+ padLongWidth(wasteCounts[i], 12)
						+ padLong(itemCounts[i] > 0 ? byteCounts[i] / itemCounts[i] : 0)
						+ padLong(cellCounts[i] > 0 ? itemCounts[i] / cellCounts[i] : 0)
						+ padLongWidth(cellCounts[i] > 0 ? wasteCounts[i] / cellCounts[i] : 0, 11));
			}
			log("----------------------------------------------------------------------");
			log(padString("totals") + padLong(totalCells)
					+ padLongWidth(totalItems, 10) + padLongWidth(totalBytes, 11)
					+ padLongWidth(totalWaste, 12));

			fd.seek(40L); // end of file offset
			final long endFileLongOff = fd.readLong();
			log("file length=" + fd.length() + " endFileOff=" + endFileLongOff);
			fd.seek(24L); // free list head offset
			final long h = fd.readLong();
			// The free list head must lie between 0 and the end offset read from header byte 40.
			// Otherwise fail throws and the outer catch returns false.
			if ((h < 0) || (h > endFileLongOff))
				fail("freeListHeadFileOff=" + h);
			long commitNumber = commitLongOff;
			log(" commitNumber=" + commitNumber);
			final long nFreeBlocks = checkFreeList(h, fd, endFileLongOff);
			// The free list check runs before the linear block scan, so a fail inside it skips the
			// scan.
			final long nBlocks = checkBlocks(fd, endFileLongOff);
			if (blockTracker != null)
				if (!blockTracker.verifyAdjacency())
					resultBoolean = false;

			// Lost blocks are those not counted as Cells, free blocks, free list blocks or the
			// database block. For example, 500 blocks with 400 Cells, 90 free, 5 list blocks and 1
			// database block leave 4 lost. A nonzero count is only logged and does not change the
			// result.
			final long nLostBlocks = nBlocks - totalCells - nFreeBlocks
					- freeListBlocks - nDatabases;
			log("nBlocks=" + nBlocks + " nLostBlocks=" + nLostBlocks);
			if (histograms) {
				freeHistogram.print();
				treeHistogram.print();
				allHistogram.print();
			}
			if (nLostBlocks != 0)
				log("nLostBlocks != 0");
			log("======== DBValidityTest done ========\n");
		} catch (Exception e) {
			// Exceptions from fail, from I/O or from the counters land here. They always return
			// false and print a stack trace, even when quiet.
			log("DBValidityTest: Exception: file=" + fileName + " ");
			e.printStackTrace();
			return false;
		} finally {
			// Close errors are ignored so they cannot replace the result being returned.
			if (fd != null)
				try {
					fd.close();
				} catch (IOException ignored) {
				}
		}
		return resultBoolean;
	}

	/**
	 * Subroutine of validityTest.
	 */
	boolean checkCell(final int depth, final GeneralizedRandomAccessFile fd,
			final CellStore cellBlockMgr, final long curFileOff,
			final int expectedLevel, final Cu cuMin, final Cu cuMax, final long commitNumberMax)
			throws IOException {
		// Failures in this Cell or below are reported and cleared into this flag rather than
		// thrown, so one bad subtree does not stop the walk through its siblings.
		boolean resultBoolean = true;
		final Cell cell = new Cell(0, 0, 0);
		cell.fileOffset = curFileOff;
		try {
			// A load failure leaves no Cell to print, so reportError gets null and this subtree is
			// abandoned.
			cellBlockMgr.loadCell(cell);
		} catch (IOException e) {
			reportError(e.getClass() + " " + (e.getMessage() != null ? e.getMessage() : ""), null, expectedLevel, cuMin, cuMax, depth, curFileOff);
			return false;
		}
		// The block length is read before validation, so the block is counted in the map and
		// histogram even when the Cell later proves invalid.
		final int blockLength = BlockAllocator.readLengthAt(fd, curFileOff);
		if (blockTracker != null) blockTracker.addAllocated(curFileOff, blockLength);
		if (treeHistogram != null) treeHistogram.record(blockLength);
		try {
			cell.validityTest(depth, false);
		} catch (RuntimeException e) {
			reportError("Cell invalid", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
			return false;
		}
		// check the block
		fd.seek(curFileOff);
		// The first byte of every Cell block must be type 1, the same code that checkFreeList
		// counts as a Cell.
		if (fd.readByte() != 1) {
			reportError("does not have CELL_BLOCK_TYPE_BYTE", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
			resultBoolean = false;
		}
		// Check that level and dataLen are consistent
		final int level = cell.level;
		if (level != expectedLevel) {
			resultBoolean = false;
			reportError("bad level", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
		}
		final int dataLen  = cell.getDataLen();
		// Branch Cells must carry 4 data bytes and leaves none. A mismatch is reported, but
		// checking continues.
		if (level > 0 && dataLen != 4) {
			resultBoolean = false;
			reportError("dataLen!=4 in branch Cell", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
		}
		if (level == 0 && dataLen != 0) {
			resultBoolean = false;
			reportError("dataLen != 0 in leaf Cell", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
		}
		// an empty Cell must be a leaf
		if (cell.hasNoItems()) {
			if (level > 0) {
				resultBoolean = false;
				reportError("Empty branch Cell", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
			}
		}
		else {
			// check the first and last items against the bounds
			final Cu cuFirst = Cu.alloc();
			cell.extractPayload(cuFirst);
			// The first key must not fall below the lower bound. In a branch it must equal that
			// bound, because the parent's item key for this child is that same key.
			if (cuFirst.compareTo(cuMin) < 0) {
				resultBoolean = false;
				reportError("firstItem < min", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
				reportInvalid(depth, "cuFirst=" + cuFirst);
			}
			if (level > 0 && (cuFirst.compareTo(cuMin) != 0)) {
				resultBoolean = false;
				reportError("FirstItem in branchCell != min", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
				reportInvalid(depth, "cuFirst=" + cuFirst);
			}
			final Cu cuLast = Cu.alloc();
			cell.readLast(cuLast);
			// The upper bound is exclusive, except that the full cursor is accepted as a last key.
			if (cuLast.compareTo(cuMax) >= 0) {
				if (!cuLast.equals(Cu.fullCursor)) {
					resultBoolean = false;
					reportError("lastItem >= cuMax", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
					reportInvalid(depth, "cuLast=" + cuLast);
				}
			}
			cuFirst.dispose();
			cuLast.dispose();
		}

		// A stamp above the bound is reported but, unlike the other checks, does not clear the
		// result.
		if (cell.stamp > commitNumberMax)
			reportInvalid(depth, "commitNumber too large: " + cell.stamp + " > " + commitNumberMax);

		final Cu cuFirst = Cu.alloc();
		final Cu cuLast = Cu.alloc();
		// Waste is the block length minus the used size. For example, a 4096-byte block holding
		// 3000 used bytes adds 1096 at this level.
		final int usedLength = cellBlockMgr.getCellSize(cell);
		cellCounts[level]++;
		byteCounts[level] += usedLength;
		if (usedLength > blockLength) {
			resultBoolean = false;
			reportError("usedLength > blockLength", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
		}
		wasteCounts[level] += blockLength - usedLength;

		// Every item is counted at this level. In branch Cells each item's key becomes its child's
		// lower bound. The next item's key, or this Cell's own upper bound after the last item,
		// becomes the child's exclusive upper bound.
		for (int off = 0; off < cell.getEnd(); off = cell.nextOff(off)) {
			itemCounts[level]++;
			if (level != 0) { // branch Cell, so need cursors for children
				cell.expandItem(cuFirst, off);
				// For any Cell but the rightmost, find lastCursor
				if (cell.nextOff(off) != cell.getEnd() || !cuFirst.equals(Cu.fullCursor)) {
					if (cell.nextOff(off) < cell.getEnd())
						cell.expandItem(cuLast, cell.nextOff(off));
					else
						cuLast.copyFrom(cuMax);
					final long childFileOff = cell.getFileOffs(off);
					try {
						// The child must sit one level lower and carry a stamp no newer than this
						// Cell's. A RuntimeException from its subtree is reported against this
						// parent.
						if (!checkCell(depth + 1, fd, cellBlockMgr, childFileOff,
								level - 1, cuFirst, cuLast, cell.stamp))
							resultBoolean = false;
					} catch (RuntimeException e) {
						resultBoolean = false;
						reportError("Parent block", cell, expectedLevel, cuMin, cuMax, depth, curFileOff);
					}
				}
			}
		}
		cuLast.dispose();
		cuFirst.dispose();
		return resultBoolean;
	}

	/**
	 * Prints the message, location and bounds at the given indent, then reruns the Cell's own
	 * check in reporting mode and logs any exception message it throws.
	 */
	void reportError(String message, Cell cell, int expectedLevel, Cu cuMin, Cu cuMax, int depth, long curFileOff) {
		verbose = true;
		reportInvalid(depth, message);
		reportInvalid(depth, "expected fileOff=" + curFileOff + "expectedLevel=" + expectedLevel);
		reportInvalid(depth, "cuMin=" + cuMin);
		reportInvalid(depth, "cuMax=" + cuMax);
		if (cell != null) {
			try {
				cell.validityTest(depth, true);
			} catch (RuntimeException e) {
				log(e.getMessage());
			}
		}
	}

	/**
	 * Subroutine of validityTest.
	 */
	long checkFreeList(final long flp, final GeneralizedRandomAccessFile fd,
			final long endFileOff) throws IOException {
		// Follows free list blocks from flp until a next offset of 0, summing the entries each one
		// lists. Bad entries are collected in err and thrown together after the summary is logged,
		// while a bad list block header throws at once.
		boolean err = false;
		long totalFreeSpace = 0;
		long nFreeUninitializedBlocks = 0;
		long nFreeFLBs = 0;
		long nFreeCells = 0;
		freeListBlocks = 0;
		long nFreeBlocks = 0;
		long next = flp;
		while (next != 0) {
			final long flbFileOff = next;
			++freeListBlocks;
			final int blockLength = BlockAllocator.readLengthAt(fd, next);
			if (blockTracker != null) blockTracker.addFree(next, blockLength);
			fd.seek(next);
			if (fd.readByte() != 2) {
				fail("FLB " + flbFileOff + " does not have FREE_LIST_BLOCK_TYPE_BYTE");
			}
			next = fd.readLong();
			if (next < 0 || next > endFileOff)
				fail("bad free list nextFileOff: FLBFileOff=" + flbFileOff + " nextFileOff="
						+ next);
			final int nFreeOffs = fd.readInt();
			// A list block has a 13-byte header (type byte, next offset, count) plus 12 bytes per
			// entry. For example, 10 entries need 133 bytes, so a 128-byte block fails.
			if (nFreeOffs < 0
					|| 1 + 8 + 4 + nFreeOffs
					* (8 + 4) > blockLength)
				fail("bad nPointers: FLBFileOff=" + flbFileOff + " nPointers="
						+ nFreeOffs);
			nFreeBlocks += nFreeOffs;
			for (int i = 0; i < nFreeOffs; ++i) {
				// Each entry is an offset and a length. The file position is saved so the next
				// entry can be read after seeking into the listed block.
				final long fileOff = fd.readLong();
				final int blockLen = fd.readInt();
				if (freeHistogram != null)
					freeHistogram.record(blockLen);
				if (fileOff <= 0 || blockLen < 0
						|| blockLen > CellStore.bufferSize
						|| (fileOff + blockLen + 4) > endFileOff) {
					logError("bad free list pointer: FLB=" + flbFileOff + " off in FLB="
							+ i + " fileOff=" + fileOff + " blockLength=" + blockLen);
					err = true;
				}
				totalFreeSpace += blockLen;
				final long pos = fd.getFilePointer();
				// A block's length is stored in the four bytes before its type byte and repeated
				// right after its body. Both copies must match the entry.
				fd.seek(fileOff - 4);
				final int blockLengthInBlock = fd.readInt();
				if (blockLengthInBlock != blockLen) {
					logError("blockLength in block!=blockLength in freelist; flbFileOff="
							+ flbFileOff
							+ " pointerIndex="
							+ i
							+ " fileOff="
							+ fileOff
							+ " blockLength in FLB="
							+ blockLen
							+ " in block="
							+ blockLengthInBlock);
					err = true;
				}
				fd.seek(fileOff);
				final int blockType = fd.readByte();
				// Free blocks may still carry type 0, 1 or 2. The counts show which kind each one
				// is.
				switch (blockType) {
				case 0:
					++nFreeUninitializedBlocks;
					break;
				case 1:
					++nFreeCells;
					break;
				case 2:
					++nFreeFLBs;
					break;
				default:
					logError("bad block type. fileOff=" + fileOff + " blockLength="
							+ blockLen);
					err = true;
				}
				// The trailing length is compared only when the block ends before the end offset.
				if (fileOff + blockLen + 4 < endFileOff) {
					fd.seek(fileOff + blockLen);
					final int blockLengthAtEnd = fd.readInt();
					if (blockLengthAtEnd != blockLen) {
						logError("bad block length at end of block: "
								+ " fileOff=" + fileOff + " blockLength=" + blockLen
								+ " blockLengthAtEndOfBlock=" + blockLengthAtEnd);
						err = true;
					}
				}
				fd.seek(pos);
				if (blockTracker != null) blockTracker.addFree(fileOff, blockLen);
			}
		}
		// The free-space percentage uses integer arithmetic over the end offset, so 2500 free
		// bytes in a 10000-byte file prints 25%.
		log("FreeList: nFLBs=" + freeListBlocks + " nFreeBlocks=" + nFreeBlocks
				+ " totalFreeSpace=" + totalFreeSpace + " ("
				+ totalFreeSpace * 100 / endFileOff + "%)"
				+ " avgFreeBlockLength="
				+ (nFreeBlocks > 0 ? totalFreeSpace / nFreeBlocks : 0));
		log(" nFreeFLBs=" + nFreeFLBs + " nFreeCells=" + nFreeCells
				+ " nFreeUninitializedBlocks=" + nFreeUninitializedBlocks);
		if (err)
			fail("");
		return nFreeBlocks;
	}

	/**
	 * Subroutine of validityTest.
	 */
	long checkBlocks(final GeneralizedRandomAccessFile fd, final long endFileOff)
	throws IOException {
		// Scans blocks back to back from offset 132 to the end offset, using each block's leading
		// length to find the next. Bad type bytes and trailer mismatches are gathered and thrown
		// after the scan. An out-of-range length throws at once, since the next offset cannot then
		// be trusted.
		boolean err = false;
		long nBlocks = 0;
		long nextFileOff = 132; // type byte of the first block
		while (nextFileOff < endFileOff) {
			fd.seek(nextFileOff);
			final int blockTypeByte = fd.readByte();
			// only Cell blocks and free list blocks are expected
			switch (blockTypeByte) {
			case 1:
			case 2:
				break;
			default:
				logError("bad block type= " + blockTypeByte + " fileOff="
						+ nextFileOff);
				err = true;
				break;
			}
			fd.seek(nextFileOff - 4);
			final int blockLength = fd.readInt();
			if (allHistogram != null)
				allHistogram.record(blockLength);
			if (blockLength < 1 || blockLength > CellStore.bufferSize) {
				fail("bad blockLength=" + blockLength + " blockFileOff="
						+ nextFileOff);
			}
			// For a 100-byte block whose type byte is at 132, the leading length is at 128 and the
			// trailing length at 232, and the next type byte is at 240.
			fd.seek(nextFileOff + blockLength);
			final int blockLengthAtEnd = fd.readInt();
			if (blockLengthAtEnd != blockLength) {
				logError("bad blockLength at block end:\n\t" + "blockLength="
						+ blockLength + " blockLength at end=" + blockLengthAtEnd
						+ " blockFileOff=" + nextFileOff);
				err = true;
			}
			nextFileOff += 4 + blockLength + 4;
			nBlocks++;
		}
		// The scan must stop exactly where the next leading length would start, which must be the
		// end offset. Overshooting means the last block ran past it.
		if (nextFileOff - 4 != endFileOff)
			fail("block does not end at endFileOff: blockFileOff=" + nextFileOff
					+ " blockfileOff-HEADER_BYTES=" + (nextFileOff - 4)
					+ " endFileOff=" + endFileOff);
		if (err)
			fail("");
		return nBlocks;
	}

	/*
	 * Instrumentation classes follow:
	 */
	static class Histogram {
		/**
		 * One bucket per 100 bytes of block length. Lengths of 10000 or more are not recorded.
		 */
		long[] buckets = new long[100];
		String label;

		Histogram(String label) {
			this.label = label;
		}

		void record(int blockLength) {
			final int i = blockLength / 100;
			if (i < buckets.length)
				++buckets[i];
		}

		void print() {
			// Printed to System.out, not to the stream given to the constructor.
			printLine(label + " cell size histogram:");
			for (int i = 0; i < buckets.length; ++i) {
				printLine(" " + (i * 100) + ": " + buckets[i]);
			}
		}

		private void printLine(Object o) {
			System.out.println(o);
		}
	}

	private static String padLong(final long i) {
		return padLongWidth(i, 8);
	}

	private static String padLongWidth(final long i, final int width) {
		return padStringWidth(String.valueOf(i), width);
	}

	private static String padString(final String s) {
		return padStringWidth(s, 8);
	}

	/**
	 * Right-aligns s by padding on the left, so padLong(42) gives six spaces then 42. A string
	 * already at or over width is returned unchanged.
	 */
	private static String padStringWidth(final String s, final int width) {
		StringBuffer sb = new StringBuffer(width);
		for (int i = 0; i < width - s.length(); ++i)
			sb.append(" ");
		sb.append(s);
		return sb.toString();
	}

	/**
	 * Throws to abandon a check. validityTest's outer catch turns it into a false result.
	 */
	private static void fail(String msg) {
		throw new RuntimeException(msg);
	}

	private void log(Object txt) {
		logIndented(0, txt);
	}

	void logIndented(int depth, Object txt) {
		// Output goes to out only when verbose; depth 2 indents by eight spaces.
		if (verbose) {
			for (int i = depth; i > 0; --i)
				out.print("    ");
			out.println(txt);
		}
	}

	void printOut(Object o) {
		out.print(o);
	}

	private void logError(Object txt) {
		reportInvalid(0, txt);
	}

	/**
	 * Errors go to err whether or not verbose is set, indented four spaces per depth level.
	 */
	void reportInvalid(int depth, Object txt) {
		if (!headerReported) {
			err.println("DorsaVo DBValidityTest: database file invalid. File=" + fileName);
			headerReported = true;
		}
		for (int i = depth; i > 0; --i)
			err.print("    ");
		err.println(txt);
	}

}
