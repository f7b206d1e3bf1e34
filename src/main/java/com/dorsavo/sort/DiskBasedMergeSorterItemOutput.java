/*
 * Sorts items by merging batches kept as temporary files on disk. The superclass decides when
 * batches and passes happen and calls the hooks here. createItemOutput writes one batch to a file,
 * and createItemInputs reopens every batch file of a pass so they can be merged.
 * deleteTemporaryDataForPass and close remove the files again. The only shared state is the temp
 * file manager, which maps each (pass, batch) pair to a file, so writing and reading the same pair
 * reach the same file. Every constructor ends in the last one, which sets the manager before
 * prepareTemporaryStorage runs so any hook reached from there finds it.
 */
package com.dorsavo.sort;

import com.dorsavo.InputStreamItemInput;
import com.dorsavo.ItemInput;
import com.dorsavo.ItemOutput;
import com.dorsavo.OutputStreamItemOutput;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskBasedMergeSorterItemOutput extends MergeSorterItemOutput
	{
	private DiskBasedMergeSorterTempFileManager tempFileManager;

	/**
	 * Passes -1 as batchesPerPassForPass0, which the superclass receives unchanged.
	 */
	public DiskBasedMergeSorterItemOutput( long maxMemoryUsageBytes ) throws IOException
		{
		this( new SimpleDiskBasedMergeSorterTempFileManager( null ), maxMemoryUsageBytes, -1 );
		}

	public DiskBasedMergeSorterItemOutput( long maxMemoryUsageBytes, int batchesPerPassForPass0 ) throws IOException
		{
		this( new SimpleDiskBasedMergeSorterTempFileManager( null ), maxMemoryUsageBytes, batchesPerPassForPass0 );
		}

	public DiskBasedMergeSorterItemOutput( File tempDirectory, long maxMemoryUsageBytes ) throws IOException
		{
		this( tempDirectory, maxMemoryUsageBytes, -1 );
		}

	public DiskBasedMergeSorterItemOutput( File tempDirectory, long maxMemoryUsageBytes, int batchesPerPassForPass0 ) throws IOException
		{
		this( new SimpleDiskBasedMergeSorterTempFileManager( tempDirectory ), maxMemoryUsageBytes, batchesPerPassForPass0 );
		}

	public DiskBasedMergeSorterItemOutput( DiskBasedMergeSorterTempFileManager tempFileManager, long maxMemoryUsageBytes ) throws IOException
		{
		this( tempFileManager, maxMemoryUsageBytes, -1 );
		}

	public DiskBasedMergeSorterItemOutput( DiskBasedMergeSorterTempFileManager tempFileManager, long maxMemoryUsageBytes, int batchesPerPassForPass0 ) throws IOException
		{
		super( maxMemoryUsageBytes, batchesPerPassForPass0 );
		// A null manager is rejected before any storage is prepared, since every hook here calls
		// through it.
		if ( tempFileManager == null )
			throw new NullPointerException();
		this.tempFileManager = tempFileManager;
		prepareTemporaryStorage();
		}

	public File getTempDirectory()
		{
		return tempFileManager.getTempDirectory();
		}

	@Override
	protected void createTemporaryDataSpaceAndLock() throws IOException
		{
		tempFileManager.createTemporaryFileSpaceAndLock();
		}

	@Override
	protected ItemOutput createItemOutput( int pass, int batch, long batchMaxMemoryUsageBytes ) throws IOException
		{
		int OutputStreamItemOutputMemoryUsage = 3618;
		int FileOutputStreamMemoryUsage = 56;
		int BufferedOutputStreamMemoryUsage = 52;
		// The buffer gets the batch budget minus fixed overhead estimates of 3618 + 56 + 52 = 3726
		// bytes, capped at Integer.MAX_VALUE. A 1,000,000-byte budget gives a 996,274-byte buffer,
		// while a budget of 3726 or less gives a size that BufferedOutputStream refuses with
		// IllegalArgumentException.
		int bufferSize = (int) Math.min( batchMaxMemoryUsageBytes - OutputStreamItemOutputMemoryUsage - FileOutputStreamMemoryUsage - BufferedOutputStreamMemoryUsage, Integer.MAX_VALUE );
		File tempFile = tempFileManager.generateTemporaryFile( pass, batch );
		FileOutputStream fos = new FileOutputStream( tempFile );
		// Also marks the file for deletion at JVM exit, on top of the manager's own cleanup.
		tempFile.deleteOnExit();
		return new OutputStreamItemOutput( new BufferedOutputStream( fos, bufferSize ) );
		}

	@Override
	protected ItemInput[] createItemInputs( int pass, int batchCount, long batchMaxMemoryUsageBytes ) throws IOException
		{
		ItemInput[] mergePassBatchInputs = new ItemInput[ batchCount ];
		int InputStreamItemInputMemoryUsage = 11822;
		int FileInputStreamMemoryUsage = 56;
		int BufferedInputStreamMemoryUsage = 52;
		// Same sizing as for output but with a larger reader overhead of 11822 + 56 + 52 = 11930
		// bytes, so a 1,000,000-byte budget gives 988,070 bytes per input buffer.
		int bufferSize = (int) Math.min( batchMaxMemoryUsageBytes - InputStreamItemInputMemoryUsage - FileInputStreamMemoryUsage - BufferedInputStreamMemoryUsage, Integer.MAX_VALUE );

		if ( noisySort )
			log( "createItemInputs: maxMemoryUsageBytes=" + batchMaxMemoryUsageBytes + " bufferSize=" + bufferSize );

		// Keeps the raw file streams so that if opening batch N fails, the ones already opened for
		// batches 0 to N-1 can be closed before the exception is rethrown.
		FileInputStream[] openedStreams = new FileInputStream[ batchCount ];
		try
			{
			for ( int batch = 0; batch < batchCount; batch++ )
				{
				File tempFile = tempFileManager.generateTemporaryFile( pass, batch );
				FileInputStream fis = new FileInputStream( tempFile );
				openedStreams[ batch ] = fis;
				BufferedInputStream bis = new BufferedInputStream( fis, bufferSize );
				mergePassBatchInputs[ batch ] = new InputStreamItemInput( bis );
				}
			}
		catch ( IOException | RuntimeException e )
			{
			closeQuietly( openedStreams );
			throw e;
			}
		return mergePassBatchInputs;
		}

	@Override
	protected void deleteTemporaryDataForPass( int pass ) throws IOException
		{
		tempFileManager.deleteTemporaryFilesForPass( pass );
		}

	@Override
	public void deleteAllTemporaryDataAndUnlock() throws IOException
		{
		// Shares close's single-shot guard, so calling this and close in either order deletes and
		// unlocks only once.
		close();
		}

	@Override
	public void close() throws IOException
		{
		// Only the first call acts: the superclass is closed before the manager deletes the files
		// and releases the lock.
		if ( ! super.isClosed() )
			{
			super.close();
			tempFileManager.deleteAllTemporaryFilesAndUnlock();
			}
		}

	/**
	 * Skips slots never filled and swallows close errors, so the exception that started the
	 * cleanup is the one that propagates.
	 */
	private static void closeQuietly( FileInputStream[] streams )
		{
		for ( FileInputStream stream : streams )
			{
			if ( stream == null )
				continue;
			try
				{
				stream.close();
				}
			catch ( IOException ignored )
				{
				}
			}
		}

	private static void log( Object x )
		{
		System.out.println( x );
		}
	}
