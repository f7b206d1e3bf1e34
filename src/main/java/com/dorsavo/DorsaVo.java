package com.dorsavo;

import com.jaltalio.io.GeneralizedRandomAccessFile;
import com.jaltalio.io.NormalRandomAccessFile;
import com.jaltalio.io.TerminalBufferRandomAccessFile;
import com.dorsavo.locking.FileRegionLock;
import com.dorsavo.security.EncryptedRandomAccessFile;
import com.dorsavo.security.SecureStreams;
import com.dorsavo.security.SignatureInfo;
import com.dorsavo.security.SignatureInfoSet;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * DorsaVo: a key-value B-Tree database stored in a single file.
 * <p>
 * Items are accessed through Cu cursors. The file may optionally be
 * encrypted and digitally signed.
 */
public class DorsaVo extends ItemSpace implements AutoCloseable
{
	/**
	 * Told of every failure passed to recordFailure(), before it is rethrown.
	 */
	static public interface FailureCallBack
	{
	    void notifyOfFailure(Throwable tw);
	}

    public static volatile boolean jackPotChecker;
	static final boolean useCircularLog = Boolean.getBoolean("dorsavo.use.circular.log");

	static final Calendar expiryCalendar = Calendar.getInstance();
	static
	{
		expiryCalendar.set(2021, 07, 01, 0, 0, 0);
	}

	static final boolean doNotUseNewDeleteSubspace  = Boolean.getBoolean("dorsavo.do.not.use.new.delete.subspace");
	static final boolean debugCommit = Boolean.getBoolean("dorsavo.debug.commit");
	static final boolean debugBTreeFind = Boolean.getBoolean("dorsavo.debug.b.meta.tree.find");
	static final boolean overlappingReads = Boolean.getBoolean("dorsavo.overlapping.reads");

	static Date expiryDate = expiryCalendar.getTime();
	static long expiryMillis = expiryDate.getTime();

	static void checkTrialExpiry() throws RuntimeException
	{
		if (System.currentTimeMillis() > expiryMillis)
			throw trialExpiredException;
		expiryChecked = false;
	}

	public static String getVersion()
	{
        return String.format("6.0.0 2021.04.06_11:11 Trial version Expiration:2021-08-01");
	}

	FastSimpleLock lock2 = FastSimpleLock.create(false);
	String path;
	CellSpace cellCache;
	CellStore cellStore;
	BlockAllocator freeList;
	/**
	 * While open, this holds one more than the sequence last written to the header.
	 */
	AtomicLong commitSequence = new AtomicLong();
	GeneralizedRandomAccessFile file;
	volatile boolean writeable = true;
	volatile boolean closed;
	volatile boolean corrupted;
	volatile boolean sizeLimitReached;
	volatile boolean cuModificationChecked = false;
	String corruptionMessage;
	volatile int maxCells; // Maximum number of allocated cells.
	volatile int minCells; // Minimum number of allocated cells.
	volatile int maxDirtyCells;

	private FileRegionLock fileRangeLock;

	volatile boolean overlappingCommits = false;
	AtomicBoolean commitInProgress = new AtomicBoolean();
	AtomicBoolean writerActive = new AtomicBoolean();
	Object commitLock = new Object();
	Object writerDoneLock = new Object();
	ModificationMonitor cuModificationMonitor = new ModificationMonitor();
	DorsaVoTransactionManager transactionManager;
	SubspaceTransactionManager subspaceTransactionManager;

	private ArrayList threadAccessors = new ArrayList();

	int pendingCount = 0;

	long rootPointer = -1;

	/**
	 * These bytes are never encrypted: identification code, format version and encryption flag.
	 */
	public static final int INITIAL_UNENCRYPTED_BYTES = 16;
	public static final int DEFAULT_HEADER_SPACE = 100000;
	public static final int DEFAULT_ENCRYPTION_LEVEL = 0;

	FastSimpleLock secondaryLock = FastSimpleLock.create(false);

	volatile long commitWaiterCount;

	/**
	 * Each thread gets its own accessor on first use. Once closed, creation throws
	 * IllegalStateException.
	 */
	ThreadLocal threadAccessor = new ThreadLocal()
	{
		public Object initialValue()
		{
			return createThreadAccessor();
		}

	};

	/** One entry per tree level, indexed by level number. */
	BMetaTree[] cellLevels = new BMetaTree[100];

	/** Number of levels in the tree. */
	volatile int levelCount;
	CircularLog circularLog;
	Throwable failure;

	/**
	 * Gives 247 cells through setCacheSizeLimitBytes().
	 */
	public static final long DEFAULT_CACHE_SIZE_LIMIT_BYTES = 2500000;

	// Counts operations in progress so that close() can wait for them.
	private class OperationTracker {
		private final AtomicLong count = new AtomicLong();
		private volatile boolean closing;

		/**
		 * Every operation calls enter() and exit() in pairs, exit() in a finally.
		 */
		void enter() {
			count.getAndIncrement();
		}

		void exit(DorsaVo db) {
			// Only the exit that brings the count to zero during close wakes the waiter.
			if (count.decrementAndGet() == 0 && closing) {
				synchronized (db) {
					db.notify();
				}
			}
		}

