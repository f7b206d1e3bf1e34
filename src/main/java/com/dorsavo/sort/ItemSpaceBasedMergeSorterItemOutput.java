/*
 * Supplies a merge sorter's temporary storage as subspaces of a caller-supplied item space, keyed
 * by the optional prefix, then pass, then batch. Writing a batch and reading it back both go
 * through batchKey, so a (pass, batch) pair reaches the same subspace. Cleanup deletes either one
 * pass's subspace or everything under the prefix. close runs only once, after which the prefix is
 * disposed.
 */
package com.dorsavo.sort;

import com.dorsavo.Cu;
import com.dorsavo.ItemInput;
import com.dorsavo.ItemOutput;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSubspace;
import com.dorsavo.ItemSubspaceScannerItemInput;

import java.io.IOException;

public class ItemSpaceBasedMergeSorterItemOutput extends MergeSorterItemOutput
	{
	private ItemSpace temporaryItemSpace;
	private Cu keyPrefix = Cu.alloc();

	public ItemSpaceBasedMergeSorterItemOutput( ItemSpace temporaryItemSpace, Object temporaryKeyPrefix, long maxMemoryUsageBytes ) throws IOException
		{
		this( temporaryItemSpace, temporaryKeyPrefix, maxMemoryUsageBytes, -1 );
		}

	public ItemSpaceBasedMergeSorterItemOutput( ItemSpace temporaryItemSpace, Object temporaryKeyPrefix, long maxMemoryUsageBytes, int batchesPerPassForPass0 ) throws IOException
		{
		super( maxMemoryUsageBytes, batchesPerPassForPass0 );
		this.temporaryItemSpace = temporaryItemSpace;
		// With a null prefix nothing is appended, and keys start at the pass number.
		if ( temporaryKeyPrefix != null )
			keyPrefix.append( temporaryKeyPrefix );
		if ( temporaryItemSpace == null )
			throw new IllegalArgumentException( "temporaryItemSpace == null" );
		passKey( 0 ).dispose();
		prepareTemporaryStorage();
		}

	@Override
	protected ItemInput[] createItemInputs( int pass, int batchCount, long maxMemoryUsageBytes ) throws IOException
		{
		ItemInput[] mergePassBatchInputs = new ItemInput[ batchCount ];
		for ( int batch = 0; batch < batchCount; batch++ )
			{
			Cu batchKey = batchKey( pass, batch );
			mergePassBatchInputs[ batch ] = new ItemSubspaceScannerItemInput( temporaryItemSpace, batchKey );
			}
		return mergePassBatchInputs;
		}

	@Override
	protected ItemOutput createItemOutput( int pass, int batch, long batchMaxMemoryUsageBytes ) throws IOException
		{
		Cu batchKey = batchKey( pass, batch );
		ItemSubspace batchOutput = new ItemSubspace( temporaryItemSpace, batchKey )
			{
			@Override
			public void close()
				{
				// Closing a batch output disposes the subspace instead of running the inherited
				// close.
				dispose();
				}
			};
		batchKey.dispose();
		return batchOutput;
		}

	@Override
	protected void createTemporaryDataSpaceAndLock() throws IOException
		{
		// Clears anything left under the prefix before batches are written.
		temporaryItemSpace.deleteSubspace( keyPrefix );
		}

	@Override
	protected void deleteTemporaryDataForPass( int pass ) throws IOException
		{
		try
			(
			Cu passKey = passKey( pass );
			)
			{
			temporaryItemSpace.deleteSubspace( passKey );
			}
		}

	@Override
	protected void deleteAllTemporaryDataAndUnlock() throws IOException
		{
		temporaryItemSpace.deleteSubspace( keyPrefix );
		}

	@Override
	public long getMemoryUsageBytes()
		{
		// A fixed figure rather than a measured one.
		return 10000;
		}

	private Cu passKey( int pass )
		{
		// Each call allocates a new Cu that the caller must dispose; deleteTemporaryDataForPass
		// does so through try-with-resources.
		return Cu.alloc( keyPrefix ).append( pass );
		}

	private Cu batchKey( int pass, int batch )
		{
		return passKey( pass ).append( batch );
		}

	@Override
	public void flush() throws IOException
		{
		super.flush();
		}

	@Override
	public void close() throws IOException
		{
		// Only the first call acts: it closes the superclass, deletes the whole prefix subspace,
		// then disposes the prefix.
		if ( ! super.isClosed() )
			{
			super.close();
			temporaryItemSpace.deleteSubspace( keyPrefix );
			keyPrefix.dispose();
			}
		}
	}