		/**
		 * close() already holds the db monitor. wait() releases it so exit() can take it to
		 * notify. Interrupts are ignored until the count reaches zero.
		 */
		void awaitCompletion(DorsaVo db) {
			synchronized (db) {
				closing = true;
				while (count.get() > 0) {
					try {
						db.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
	private final OperationTracker operationTracker = new OperationTracker();

	private DorsaVo(String fileName, GeneralizedRandomAccessFile file, boolean open,
			long cacheSizeLimitBytes, FileRegionLock fileRangeLock) throws IOException
	{
		this.path = fileName;
		this.file = file;
		this.fileRangeLock = fileRangeLock;
		this.cellCache = new CellSpace();
		this.cellStore = new CellStore(file, cellCache);

		// Read-only opens keep writeable false, which makes flushToDisk() a no-op.
		this.writeable = open;

		// If initialize() fails, the file was opened, so close it.
		try
		{
			initialize();
		}
		catch (Exception e)
		{
			// initialize() reads through the open file, so it is closed before rethrowing, and
			// the I/O thread started above is ended.
			cellStore.discardCells();
			if (file != null)
				 file.close();
			throw e;
		}
		// Runs only after initialize() succeeded. A limit below 40000 throws here.
		setCacheSizeLimitBytes(cacheSizeLimitBytes);
		setMaxTerminalBufferLength(DEFAULT_MAX_TERMINAL_BUFFER_LENGTH);
	}

	private byte formatMajor;
	private byte formatMinor;
	private byte formatRelease;
	private byte formatBuild;

	private void initialize() throws IOException
	{
		if (noisyIndexUpdate)
			debugPrint("DorsaVo.initialize(): entry");

		synchronized(file)
		{
			file.seek(0L);
			// Every entry point checks this 8-byte identification code at offset 0 before trusting
			// anything else.
			if (file.readLong() != 5930189595377929985L)
				throw new FileTypeException("Not an DorsaVo file." +
										"(Missing initial identification code).");

			formatMajor = file.readByte();
			formatMinor = file.readByte();
			formatRelease = file.readByte();
			formatBuild = file.readByte();
			file.readInt();
			// Only format major versions up to 2 are read by this loader.
			if (formatMajor > 2)
				throw new FileFormatVersionException(
					"DorsaVo File format version "
					+ formatMajor + "." + formatMinor + "." + formatRelease + "." + formatBuild
					+ " is not supported. Maximum is "
					+ 2);

			// Header fields start after the 16 bytes kept unencrypted: root pointer at 16, free
			// list at 24, sequence at 32, end offset at 40.
			file.seek(INITIAL_UNENCRYPTED_BYTES);

			// 1. Root pointer.
			rootPointer = file.readLong();

			// The root must lie strictly inside the file. Offset 0 is the header, so 0 is
			// rejected.
			if (rootPointer <= 0L || rootPointer >= file.length())
				throw new IOException("Bad file format (bad BTree root pointer).");

			// 2. Free list pointer.
			long freeListPointer = file.readLong();

			// 0 is accepted here; create() writes 0 for a file with no free list yet.
			if (freeListPointer < 0L || freeListPointer >= file.length())
				throw new IOException("Bad file format (bad free list pointer).");

			// 3. Commit sequence number.

			file.seek(32L);

			// The stored value is the last committed sequence. The session runs at one more, so
			// cells written now get stamps no committed cell has. Example: stored 7 gives 8.
			commitSequence.set(file.readLong() + 1);

			// 4. End offset.

			file.seek(40L);

			long endFileOff;

			endFileOff = file.readLong();

			// The recorded end may be below the physical length, never above it.
			if (endFileOff > file.length())
			{
				debugPrint("endFileOff=" + endFileOff + " raf.length()=" + file.length());
				throw new IOException("Bad file format (file truncated.)");
			}

			freeList = new BlockAllocator(file, freeListPointer, endFileOff);

			// Load the root cell.

			Cell rootCell = cellCache.allocateCell(0, 0, rootPointer);
			rootCell.stop();
			rootCell.setFileOffset(rootPointer);
			rootCell.setBlockLen(BlockAllocator.readLengthAt(file, rootPointer));
			cellStore.loadCell(rootCell);

			int topCellLevel = rootCell.level;

			rootCell.validityTest(0, false);

			// Root cell level = 0 means file is empty. dataLen is then 0 instead of 4.
			int dataLen = rootCell.getDataLen();
			// Leaf level (0) cells carry dataLen 0 and every higher level carries 4. A root
			// breaking this marks the database corrupted before any level is built.
			if (dataLen != (topCellLevel == 0 ? 0 : 4))
			{
				this.corrupted = true;
				this.corruptionMessage = this.path + ": file corrupted (bad root dataLen)";
				throw new FileCorruptedException(corruptionMessage);
			}

			if (useCircularLog)
				circularLog = new CircularLog(this.path + ".internal.error.dump");
			// A fresh array drops levels from a previous load, since rollback() calls initialize()
			// again.
			cellLevels = new BMetaTree[100];

			// Example: a root at level 2 gives levels 0, 1 and 2, so 3. The array holds 100 slots,
			// so the top level can be at most 99.
			levelCount = topCellLevel + 1;

			cellLevels[topCellLevel] = new BMetaTree(cellCache, rootCell, circularLog, topCellLevel);

			// Iterate down, following the leftmost child at each level.

			if (noisyIndexUpdate)
				debugPrint("DorsaVo.initialize(): creating BMetaTree");

			Cell cell1 = rootCell;
			Cu adjacentCursor = Cu.alloc();
			// Descends one level at a time along the leftmost child. Each child must be exactly
			// one level below its parent and pass the same dataLen rule.
			for (int cellLevel = topCellLevel - 1; cellLevel >= 0; cellLevel--)
			{
				long childCellFileOffset = cell1.getFileOffs(0);

				Cell childCell = cellCache.allocateCell(cellLevel == 0 ? 0 : 4, cellLevel, childCellFileOffset);
				childCell.stop();
				cellStore.loadCell(childCell);

				if (childCell.level != cellLevel)
					throwFileError("childCell Level");

				if (childCell.getDataLen() != (childCell.level == 0 ? 0 : 4))
					throwFileError("childCell dataLen");

				cell1.expandItem(adjacentCursor, cell1.nextOff(0));

				cellLevels[cellLevel] = new BMetaTree(cellCache, childCell,
						adjacentCursor, circularLog, cellLevel);

				cell1 = childCell;

			}
		}

		// Recreated on every load, including after rollback().
		transactionManager = new DorsaVoTransactionManager(this);

		// Loading from disk clears any recorded failure, which is how rollback() lets operations
		// run again.
		failure = null;
		if (noisyIndexUpdate)
			debugPrint("DorsaVo.initialize(): exit");
	}

	public static synchronized DorsaVo open(String fileName, boolean writable)
			throws IOException
	{
		return open(fileName, writable, DEFAULT_CACHE_SIZE_LIMIT_BYTES);
	}

	public static synchronized DorsaVo open(String fileName, boolean writable, char[] password)
			throws IOException
	{
		return open(fileName, writable, DEFAULT_CACHE_SIZE_LIMIT_BYTES,password);
	}

	/**
	 * Open an DorsaVo object based on a disk file.
	 *
	 * @param fileName the file name of the database to open.
	 * @param writable true to open for writing
	 * @param cacheSizeLimitBytes the starting cacheSizeLimitBytes.
	 * @return an DorsaVo
	 * @throws IOException
	 */
	public static synchronized DorsaVo open(String fileName, boolean writable,
			long cacheSizeLimitBytes) throws IOException
	{
		// The writable flag doubles as the exclusive-lock request.
		return open(fileName, writable, cacheSizeLimitBytes, true, true,	writable);
	}

	public static synchronized DorsaVo open(String fileName, boolean writable,
			long cacheSizeLimitBytes, char[] password) throws IOException
	{
		return openFileWithKey(fileName, writable, cacheSizeLimitBytes, true, true,	writable, password);
	}

	/**
	 * Open an DorsaVo object based on a disk file.
	 *
	 * @param fileName the path of the file. May be either absolute or
	 *                 relative.
	 * @param writable true if the file is opened for read/write.
	 * @param useFileLock true if the file should be locked.
	 * @param shared passed to the file lock.
	 * @param exclusive passed to the file lock, combined with writable.
	 * @return an DorsaVo object.
	 * @throws IOException
	 */
	public static synchronized DorsaVo open(String fileName, boolean writable,
			long cacheSizeLimitBytes, boolean useFileLock, boolean shared, boolean exclusive) throws IOException
	{
		return openFromRandomAccess(
					openRandomAccessFile(fileName, writable ? "rw" : "r", null, 0, false),
					cacheSizeLimitBytes, useFileLock, shared, exclusive);
	}

	static synchronized DorsaVo openFileWithKey(
				String fileName, boolean writable,
				long cacheSizeLimitBytes, boolean useFileLock, boolean shared, boolean exclusive,
				char[] password) throws IOException
	{
		GeneralizedRandomAccessFile raf = new NormalRandomAccessFile(fileName, writable ? "rw" : "r");

		raf.seek(0L);
		if (raf.readLong() != 5930189595377929985L)
			throw new FileTypeException("Not an DorsaVo file.(Missing initial identification code).");

		byte formatMajor = raf.readByte();
		byte formatMinor = raf.readByte();
		byte formatRelease = raf.readByte();
		byte formatBuild = raf.readByte();
		// Byte 12 bit 0 is the encryption flag. The three reads below skip to offset 16.
		boolean dbIsEncrypted = (raf.readByte() >> 0 & 1) != 0;
		raf.readByte();
		raf.readByte();
		raf.readByte();

		// The password must match the flag either way: required when encrypted, refused when not.
		if (dbIsEncrypted) {
			if (password == null)
				throw new IOException("No passWord was provided for encrypted DorsaVo File");
			// Encrypted files are read up to format major version 3.
			if (formatMajor > 3)
				throw new FileFormatVersionException(
					"DorsaVo file encryption format version "
					+ formatMajor + "." + formatMinor + "." + formatRelease + "." + formatBuild
					+ " is not supported. Maximum is "
					+ 3
					+ " maximum encryption level: " + SecureStreams.getMaxEncryptionLevel());

			EncryptedRandomAccessFile eraf = new EncryptedRandomAccessFile(raf);
			// The first 16 bytes stay readable without the key.
			eraf.open(password, INITIAL_UNENCRYPTED_BYTES);
			raf = eraf;
		} else {
			if (password != null)
				throw new IOException("A passWord was provided for a non-encrypted DorsaVo File");

		}

		return openFromRandomAccess(raf, cacheSizeLimitBytes, useFileLock, shared, exclusive);
	}

	/**
	 * Create an DorsaVo from an already opened disk file.
	 * @param raf an already open file object.
	 * @param useFileLock true if the file should be locked.
	 * @param shared passed to the file lock.
	 * @param exclusive passed to the file lock, combined with the file's writeability.
	 * @return an DorsaVo
	 * @throws IOException
	 */
	static synchronized DorsaVo openFromRandomAccess
						(GeneralizedRandomAccessFile raf,
							long cacheSizeLimitBytes,
							boolean useFileLock, boolean shared, boolean exclusive
						) throws IOException
	{
		FileRegionLock fileRangeLock = null;

		boolean writable = raf.isWriteable();
		File file = new File(raf.getPath());

		try
		{
			if (useFileLock)
			{
				try
				{
					// Locks the whole file. Opening for write always asks for an exclusive lock.
					fileRangeLock = new FileRegionLock(raf, 0L, Long.MAX_VALUE, shared, exclusive | writable);
				}
				catch(LinkageError err) {}

				if (file.exists() == false)
					throw new FileNotFoundException("DorsaVo database file"
							+ file + " not found");
				if (raf.length() == 0)
					throw new FileNotFoundException(
							"DorsaVo database file" + file
									+ " invalid: length=0");

				if (writable && file.canWrite() == false)
					throw new FileNotWriteableException(
							"Open: file is to be writeable but is write protected");

			}
			else
			{
				if (file.exists() == false)
					throw new FileNotFoundException("DorsaVo database file"
							+ file + " not found");
				if (writable && file.canWrite() == false)
					throw new FileNotWriteableException(
							"Open: file is to be writeable but is write protected");
				if (raf.length() == 0)
					throw new FileNotFoundException(
							"DorsaVo database file" + file
									+ " invalid: length=0");
			}

			try
			{
				return new DorsaVo(file.getPath(), raf, writable,
						cacheSizeLimitBytes, fileRangeLock);
			}
			catch (RuntimeException e)
			{
				throw new FileCorruptedException(
						"Bad file format opening DorsaVo file '"
								+ file.getPath() + "'\n" + " (" + e.getMessage()
								+ ")");
			}
		}
		catch (OutOfMemoryError err)
		{
			// The lock is released before rethrowing, so a failed open does not leave the file
			// locked.
			if (fileRangeLock != null)
				fileRangeLock.release();
			throw new OutOfMemoryError("OutOfMemoryError during opening of DorsaVo file "
					+ raf.getPath());
		}
		catch (IOException e)
		{
			if (fileRangeLock != null)
				fileRangeLock.release();
			try
			{
				if (raf != null)
					raf.close();
			}
			catch (Exception e1)
			{
			}
			throw e;
		}
	}

	/**
	 * Create a new empty DorsaVo file and open an DorsaVo object on it.
	 *
	 * @param fileName the name of the file.
	 * @param overwrite true to permit overwriting of an existing file.
	 * @return an DorsaVo
	 * @throws FileNotWriteableException
	 * @throws IOException
	 */
	public static synchronized DorsaVo create(String fileName, boolean overwrite)
			throws IOException
	{
		return create(fileName, overwrite, DEFAULT_CACHE_SIZE_LIMIT_BYTES);
	}

	public static synchronized DorsaVo create(String fileName, boolean overwrite,
			char[] password, int encryptionLevel) throws IOException
	{
		return create(fileName, overwrite, DEFAULT_CACHE_SIZE_LIMIT_BYTES, password, encryptionLevel);
	}

	/**
	 * Create a new empty DorsaVo file and open an DorsaVo object on it,
	 * with the given cacheSizeLimitBytes.
	 *
	 * @param fileName the name of the file.
	 * @param overwrite true to permit overwriting of an existing file.
	 * @return an DorsaVo
	 * @throws FileNotWriteableException
	 * @throws IOException
	 */
	public static synchronized DorsaVo create(String fileName, boolean overwrite, long cacheSizeLimitBytes)
			throws IOException
	{
		return create(fileName, overwrite, cacheSizeLimitBytes, true, true);
	}

	public static synchronized DorsaVo create(String fileName, boolean overwrite, long cacheSizeLimitBytes,
			boolean shared, boolean exclusive) throws IOException
	{
		return create(fileName, overwrite, cacheSizeLimitBytes, shared, exclusive, null, 0);
	}
	public static synchronized DorsaVo create(String fileName, boolean overwrite, long cacheSizeLimitBytes,
			char[] password, int encryptionLevel) throws IOException
	{
		return create(fileName, overwrite, cacheSizeLimitBytes, true, true, password, encryptionLevel);
	}

	/**
	 * Create a new empty DorsaVo file and open an DorsaVo object on it.
	 * This is the common creation routine that the other create methods call.
	 *
	 * @param fileName
	 * @param overwrite
	 * @param cacheSizeLimitBytes
	 * @param shared true to take out a file lock
	 * @param exclusive passed to the file lock
	 * @return an DorsaVo
	 * @throws FileNotWriteableException
	 * @throws IOException
	 */
	public static synchronized DorsaVo create(String fileName, boolean overwrite,
				long cacheSizeLimitBytes, boolean shared, boolean exclusive, char[] password, int encryptionLevel)
				throws IOException
	{
		FileRegionLock fileRangeLock = null;

		File file = new File(fileName);
		GeneralizedRandomAccessFile raf;
		if (shared)
		{
			// With a password, opening writes the headers and empties the file, so an existing
			// file is refused before it is opened.
			if (password != null && overwrite == false && file.length() != 0)
				throw new FileNotWriteableException("create: file already exists but is not to be overwritten");
			raf = openRandomAccessFile(file.getPath(), "rw", password, encryptionLevel, true);
			try
			{
				fileRangeLock = new FileRegionLock
					(raf, 0L, Long.MAX_VALUE, exclusive, true);
			}
			catch(NoClassDefFoundError e) {}
			catch(LinkageError err) {}

			// Without overwrite, a non-empty file is refused and the lock taken just above is
			// released.
			if (overwrite == false && raf.length() != 0)
				{
					if (fileRangeLock != null)
					{
						fileRangeLock.release();
					}
					throw new FileNotWriteableException("create: file already exists but is not to be overwritten");
				}

			// Truncates only after the overwrite check, so a refused create leaves the file
			// intact.
			raf.setLength(0);
		}
		else
		{
			if (file.exists())
			{
				if (file.canWrite() == false)
					throw new FileNotWriteableException("create: write not permitted.");

				if (overwrite == false)
					throw new FileNotWriteableException("create: file already exists but is not to be overwritten");

				// In the unlocked path an existing file is deleted and reopened fresh rather than
				// truncated.
				file.delete();
			}

			raf = openRandomAccessFile(file.getPath(), "rw", password, encryptionLevel, true);
		}

		// Write format description.

		writeHeader(raf, 0L, 0L, 0L, INITIAL_UNENCRYPTED_BYTES + 112L, true);

		// Make an empty root leaf cell so that the file length is non-zero for open().

		Cell rootCell = new Cell(0, 0, 0);
		rootCell.clearAll();

		// Initialize free list and store the root cell.

		BlockAllocator freeList = new BlockAllocator(raf, 0L, INITIAL_UNENCRYPTED_BYTES + 112);

		CellStore cellStore = new CellStore(raf);

		// The root goes into the first allocated block, at or after offset 128, so open() sees a
		// root pointer inside the file.
		rootCell.setLocation(freeList.allocate(cellStore.getCellSize(rootCell)));
		cellStore.storeCell(rootCell);

		// Rewritten with the real root pointer and end offset. isNew again stamps the creation
		// time and zero area.
		writeHeader(raf, rootCell.fileOffset, 0L, 0L, freeList.getEndOffset(), true);

		try
		{
			return new DorsaVo(fileName, raf, true, cacheSizeLimitBytes, fileRangeLock);
		}
		catch (RuntimeException e)
		{
			if (fileRangeLock != null)
				 fileRangeLock.release();
			e.printStackTrace();
			throw new FileCorruptedException("Error creating DorsaVo file '"
					+ fileName + "'\n" + " (" + e.getMessage() + ")");
		}
	}


	public static synchronized boolean isEncryptedDorsaVoFile(String fileName) throws IOException {
		GeneralizedRandomAccessFile file = new NormalRandomAccessFile(fileName, "r");
		try
		{
			file.seek(0L);
			if (file.readLong() != 5930189595377929985L)
				throw new FileTypeException("Not an DorsaVo file." +
										"(Missing initial identification code).");
			// Byte 8,9,10,11 : formatVersion
			file.readByte();
			file.readByte();
			file.readByte();
			file.readByte();
			// Byte 12: bit 0 is set when the file is encrypted.
			boolean dbIsEncrypted = (file.readByte() >> 0 & 1) != 0;
			return dbIsEncrypted;
		}
		finally
		{
			file.close();
		}
	}

	public static int getMaximumEncryptionLevel() {
		return SecureStreams.getMaxEncryptionLevel();
	}

	static GeneralizedRandomAccessFile openRandomAccessFile
				( String fileName, String mode,
				  char[] password, int encryptionLevel, boolean create)
		throws IOException {

		if (password != null) {
			GeneralizedRandomAccessFile ref0 =
				new NormalRandomAccessFile(fileName, mode);
			if (create) {
				// Write the unencrypted header.
				ref0.seek(0L);
				ref0.writeLong(5930189595377929985L);
				ref0.writeByte(3);
				ref0.writeByte(0);
				ref0.writeByte(0);
				ref0.writeByte(0);
				ref0.writeByte(1);
				ref0.writeByte(0);
				ref0.writeByte(0);
				ref0.writeByte(0);
				// The plain prefix is flushed before the encrypting wrapper takes over the rest of
				// the file.
				ref0.flush();
				EncryptedRandomAccessFile eraf = new
					EncryptedRandomAccessFile(ref0);
				eraf.create(password, INITIAL_UNENCRYPTED_BYTES, DEFAULT_HEADER_SPACE,
					encryptionLevel);
				return eraf;
			} else {
				EncryptedRandomAccessFile eraf = new
					EncryptedRandomAccessFile(ref0);
				eraf.open(password, INITIAL_UNENCRYPTED_BYTES);
				return eraf;
			}
		} else {
			return new NormalRandomAccessFile(fileName, mode);
		}
	}

	public synchronized void destroySensitiveData() throws IOException
	{
		if (file instanceof EncryptedRandomAccessFile)
			 ((EncryptedRandomAccessFile)file).destroySensitiveData();
	}

	public static DorsaVo createTemporary(long cacheSizeLimitBytes) throws IOException
	{
		return createTemporary(cacheSizeLimitBytes, null, 0);
	}


	public static DorsaVo createTemporary(long cacheSizeLimitBytes, char[] password, int encryptionLevel)
			throws IOException
	{
		final File file = File.createTempFile("DorsaVo_Temporary_", ".infdb");
		final DorsaVo db = create(file.toString(), true, cacheSizeLimitBytes, password, encryptionLevel);

		// The hook closes the raw file without commit, so uncommitted changes are lost, then
		// deletes the file.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				try
				{
					// After close() the field is null, so only a still-open database's file is
					// closed here.
					if (db != null && db.file != null)
						db.file.close();
					file.delete();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});

		return db;
	}
	
	
	/**
	 * Change the password of this encrypted DorsaVo file.
	 *
	 * @param newPassword the new password.
	 * @throws IOException if the file is not encrypted.
	 */
	public synchronized void changePassWord(char[] newPassword) throws IOException
	{
		requireEncrypted("Cannot change password").changePassWord(newPassword);
	}

	/**
	 * Encrypt an DorsaVo file in place, by copying it to a new file
	 * and moving the new file over the original.
	 *
	 * @param originalFile is the file to be encrypted.
	 * @param oldPassword is the char[] to decrypt the file if necessary.
	 * @param newPassword is the char[] to encrypt the file, or null for no encryption.
	 * @param headerSpace if this is 0, then DEFAULT_HEADER_SPACE is used.
	 * @param cryptoShredOriginal if true, the original file is crypto-shredded
	 * before deletion. It must then be encrypted.
	 * @param overwriteOriginal if true, the original file data is overwritten before deletion.
	 * @param deleteTempOnError delete uncompleted temporary files.
	 * @throws IOException when such things as the old password being wrong,
	 * files being non-existent, and the like.
	 */
	public static void encryptDatabase(
			File originalFile,
			char[] oldPassword,
			char[] newPassword,
			int encryptionLevel,
			int headerSpace,
			boolean cryptoShredOriginal,
			boolean overwriteOriginal,
			boolean deleteTempOnError
			) throws IOException
	{
		// Reduces to: crypto-shredding with no old password is refused unless overwriting is also
		// requested.
		if ((cryptoShredOriginal || overwriteOriginal) &&
				oldPassword == null &&
				! overwriteOriginal)
		{
			throw new IOException("Cannot crypto-shred an unencrypted file");
		}
		DorsaVo originalFileInstance = null;
		DorsaVo tempFileInstance = null;
		File tempFile = tempFileFor(originalFile);
		try {
			// createNewFile() fails if the name is taken, so an existing file is never reused as
			// the target.
			if ( ! tempFile.createNewFile())
				throw new IOException("Temporary file already exists during db encryption in place: '" + tempFile + "'");
			// Uses POSIX attributes, so the source must be on a file system that supports them.
			copyPosixPermissions(originalFile, tempFile);
			try {
				if (oldPassword == null)
					originalFileInstance = DorsaVo.open(originalFile.getAbsolutePath(), false);
				else
					originalFileInstance = DorsaVo.open(originalFile.getAbsolutePath(), false, oldPassword);
			} catch (Exception e) {
				if (originalFileInstance != null) {
					try {
						originalFileInstance.close();
					} catch (Exception e2) {
						e.initCause(e2);
						throw e;
					}
				}
				throw e;
			}
			
			try {
				if (newPassword == null)
					tempFileInstance = DorsaVo.create(tempFile.getAbsolutePath(), true);
				else
					tempFileInstance = DorsaVo.create(tempFile.getAbsolutePath(), true, newPassword, encryptionLevel);
			} catch (Exception e) {
				if (tempFileInstance != null) {
					try {
						tempFileInstance.close();
					} catch (Exception e2) {
						tempFile.delete();
						e.initCause(e2);
						throw e;
					}
				}
				tempFile.delete();
				throw e;
			}
			
			try {
				tempFileInstance.copyFrom(originalFileInstance);
			} catch (Exception e) {
				try {
					tempFileInstance.close();
				} catch (Exception e2) {
					if (deleteTempOnError)
						tempFile.delete();
					e.initCause(e2);
					throw e;
				}
				if (deleteTempOnError)
					tempFile.delete();
				throw e;
			}
			
			// Both databases are closed before any file is moved.
			originalFileInstance.close();
			tempFileInstance.close();
			
			Path originalPath = Paths.get(originalFile.getAbsolutePath());
			Path tempPath = Paths.get(tempFile.getAbsolutePath());
			
			if (cryptoShredOriginal || overwriteOriginal) {
				File shredTempFile = tempFileFor(originalFile);
				Path shredTempPath = Paths.get(shredTempFile.getAbsolutePath());
				// Move the original file aside for shredding.
				Files.move
					(originalPath,
					shredTempPath,
					StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
				Files.move
					(tempPath,
					originalPath,
					StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
				try {
					// Crypto-shredding needs the old password; otherwise the aside file is
					// shredded by overwriting.
					if (cryptoShredOriginal && oldPassword != null) {
						cryptoShred(shredTempFile, oldPassword);
					}
					else if (overwriteOriginal)
						shredFileByOverwriting(shredTempFile, deleteTempOnError, false, 0L, 0L);
				} catch (Exception e) {
					if (deleteTempOnError)
						shredTempFile.delete();
					throw e;
				}
				shredTempFile.delete();
			} else { 
				Files.move
					(tempPath,
					originalPath, 
			         StandardCopyOption.ATOMIC_MOVE,
			         StandardCopyOption.REPLACE_EXISTING);
			}
			
		} catch (AtomicMoveNotSupportedException e) {
			e.printStackTrace();
				throw new IOException("DorsaVo atomic move failed in encrypting file '" + originalFile + "'");
		}
	}
	
	/**
	 * Return the level of encryption.
	 * @return -1 if the file is not encrypted.
	 */
	public int getEncryptionLevel()
	{
		if (isEncrypted() == false)
			return -1;
		EncryptedRandomAccessFile eraf = (EncryptedRandomAccessFile) file;
		return eraf.getEncryptionLevel();
	}

	/**
	 * Overwrite the given file, then delete the file.
	 *
	 * @param file is the file to be overwritten.
	 * @param rethrowOnAndDeleteFile delete the file when overwriting fails.
	 * @param randomizeEverything overwrite with random bytes instead of zeroes.
	 * @param headerSpace is the number of bytes at the beginning of the file to
	 * overwrite in addition to the data. If this is 0, then 100000 is used,
	 * otherwise 4096 is added to it.
	 * @param knownLength can be 0, or else limits the data length overwritten.
	*/
	public static void shredFileByOverwriting(
			File file,
			boolean rethrowOnAndDeleteFile,
			boolean randomizeEverything,
			long headerSpace,
			long knownLength
			) throws IOException
	{
		SecureRandom srng = new SecureRandom();
		byte[] rgbRandom = new byte[4000000];
		long fsize = file.length();
		if (knownLength == 0)
			knownLength = fsize;
		else
			if (fsize < knownLength)
				knownLength = fsize;
		// Example: 0 gives 100000, and 5000 gives 9096.
		if (headerSpace == 0)
			headerSpace = DorsaVo.DEFAULT_HEADER_SPACE;
		else
			 headerSpace += 4096;
		// Example: a 1,000,000-byte file with header space 0 gets 1,100,000 bytes written from
		// offset 0, so it can grow before deletion.
		long endOffset = headerSpace + knownLength;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			for (long offset = 0; offset < endOffset;) {
				long remaining = endOffset - offset;
				long chunkSize = remaining < rgbRandom.length
					? remaining : rgbRandom.length;
				// Otherwise the new buffer stays all zeroes.
				if (randomizeEverything)
					srng.nextBytes(rgbRandom);
				raf.write(rgbRandom, 0, (int) chunkSize);
				offset += chunkSize;
			}
		} catch (Exception e) {
			try {
				if (raf != null) {
					// Forced so the overwrites reach storage before the file is closed and
					// deleted.
					raf.getChannel().force(true);
					raf.close();
				}
			} catch(Exception e2) {
				e.addSuppressed(e2);
				throw e;
			} finally {
				if (rethrowOnAndDeleteFile)
					 file.delete();
			}
			throw e;
		} finally {
			try {
				if (raf != null) {
					raf.getChannel().force(true);
					raf.close();
				}
			} catch(Exception e2) {
				if (rethrowOnAndDeleteFile)
					file.delete();
				throw e2;
			}

			file.delete();
		}
	}

	/**
	 * Make an encrypted DorsaVo file unintelligible by changing
	 * the password to random values, then delete the file.
	 *
	 * @param file is the file to be shredded.
	 * @param oldPassword the current password of the file.
	 * @throws IOException if the password is null or the file cannot be shredded.
	 */
	public static void cryptoShred(File file, char[] oldPassword) throws IOException{
		if (oldPassword == null)
			throw new IOException("Cannot crypto-shred: null password for '" + file + "'");
		// Opened writable because changing the password writes to the file. The instance method
		// closes and deletes it.
		DorsaVo db = DorsaVo.open(file.toString(), true, oldPassword);
		db.cryptoShred(true);
	}

	/**
	 * Make this encrypted DorsaVo unintelligible by changing
	 * the password to random values, then close it and optionally
	 * delete the file.
	 *
	 * @throws IOException if the db is closed, not writeable or not encrypted.
	 */
	public void cryptoShred(boolean deleteAfter) throws IOException
	{
		if (isClosed())
			throw new IOException("Cannot shred DorsaVo: file is closed '" + getFileName() + "'");
		if (isWriteable() == false)
			throw new IOException("Cannot shred DorsaVo: not open for write '" + getFileName() + "'");

		if (isEncrypted() == false)
			throw new IOException("Cannot crypto-shred unencrypted db '" + getFileName() + "'");

		SecureRandom srng = new SecureRandom();
		char[] randomHex = new char[256];
		for (int i = 0; i < randomHex.length; i++) {
			// Each char takes the low 16 bits of a random int.
			randomHex[i] = (char) srng.nextInt();
		}

		changePassWord(randomHex);
		// The random password is blanked in memory once it has been applied.
		Arrays.fill(randomHex, '*');
		try
		{
			this.close();
		}
		finally
		{
			// The file is deleted even when close() throws.
			if (deleteAfter)
			{
				new File(getFileName()).delete();
			}
		}
	}

	private synchronized static void copyPosixPermissions(File oldFile, File newFile) throws IOException {
		Set<PosixFilePermission> posixFilePermissions = Files.getPosixFilePermissions(oldFile.toPath());
		Files.setPosixFilePermissions(newFile.toPath(), posixFilePermissions);
	}

	private synchronized static File tempFileFor(File originalFile)
	{
		SecureRandom random = new SecureRandom();
		long salt = random.nextLong();
		// A random 64-bit hex suffix, so concurrent calls get distinct names.
		String re_salt = Long.toHexString(salt);
		return new File(originalFile.getAbsoluteFile() + "_temporary_" + re_salt);
	}

	// Digital signature API

	/**
	 * Verify all digital signatures of an encrypted DorsaVo file.
	 *
	 * @param databasePath the path of the file.
	 * @throws IOException if the DorsaVo file is not encrypted.
	 * @throws SignatureException if there is an improper signature.
	 */
	public static void verifySignatures(String databasePath) throws IOException, SignatureException
	{
		String reason = "Cannot verify the signatures";
		EncryptedRandomAccessFile eraf = openEncrypted(databasePath, reason);
		try
		{
			eraf.verifySignatures();
		}
		finally
		{
			eraf.close();
		}
	}

	/**
	 * Verify all digital signatures of this DorsaVo file.
	 *
	 * @throws IOException if the DorsaVo file is not encrypted.
	 * @throws SignatureException if the database is dirty or there is an improper signature.
	 */
	public synchronized void verifySignatures() throws IOException, SignatureException
	{
		// Uncommitted cells are not in the file yet, so a dirty database is refused.
		if (isDirty())
			throw new SignatureException("Cannot verify signatures of a dirty database");

		String reason = "Cannot verify the signatures";
		requireEncrypted(reason).verifySignatures();
	}

	/**
	 * Get a copy of the SignatureInfoSet
	 * of an DorsaVo file at the databasePath.
	 *
	 * @param databasePath the path of the file.
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static SignatureInfoSet getSignatureInfoSet(String databasePath) throws IOException, GeneralSecurityException
	{
		EncryptedRandomAccessFile eraf = openEncrypted(databasePath,
				"Cannot get the signatureInfos of a non-encrypted DorsaVo file");
		try
		{
			SignatureInfoSet sa = eraf.getSignatureInfoSet();
			return new SignatureInfoSet(sa);
		}
		finally
		{
			eraf.close();
		}
	}

	/**
	 * Get a copy of the SignatureInfoSet of this DorsaVo file.
	 */
	public synchronized SignatureInfoSet getSignatureInfoSet() throws IOException, GeneralSecurityException
	{
		String reason = "cannot get signatureInfos";
		EncryptedRandomAccessFile eraf = requireEncrypted(reason);
		SignatureInfoSet sa = eraf.getSignatureInfoSet();
		return new SignatureInfoSet(sa);
	}

	/**
	 * Get the signed SignatureInfoSet
	 * of an DorsaVo file at the databasePath.
	 *
	 * @param databasePath the path of the file.
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static SignatureInfoSet getSignedSignatureInfoSet(String databasePath) throws IOException, GeneralSecurityException
	{
		EncryptedRandomAccessFile eraf = openEncrypted(databasePath,
				"Cannot get the signed signatureInfos of a non-encrypted DorsaVo file");
		try
		{
			SignatureInfoSet sa = eraf.getSignedSignatureInfoSet();
			return sa;
		}
		finally
		{
			eraf.close();
		}
	}

	/**
	 * Get the signed SignatureInfoSet of this DorsaVo file.
	 */
	public synchronized SignatureInfoSet getSignedSignatureInfoSet() throws IOException, GeneralSecurityException
	{
		String reason = "cannot get signatureInfos";
		return requireEncrypted(reason).getSignedSignatureInfoSet();
	}

	/**
	 * Set the SignatureInfoSet object for this file.
	 *
	 * @param signatureInfoSet is a signatureInfoSet to write.
	 */
	public void setSignatureInfoSet(SignatureInfoSet signatureInfoSet) throws IOException, GeneralSecurityException
	{
		String reason = "cannot set signatureInfos";
		requireEncrypted(reason).setSignatureInfoSet(signatureInfoSet);
	}

	/**
	 * Clear all signatures from this DorsaVo file.
	 */
	public void clearSignatures()  throws IOException
	{
		String reason = "cannot set signatureInfos";
		requireEncrypted(reason).clearSignatures();
	}

	/**
	 * Compute the hash over the encrypted blocks and logical length of a file.
	 *
	 * @param databasePath the file in which the
	 * hash is to be computed.
	 */
	public static byte[] getHashOfEncryptedBlocksAndLogicalLength(String databasePath)  throws IOException, NoSuchAlgorithmException
	{
		String reason = "Cannot get the hash of a non-encrypted DorsaVo file";
		EncryptedRandomAccessFile eraf = openEncrypted(databasePath, reason);
		try {
			return eraf.getHashOfEncryptedBlocksAndLogicalLength();
		}
		finally {
			eraf.close();
		}
	}

	public synchronized byte[] getHashOfEncryptedBlocksAndLogicalLength()  throws IOException, NoSuchAlgorithmException
	{
		String reason = "cannot get the hash";
		EncryptedRandomAccessFile eraf = requireEncrypted(reason);
		if (isDirty())
			throw new IOException("cannot compute the hash of a dirty DorsaVo file");
		return eraf.getHashOfEncryptedBlocksAndLogicalLength();
	}

	/**
	 * Compute the hash over the unencrypted data in the file.
	 */
	public synchronized byte[] getHashOfPlainTextBlocks() throws IOException
	{
		String reason = "cannot get the hash";
		EncryptedRandomAccessFile eraf = requireEncrypted(reason);
		if (isDirty())
			throw new IOException("cannot compute the hash of a dirty DorsaVo file");
		return eraf.getHashOfPlainTextBlocks();
	}

	/**
	 * Sign this DorsaVo file.
	 *
	 * @throws IOException if the database is dirty or not encrypted.
	 */
	public synchronized void sign() throws IOException
	{
		if (isDirty())
			throw new IOException("cannot sign a dirty database");
		String reason = "cannot sign a non-encrypted file";
		EncryptedRandomAccessFile eraf = requireEncrypted(reason);
		eraf.sign();
	}

	/**
	 * Set the given private key where it matches the signature infos of this file.
	 *
	 * @return the number of matches.
	 */
	public int setMatchingPrivateKey(PrivateKey privateKey) throws IOException
	{
		EncryptedRandomAccessFile eraf = requireEncrypted
			("cannot set matching private key");
		return eraf.setMatchingPrivateKey(privateKey);
	}

	/**
	 * Determine whether this DorsaVo is fully signed.
	 *
	 * @throws IOException
	 */
	public boolean isFullySigned() throws IOException
	{
		// With no signature infos both counts are 0, so this returns true.
		return getSignedSignatureInfosCount() == this.getSignatureInfoSetSize();
	}

	public void destroyAllPrivateKeys() throws IOException
	{
		EncryptedRandomAccessFile eraf = requireEncrypted
			("cannot destroy private keys");
		eraf.destroyAllPrivateKeys();
	}

	public void nullAllPrivateKeys() throws IOException
	{
		EncryptedRandomAccessFile eraf = requireEncrypted
			("cannot null the signing private keys");
		eraf.nullAllPrivateKeys();
	}

	public int getSignedSignatureInfosCount() throws IOException
	{
		EncryptedRandomAccessFile eraf = requireEncrypted
			("cannot get signed signature infos count");
		return eraf.getSignedSignatureInfosCount();
	}

	 public int getMatchedPrivateKeysCount() throws IOException
	 {
     	EncryptedRandomAccessFile eraf = requireEncrypted("cannot get matched private key count");
     	return eraf.getMatchedPrivateKeysCount();
	 }

	/**
	 * Determine whether the signer with the given certificate
	 * has signed this file.
	 *
	 * @return true if a signature exists
	 * @throws IOException
	 */
	public synchronized boolean isSigned(X509Certificate x509Cert) throws IOException, GeneralSecurityException
	{
		String reason = "cannot get signing state";
		EncryptedRandomAccessFile eraf = requireEncrypted(reason);
		return eraf.isSigned(x509Cert);
	}

	/**
	 * Determine whether the signer with the given public key
	 * has signed this file.
	 *
	 * @param publicKey to be tested
	 * @return true if a signature exists
	 * @throws IOException
	 */
	public synchronized boolean isSigned(PublicKey publicKey) throws IOException, GeneralSecurityException
	{
		String reason = "cannot get signing state";
		EncryptedRandomAccessFile eraf = requireEncrypted(reason);
		return eraf.isSigned(publicKey);
	}

	public SignatureInfo getSignatureInfo(X509Certificate cAuthor) throws IOException, GeneralSecurityException
	{
		String reason = "cannot get signatureInfo";
		EncryptedRandomAccessFile eraf = requireEncrypted(reason);
		return eraf.getSignatureInfo(cAuthor);
	}


	public SignatureInfo getSignatureInfo(PublicKey pKey) throws IOException, GeneralSecurityException
	{
		String reason = "cannot get signatureInfo";
		EncryptedRandomAccessFile eraf = requireEncrypted(reason);
		return eraf.getSignatureInfo(pKey);
	}

	 public int getSignatureInfoSetSize() throws IOException
	 {
    	EncryptedRandomAccessFile eraf = requireEncrypted("cannot get signature info set size");
    	return eraf.getSignatureInfoSetSize();
	 }

	private EncryptedRandomAccessFile requireEncrypted(String message) throws IOException {
		if ( ! (file instanceof EncryptedRandomAccessFile))
			throw new IOException("DorsaVo file is not encrypted "
			+ (message == null ? "" : message) );
		return (EncryptedRandomAccessFile) file;
	}

	private static EncryptedRandomAccessFile openEncrypted(String databasePath, String message) throws IOException {
		// The plain flag byte is checked first so a non-encrypted file gets the caller's message.
		// No password is needed.
		if ( ! isEncryptedDorsaVoFile(databasePath))
			throw new IOException(message);
		return EncryptedRandomAccessFile.openWithoutPassWord(databasePath, INITIAL_UNENCRYPTED_BYTES);
	}

	public String getFileName()
	{
		return path;
	}

	private synchronized void setCacheSizeLimitBytes(long cacheSizeLimitBytes) throws IOException
	{
		if (cacheSizeLimitBytes < 40000)
			throw new IOException("Cache size limit too small: " + cacheSizeLimitBytes + " < "
						+ 40000);

		// Maximum number of cells allocated at once.
		int maxCellsX = (int) (cacheSizeLimitBytes / 10100L);

		int minCellsX = maxCellsX * 4 / 5;

		int maxDirtyCellsX = maxCellsX * 4 / 5;

		maxCells = maxCellsX;
		minCells = minCellsX;
		maxDirtyCells = maxDirtyCellsX;

		if (noisyIndexUpdate)
			debugPrint("DorsaVo.setCacheSizeLimitBytes(): cacheSizeLimitBytes = " + cacheSizeLimitBytes
				+ " maxAllocatedCells =" + maxCellsX
				+ " minAllocatedCells = " + minCellsX
				+ " maxDirtyCells = " + maxDirtyCellsX);
	}
	/**
	 * Set the maximum length of a terminal buffer.
	 * @param maxLength
	 */
	void setMaxTerminalBufferLength(int maxLength) throws IOException
	{
			// A no-op for any other file type.
			if (file instanceof TerminalBufferRandomAccessFile)
				((TerminalBufferRandomAccessFile) file).setMaxBufferLength(maxLength);
	}

	/**
	 * Return the current length of the terminal buffer.
	 */
	public synchronized int getCurrentTerminalBufferLength()
	{
			if (file instanceof TerminalBufferRandomAccessFile)
				return ((TerminalBufferRandomAccessFile) file).getCurrentBufferLength();
			return 0;
	}

	/**
	 * Commit any un-committed changes.
	 *
	 * @throws IOException if the commit fails.
	 */
	public void commit() throws IOException
	{
		commit(true);
	}

	/**
	 * Commit any un-committed changes.
	 *
	 * @param alwaysSync if false and overlapping commits are on, a commit
	 * in progress may be relied on instead.
	 */
	public void commit(boolean alwaysSync) throws IOException
	{
		// Commit on a closed database silently does nothing.
		if (closed)
			return;
		// recordFailure() always throws for an Exception or Error. Every call after a failure
		// therefore fails again until rollback() or close().
		if (failure != null)
			recordFailure(failure);

		try
		{
			commitCore(alwaysSync);
		}
		catch (Throwable t)
		{
			// The failure is recorded, so it also poisons later calls. recordFailure() throws its
			// own exception first, and the bare IOException is reached only for other Throwables.
			recordFailure(t);
			throw new IOException();
		}
	}

	Object commitMonitor = new Object();
	static long cellsWritten;
	static long cellsFreed;

	/**
	 * Internal implementation for commit().
	 */
	void commitCore(boolean always) throws IOException
	{
		if (overlappingCommits == false)
		{
			synchronized (commitMonitor)
			{
				flushToDisk();
				commitSequence.getAndIncrement();
			}
			return;
		}

		// Skip if a commit is in progress and no writer is active.

		if ((always == false) && commitInProgress.get())
		{
			if (writerActive.get() == false)
				return;
		}

		long start = commitSequence.get();
		// The loop ends only through the check above, so this thread keeps taking the commit slot
		// and flushing until the sequence passes start + 1.
		for (;;)
		{
			synchronized (commitLock)
			{
				// Has another thread committed since we started?
				if (commitSequence.get() > start + 1)
					return;
				if (commitInProgress.get())
				{
					try
					{
						if (debugCommit)
						{
							commitWaiterCount += 1;
							System.out.println("[" + commitWaiterCount + " ");
						}
						// wait() releases commitLock, so other callers can still run the sequence
						// check while this one sleeps. Interrupts are swallowed and the loop
						// re-checks.
						commitLock.wait();
						if (debugCommit)
						{
							commitWaiterCount -= 1;
							System.out.println(" " + commitWaiterCount + "]");
						}
					}
					catch (InterruptedException e)
					{
					}
					continue;
				}
				// The slot is claimed under commitLock, so only one thread flushes at a time. The
				// flush itself runs outside the lock.
				commitInProgress.set(true);
			}

			if (debugCommit)
			{
				System.out.println("c[" + commitWaiterCount + " ");
			}
			flushToDisk();
			if (debugCommit)
			{
				System.out.println(" " + commitWaiterCount + "]c");
			}
			synchronized (commitLock)
			{
				// Sequence increment, flag clear and notifyAll happen together under commitLock,
				// so a woken waiter always sees the new sequence.
				commitSequence.getAndIncrement();
				commitInProgress.set(false);
				commitLock.notifyAll();
			}
		}
	}

	public void setOverlappingCommits(boolean overlappingCommitsX)
	{
		overlappingCommits = overlappingCommitsX;
	}

	public boolean isOverlappingCommits()
	{
		return overlappingCommits;
	}
	/**
	 * Flush all changes to the disk: the dirty cells, the free list and
	 * the header, syncing the file.
	 *
	 * @throws IOException
	 */
	private void flushToDisk() throws IOException
	{
		// Closed or read-only databases have nothing to flush, so this returns silently.
		if (closed || writeable == false)
			return;

		if (corrupted)
			throwIfCorrupted();

		try
		{
			ThreadAccessor threadAccessor0 = (ThreadAccessor) threadAccessor.get();
			enterSection();

			// Order matters: cells, then free list, then sync, then header, then sync again. The
			// header must never point at cells or a free list that did not reach the file first.
			for (;;)
			{
				try
				{
					cellStore.beginFlush();

					writerActive.set(true);

					threadAccessor0.indexUpdate(false, false);

					cellStore.flushDirtyCells();
					// Repeat until no further pass is needed.
					if (cellStore.needsAnotherPass())
						continue;
				}
				finally
				{
					// writerActive is cleared and signalled only in overlapping mode.
					if (overlappingCommits)
					{
						synchronized (writerDoneLock)
						{
							writerActive.set(false);
							writerDoneLock.notifyAll();
						}
					}
				}

				long freeListPointer;
				try
				{
					// A failure here leaves the free list state unknown, so the database is marked
					// corrupted rather than retried.
					freeListPointer = freeList.flushFreeLists();
				}
				catch (IOException ioe)
				{
					corrupted = true;
					throw new FileCorruptedException("IOException during free list flushing in commit");
				}

				try
				{
					file.sync();
				}
				catch (LinkageError e)
				{
				}
				catch (IOException e)
				{
					// A failed first sync restarts the whole flush. Nothing has pointed the header
					// at the new data yet.
					e.printStackTrace();
					// Start the whole flush over.
					continue;
				}

				try
				{
					// The in-memory sequence, one past the last stored value, is written. Example:
					// stored 7, so the session runs at 8 and the header gets 8. commitCore then
					// moves memory to 9.
					writeHeader(file, rootPointer, freeListPointer, commitSequence.get(), freeList.getEndOffset(), false);
				}
				catch (IOException ioe2)
				{
					corrupted = true;
					throw new FileCorruptedException("IOException during writing header in commit");
				}

				try
				{
					synchronized (file)
					{
						file.sync();
					}
				}
				catch (LinkageError e)
				{
				}
				catch (Exception e)
				{
					// A failed second sync is only printed, and the flush still counts as done.
					e.printStackTrace();
				}

				// Dirty marks are cleared only after the header is written. Any earlier exit
				// leaves the cells dirty for the next commit or rollback.
				cellCache.clearDirty();
				return;
			}
		}
		finally
		{
			leaveSection();
		}
	}

	/**
	 * Write or overwrite the header on a disk file at position 0.
	 *
	 * @param raf is an already open disk file.
	 * @param rootPointer is the file offset to the root Cell.
	 * @param freeListPointer is the file offset to the free list.
	 * @param commitSequence is the commit sequence, 0 for a new file.
	 * @param maxEndOffset is the end offset of the allocated file space.
	 * @param isNew is true if this is the database creation.
	 * @throws IOException
	 */
	static void writeHeader
			( GeneralizedRandomAccessFile raf,
    		long rootPointer,
			long freeListPointer,
			long commitSequence,
			long maxEndOffset,
			boolean isNew
			)
    		throws IOException
	{
		synchronized(raf)
		{
			// Header layout: code at 0, version bytes at 8 to 11, 4 zero bytes at 12, fields at
			// 16, 24, 32 and 40. Creation time is at 48 and zeroes run to 127, 128 bytes in all.
			if (isNew)
			{
				raf.seek(0L);
				raf.writeLong(5930189595377929985L);

				// Version written is 2.0.1.0. The four zero bytes that follow include byte 12,
				// whose bit 0 marks encryption, so this header reads as unencrypted.
				raf.writeByte(2);
				raf.writeByte(0);
				raf.writeByte(1);
				raf.writeByte(0);

				raf.writeInt(0);
			}

			raf.seek(INITIAL_UNENCRYPTED_BYTES + 0L);
			// 1. Write the root pointer.
			raf.writeLong(rootPointer);
			// 2. Write out the free list pointer.
			raf.seek(INITIAL_UNENCRYPTED_BYTES + 8L);
			raf.writeLong(freeListPointer);
			// 3. Write commit sequence number.
			raf.seek(INITIAL_UNENCRYPTED_BYTES + 16L);
			raf.writeLong(commitSequence);
			// 4. Write max end offset.
			raf.seek(INITIAL_UNENCRYPTED_BYTES + 24L);
			raf.writeLong(maxEndOffset);

			if (isNew)
			{
				raf.seek(INITIAL_UNENCRYPTED_BYTES + 32L);
				// Creation time.
				raf.writeLong(System.currentTimeMillis());
				// Zero the rest of the header.
				raf.seek(INITIAL_UNENCRYPTED_BYTES + 40L);
				// Zeroes bytes 56 through 127, 72 bytes, completing the 16 + 112 header.
				for (int ix = INITIAL_UNENCRYPTED_BYTES + 40; ix < INITIAL_UNENCRYPTED_BYTES + 112; ix++)
				{
					raf.writeByte(0);
				}
			}
		}
	}
	public synchronized void rollback() throws IOException
	{
		// After close, rollback only discards cached cells.
		if (closed)
		{
			cellStore.discardCells();
			return;
		}

		if ((isDirty() || failure != null) == false)
			return;

		// Open transactions must be rolled back individually first.
		if (transactionManager.isATransactionInProgress())
		{
			throw new IOException("At least one transaction is in progress: cannot "
					+ " rollback the DorsaVo  overall, only the individual transactions");
		}

		for (;;)
		{
			try
			{
				enterSection();
				// continue runs the finally first, so the section is released and re-entered on
				// each retry.
				if (cellStore.discardDirtyCells() == false)
					continue;

				// The cache is emptied and initialize() re-reads the last committed header and
				// tree, clearing any recorded failure.
				cellCache.reset();

				// Reinitialize.
				initialize();
			}
			finally
			{
				leaveSection();
			}
			break;
		}
	}

	/**
	 * Close the database, committing it first if it is dirty and not
	 * corrupted or failed.
	 *
	 * @throws IOException
	 */
	public synchronized void close() throws IOException
    {
	if (closed) return;

	IOException iox = null;

	// A corrupted or failed database is never committed on close. Its changes are discarded.
	if (corrupted == false && failure == null)
	{
	    try
	    {
		if (isDirty())
		    commit();
	    }
	    catch(IOException e1)
	    {
		iox = e1;
	    }
	}

	// Set before waiting, so operations checking closed from now on throw IllegalStateException
	// while running ones finish.
	closed = true;

	// Wait for operations in progress to finish.
	operationTracker.awaitCompletion(this);

	failure = null;
	cellStore.discardCells();

	// The file lock is released only after the final commit, just before the file is closed.
	if (fileRangeLock != null)
		 fileRangeLock.release();

	try
	{
		if (file != null)
			file.close();
	}
	catch (IOException e1)
	{
		// An error closing the file replaces an earlier commit error; only one is thrown.
		iox = e1;
	}
	file = null;

	cellCache.dispose();
	cellCache = null;
	cellStore = null;

	freeList = null;

	for (int ix = 0; ix < threadAccessors.size(); ix++)
	{
		ThreadAccessor threadAccessor = (ThreadAccessor) threadAccessors.get(ix);
		threadAccessor.dispose();
	}

	threadAccessors.clear();
	threadAccessors = null;
	// Clears only the calling thread's slot. The accessors themselves were all disposed above.
	threadAccessor.set(null);

	if (useCircularLog)
		circularLog.dispose();

	// Corruption is reported only after every resource has been released.
	if (corrupted)
		 throwIfCorrupted();

	if (iox != null)
		throw iox;
    }

    public boolean isClosed()
    {
	return closed;
    }

    public synchronized boolean isDirty()
    {
	return (cellCache.isDirty());
    }

    public synchronized boolean isWriteable()
    {
	return writeable;
    }

    public int getMaxItemLength()
    {
    	return Cu.MAX_ITEM_LENGTH;
    }
	public int move(Cu cx, int prefixLength,
    		boolean inclusive, boolean forward,
    		boolean locate) throws IOException
    {
    	// Same pattern in every cursor operation: a recorded failure is rethrown, and a closed
    	// database gives IllegalStateException rather than IOException. Any throwable is recorded
    	// and poisons the database.
    	if (failure != null)
			recordFailure(failure);
        if (closed)
            throw new IllegalStateException("the database is closed");

        try
	{
		operationTracker.enter();
		ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
		if (forward)
			 return ta.moveForward(cx, prefixLength, inclusive, cx.state);
		else
			 return ta.movePrevious(cx, prefixLength, inclusive, cx.state);
	}
	catch (Throwable e)
	{
		recordFailure(e);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
	}
    }

    public boolean first(Cu cx, int prefixLength) throws IOException
    {
        if (failure != null)
		recordFailure(failure);
        if (closed)
            throw new IllegalStateException("the database is closed");
	try {
		operationTracker.enter();
        	ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
        	// Inclusive: the cursor position itself may be returned. -1 means no item.
        	return (ta.moveForward(cx, prefixLength, true, cx.state) != -1);
	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
    }

    public boolean next(Cu cx, int prefixLength) throws IOException
    {
        if (failure != null)
		recordFailure(failure);
        if (closed)
            throw new IllegalStateException("the database is closed");
	try {
		operationTracker.enter();
        	ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
        	// Exclusive: only an item strictly after the cursor counts.
        	return (ta.moveForward(cx, prefixLength, false, cx.state) != -1);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
    }

    public boolean last(Cu cx, int prefixLength) throws IOException
    {
	if (failure != null)
		recordFailure(failure);

        if (closed)
            throw new IllegalStateException("the database is closed");

	try {
		operationTracker.enter();
       	 	ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
        	// Inclusive search backward from the cursor.
        	return (ta.movePrevious(cx, prefixLength, true, cx.state) != -1);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
	}
    }


    public boolean previous(Cu cx, int prefixLength) throws IOException
    {
	if (failure != null)
		recordFailure(failure);

        if (closed)
            throw new IllegalStateException("the database is closed");
	try {
		operationTracker.enter();
        	ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
        	// Exclusive: only an item strictly before the cursor counts.
        	return (ta.movePrevious(cx, prefixLength, false, cx.state) != -1);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
    }

    public void insert(Cu cx) throws IOException
    {
	if (failure != null)
		recordFailure(failure);

	if (closed)
            throw new IllegalStateException("the database is closed");
	try {
		operationTracker.enter();
		ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
		ta.insert(cx);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
    }

	void throwIfCorrupted() throws IOException
	{
		if (this.sizeLimitReached)
		{
			throw new IOException(sizeLimitException.getMessage());
		}
		throw new FileCorruptedException(corruptionMessage);
	}

    public void delete(Cu cx) throws IOException
    {
       if (failure != null)
		recordFailure(failure);

	if (closed)
            throw new IllegalStateException("the database is closed");
	try {
		operationTracker.enter();
		ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
       	 	ta.delete(cx);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
    }


    /**
     * Deletes the subspace of this ItemSpace rooted by the given key.
     */
    public ItemSpace deleteSubspace(Object key) throws IOException {
	if (failure != null)
		recordFailure(failure);

	if (closed)
            throw new IllegalStateException("the database is closed");
	try {
		operationTracker.enter();
		ThreadAccessor ta =
			(ThreadAccessor) threadAccessor.get();
		ta.deleteSubspace(key);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
	// Returns this database for chaining.
	return this;
    }

    /**
     * Deletes the subspace under the given key.
     * <p>
     * The ItemSpace returned is this one.
     */
    public ItemSpace deleteSubspace(Object key,
					boolean isDeletingPrefix)
							 throws IOException {
	if (failure != null)
		recordFailure(failure);

	if (closed)
            throw new IllegalStateException("the database is closed");
	try {
		operationTracker.enter();
		ThreadAccessor ta =
			(ThreadAccessor) threadAccessor.get();
		ta.deleteSubspaceItems(key, isDeletingPrefix);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
	return this;
    }


    public
    void deleteSubspace(Cu keyPrefix, boolean isDeletingPrefix)
				throws IOException {
	// The cast selects the (Object, boolean) overload rather than calling this method again.
	deleteSubspace((Object) keyPrefix, isDeletingPrefix);
    }

    public void update(Cu cx, int prefixLength) throws IOException
    {
	if (failure != null)
		recordFailure(failure);

	if (closed)
            throw new IllegalStateException("the database is closed");
	try {
		operationTracker.enter();
		ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
		ta.update(cx, prefixLength);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
    }

    public void update(Cu cx, int prefixLength, boolean isDeletingPrefix) throws IOException
    {
	if (failure != null)
		recordFailure(failure);

	if (closed)
            throw new IllegalStateException("the database is closed");

	try {
		operationTracker.enter();
		ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
		ta.update(cx, prefixLength, isDeletingPrefix);
    	} catch (Throwable t) {
		recordFailure(t);
		throw new IOException();
	} finally {
		operationTracker.exit(this);
    	}
    }

    /**
     * Set check for concurrent cursor modification.
     */
    public void setCheckForConcurrentCuModification(boolean flag)
    {
        cuModificationChecked = flag;
    }

    /**
     * See setCheckForConcurrentCuModification.
     */
    public boolean getCheckForConcurrentCuModification()
    {
        return cuModificationChecked;
    }

	/**
	 * Return the difference between the ordinal positions of high and low.
	 *
	 * @throws IOException
	 */
    public synchronized long getMaxDiff(Cu low, Cu high) throws IOException
    {
		if (closed)
	    	throw new EOFException("file is closed: " + path);

        // Both this and getMinDiff compute the same exact difference.
        return computeDiff(low, high);
    }

    public synchronized long getMinDiff(Cu low, Cu high) throws IOException
    {
		if (closed)
	    	throw new EOFException("file is closed: " + path);

        return computeDiff(low, high);
    }

    synchronized
    long computeDiff(Cu low, Cu hi)
    					throws IOException
    {
	if (closed)
	    throw new EOFException("file is closed: " + path);

	if (corrupted)
    	throwIfCorrupted();

	long cx0Ord;

	try {
            enterSection();
	    // Negative when hi comes before low. Example: low at ordinal 3, hi at 10 gives 7.
	    cx0Ord = ordinalOf(hi);
	    cx0Ord -= ordinalOf(low);

	    return cx0Ord;
	} finally {
            leaveSection();
	}
    }

    /**
     * Return the ordinal position of the given Cu.
     */
    private long ordinalOf(Cu cx) throws IOException
    {
    	if (failure != null)
    		recordFailure(failure);

    	if (closed)
            throw new IllegalStateException("the database is closed");

    	try {
    		ThreadAccessor ta = (ThreadAccessor) threadAccessor.get();
			return ta.getPosition(cx);
    	} catch (Throwable t) {
    		recordFailure(t);
    		throw new IOException();
    	}
    }

    /**
     * Takes lock2 first, then every accessor in list order. The list is only read while lock2 is
     * held.
     */
    void enterSection()
    {
        lock2.lock();

        int len = threadAccessors.size();
        for (int ix = 0; ix < len; ix++)
        {
            ThreadAccessor ta2 = (ThreadAccessor) threadAccessors.get(ix);
            ta2.lock();
        }
    }

    void leaveSection()
    {
        int len = threadAccessors.size();
        for (int ix = 0; ix < len; ix++)
        {
            ThreadAccessor ta2 = (ThreadAccessor) threadAccessors.get(ix);
            ta2.unlock();
        }
        lock2.unlock();
    }

    /**
     * Free the region occupied by the cell on disk and mark the cell unallocated.
     */
    void freeCell(Cell cell) throws IOException
    {
        long blockOff = cell.fileOffset;
        int blockLen = cell.getBlockLen();

        // An offset of -1 means the cell has no disk block. Setting -1 below makes a second call
        // for the same cell a no-op.
        if (blockOff == -1)
        {
            return;
        }

        cell.fileOffset = -1;

        // Blocks written in another commit cannot be released at once.
        boolean freeNow = (cell.getStamp() != commitSequence.get());

        freeList.releaseBlock(blockOff, blockLen, freeNow);

        cellsFreed++;
    }

    void writeCell(Cell cell) throws IOException
    {
	try
	{
		int cellSize = cellStore.getCellSize(cell);

		cell.setLocation(freeList.allocate(cellSize));
		// The stamp is what freeCell later compares against commitSequence.
		cell.setStamp(commitSequence.get());

		cellsWritten++;
	}
	catch (IOException ex)
	{
		corrupted = true;
		// Identity comparison: only the shared sizeLimitException instance sets sizeLimitReached.
		// throwIfCorrupted then reports the size message instead of corruption.
		sizeLimitReached = (ex == sizeLimitException);
		corruptionMessage = ex.getMessage();
		throw (ex);
	}
    }

    public ItemSpace getNewTransactionalItemSpace() throws IOException
    {
	return transactionManager.beginTransaction();
    }

    public void validityTest(boolean checkForAccidentalUpdate,
			boolean quick, boolean parentector)
				{
	try
	{
	    enterSection();

	    cellStore.validityTest();

	    runValidityTests(checkForAccidentalUpdate,
					quick, parentector);
	}
	finally
	{
	    leaveSection();
	}
    }

    void runValidityTests(boolean checkForAccidentalUpdate,
	    			boolean strict, boolean quick) {

	if (checkForAccidentalUpdate)
	    debugPrint("DorsaVo.internalValidityTest() start");

	for (int ix = 0; ix < threadAccessors.size(); ix++)
	{
	    ThreadAccessor acc = (ThreadAccessor) threadAccessors.get(ix);
	    acc.validateAll(checkForAccidentalUpdate, strict, quick);
	}

	cellCache.validate(0, checkForAccidentalUpdate);

	if (checkForAccidentalUpdate)
	    debugPrint("DorsaVo.validityTest(): done");
    }

    ThreadAccessor createThreadAccessor()
    {
    	// The new accessor enters its section before it is added. The leaveSection() in finally,
    	// whose loop now includes it, then releases it and keeps every accessor balanced.
    	try
    	{
    		if (closed || threadAccessors == null)
    			throw new IllegalStateException("no database file is open");

    		enterSection();
    		ThreadAccessor ta = new ThreadAccessor(this);
    		ta.lock();
    		threadAccessors.add(ta);
    		return ta;
    	}
    	finally
    	{
    		leaveSection();
    	}
    }

    public synchronized ItemSpaceTransactionManager getTransactionManager()
    {
	if (subspaceTransactionManager == null) {
		this.subspaceTransactionManager =
		    new SubspaceTransactionManager(this, null);
	}

	return subspaceTransactionManager;
    }


    public synchronized boolean isEncrypted()
    {
    	return file instanceof EncryptedRandomAccessFile;
    }

    public String toString()
    {
		return "DorsaVo[" + path + "]\n" + super.toString();
    }


    /**
     * 4 * 1024 * 1024 bytes. It takes effect only for files that are a
     * TerminalBufferRandomAccessFile.
     */
    public static int DEFAULT_MAX_TERMINAL_BUFFER_LENGTH = 4_194_304;

    final static boolean noisyIndexUpdate = Boolean.getBoolean("dorsavo.noisy.index.update");
    static boolean expiryChecked;
    /**
     * Single shared instances; writeCell() recognizes the size limit by identity.
     */
    static final RuntimeException trialExpiredException;
    static final IOException sizeLimitException;
    static final IOException ageLimitException;

    ArrayList failureCallBacks = new ArrayList();

    static
	{
		expiryChecked = true;
		trialExpiredException = new RuntimeException("The Infinity Database Engine trial license expired on: " + new Date(expiryMillis) + ". Please see"
				+ " product.example for licensing.");
		sizeLimitException = new IOException("Infinity Database Engine trial: file size > 25 MB. Please see"
				+ " product.example for licensing.");
		ageLimitException = new IOException("Infinity Database Engine trial: file age > 30 days. Please see"
				+ " product.example for licensing.");

		debugPrint("This program contains DorsaVo Version " + "\n" + getVersion());
			debugPrint("See vendor.example - Example Vendor Inc");
			debugPrint("DorsaVo is Copyright (C) 2001-2021 Jane Q. Sample, all rights reserved.");
		if (useCircularLog)
		    debugPrint("With Circular Debug Log enabled");
	}

	public void registerFailureCallBack(FailureCallBack callBack)
	{
        failureCallBacks.add(callBack);
	}

	/**
	 * Callbacks run in registration order before the throw. A callback that throws stops the rest
	 * and its exception propagates instead.
	 */
	void recordFailure(Throwable t) throws IOException
	{
		failure = t;

		for (int i = 0; i < failureCallBacks.size(); i++)
		{
			FailureCallBack callBack = (FailureCallBack) failureCallBacks.get(i);
			callBack.notifyOfFailure(t);
		}

		// OutOfMemoryError becomes an IOException, other Exceptions are wrapped with their cause,
		// and other Errors are rethrown as they are.
		if (t instanceof OutOfMemoryError)
			throw new IOException("DorsaVo has been subject to an OutOfMemoryError. Use close() or rollBack(). File=" + path);
		else
			if (t instanceof Exception)
			{
				IOException iox = new IOException("DorsaVo has been subject to an Internal Exception. Use close() or rollBack(). (" + t.getMessage()
						+ ") File=" + path);
				iox.initCause(t);
				throw iox;
		}
		else
			if (t instanceof Error)
				throw (Error) t;
	}

	void throwFileError(String message)
	{
	    throw new RuntimeException ("DorsaVo file:" + path + ' ' + message + ' ');
	}

	private static void debugPrint(Object oo)
	{
		System.out.println(oo);
	}
}
