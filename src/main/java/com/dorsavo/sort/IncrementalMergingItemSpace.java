/*
 * Presents a growing set of items as one sorted item space while merging them in the background
 * through a chain of passes. Each pass holds batch subspaces in the base space, keyed by prefix,
 * pass number, batch number and index. Inserts fill the newest batch of pass 0; once ten batches
 * are full, they become the inputs of a merger owned by the next pass, which is created on demand
 * with ten times the budget. Each insert then advances the next pass by one merged item, and that
 * pass's insert does the same for the pass after it. Reads go through orSpace, which pass 0
 * rebuilds to cover all batch spaces and merger inputs. The public constructor restores the chain
 * from keys already stored.
 */
package com.dorsavo.sort;

import com.dorsavo.Cu;
import com.dorsavo.IndirectItemSpace;
import com.dorsavo.ItemInput;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSpaceScannerItemInput;
import com.dorsavo.ItemSubspace;
import com.dorsavo.OrSpace;

import java.io.IOException;

public class IncrementalMergingItemSpace extends IndirectItemSpace
	{
	/**
	 * Read once from a system property; when it is set, batch completions and merger creation are
	 * logged to standard output.
	 */
	static final boolean noisyLogging = Boolean.getBoolean( "dorsavo.noisy.incremental.merging.item.space" );

	private final Cu keyPrefix;
	/**
	 * Subspaces of this pass's current batch number; the last entry receives inserts, and the
	 * array is emptied when handed to a merger.
	 */
	private ItemSpace[] batchSpaces = {};
	private long batchNumber;
	private long itemCount;
	/**
	 * Approximate bytes inserted into the current batch; reset to 0 when the batch completes.
	 */
	private long bytesInBatch;
	private long maxMemoryUsageBytes;
	/**
	 * Next pass in the chain; null until this pass first merges ten batches or until it is
	 * restored from stored keys.
	 */
	private IncrementalMergingItemSpace nextPass;
	private int passNumber;
	/**
	 * Merges a group of the previous pass's batches into this pass; it is never set on pass 0.
	 */
	ItemInputMergerItemInput merger;
	OrSpace orSpace;

	public IncrementalMergingItemSpace( ItemSpace baseSpace, boolean reset, long minimumMaxMemoryUsageBytes ) throws IOException
		{
		this( baseSpace, reset, minimumMaxMemoryUsageBytes, null );
		}

	public IncrementalMergingItemSpace( ItemSpace baseSpace, boolean reset, long minimumMaxMemoryUsageBytes, Object baseKey ) throws IOException
		{
		super( baseSpace );
		this.keyPrefix = Cu.alloc( baseKey );
		this.maxMemoryUsageBytes = minimumMaxMemoryUsageBytes;
		// With reset, the stored subspace is deleted first, so the reads below find nothing and a
		// single empty pass results.
		if ( reset )
			baseSpace.deleteSubspace( baseKey );
		// Order matters here: createPasses builds the nextPass chain that loadBatchSpaces walks,
		// and orSpace is built last so it covers both.
		createPasses( baseSpace, baseKey );
		loadBatchSpaces( baseSpace, baseKey );
		rebuildOrSpace();
		}

	/**
	 * Builds a later pass with a single batch space at batch 0, index 0; both callers set merger
	 * right after.
	 */
	private IncrementalMergingItemSpace( ItemSpace baseSpace, Object baseKey, long maxMemoryUsageBytes, int pass )
		{
		super( baseSpace );
		this.keyPrefix = Cu.alloc( baseKey );
		this.maxMemoryUsageBytes = maxMemoryUsageBytes;
		this.passNumber = pass;
		addBatchSpace();
		}

	/**
	 * Recreates one later pass for each stored pass below the latest, each with ten times the
	 * previous budget and a merger over its parent pass's batches. Nothing is built when
	 * readLatest returns -1 or 0.
	 */
	private void createPasses( ItemSpace sourceSpace, Object baseKey ) throws IOException
		{
		long latestPass = readLatest( sourceSpace, baseKey );
		IncrementalMergingItemSpace parentPass = this;
		long maxMemoryUsageBytes = this.maxMemoryUsageBytes;
		for ( int pass = 0; pass < latestPass; pass++ )
			{
			// each pass gets ten times the memory budget of the one before
			maxMemoryUsageBytes *= 10;
			IncrementalMergingItemSpace childPass = new IncrementalMergingItemSpace( sourceSpace, baseKey, maxMemoryUsageBytes, pass + 1 );
			parentPass.nextPass = childPass;
			// Takes the batch before the latest stored batch number as the merged group, and the
			// highest index stored under it plus one as the input count.
			long latestBatch = readLatestAt( sourceSpace, baseKey, pass ) - 1;
			int latestElement = readLatestIntAt( sourceSpace, baseKey, pass, latestBatch );
			childPass.merger = createMerger( pass, latestBatch, latestElement + 1 ) ;
			// A full budget already meets the half-budget threshold, so the first item advanced
			// into this pass completes its batch.
			childPass.bytesInBatch = maxMemoryUsageBytes;
			parentPass = childPass;
			}
		}
	private void loadBatchSpaces( ItemSpace sourceSpace, Object baseKey ) throws IOException
		{
		long latestPass = readLatest( sourceSpace, baseKey );
		if ( latestPass == -1 )
			latestPass = 0;
		IncrementalMergingItemSpace thisPass = this;
		for ( int pass = 0; pass <= latestPass; pass++ )
			{
			thisPass.batchNumber = readLatestAt( sourceSpace, baseKey, pass );
			if ( thisPass.batchNumber == -1 )
				thisPass.batchNumber = 0;

			// Rebuilds each pass's batch spaces up to one past the highest stored index: a latest
			// index of 3 yields spaces 0 through 4, and -1 (none stored) yields space 0 alone.
			int latestIndex = readLatestIntAt( sourceSpace, baseKey, pass, thisPass.batchNumber );
			// A later pass was built with a batch space for batch 0; the stored batch number
			// replaces it.
			thisPass.batchSpaces = new ItemSpace[ 0 ];
			while ( thisPass.batchSpaces.length <= latestIndex + 1 )
				thisPass.addBatchSpace();
			thisPass = thisPass.nextPass;
			}
		}

	@Override
	public synchronized void insert( Cu key ) throws IOException
		{
		batchSpaces[ batchSpaces.length - 1 ].insert( key );
		itemCount++;
		// approximate memory usage
		bytesInBatch += ( key.length() * 2 + 4 ) * 2;

		// completed a batch
		if ( bytesInBatch >= maxMemoryUsageBytes / 2 )
			{
			// With a 1,000,000-byte budget the threshold is 500,000 bytes. A 10-character key adds
			// (10*2+4)*2 = 48 bytes, so the 10,417th such key completes the batch.
			if ( noisyLogging )
				log( "batch done itemCount=" + itemCount );
	
			// ten batches are handed to the next pass for merging
			if ( batchSpaces.length >= 10 )
				mergeBatches();
	
			// Starts the next batch; after mergeBatches the array is empty, so this becomes index
			// 0 of the new batch number.
			addBatchSpace();
	
			itemCount = 0;
			bytesInBatch = 0;
	
			// only pass 0 rebuilds the orSpace here
			if ( passNumber == 0 )
				rebuildOrSpace();
			}
	
		// move one more item along into the next pass
		if ( nextPass != null )
			{
			// Pulls one merged item into the next pass, whose own insert repeats this for the pass
			// after it, so one insert advances each pass by at most one item.
			nextPass.advance();
			// a later pass may have added a batch space or a merger, so pass 0 covers it again
			if ( passNumber == 0 )
				rebuildOrSpace();
			}
		}
	/**
	 * Moves the smallest remaining item of this pass's merger into this pass, then deletes it from
	 * the batch subspace it came from. Returns false when there is no merger or the merger is
	 * exhausted.
	 */
	public synchronized boolean advance() throws IOException
		{
		if ( merger == null )
			return false;

		Cu key = Cu.alloc();
		boolean anyMoreData = merger.readItem( key );
		ItemSpaceScannerItemInput mostRecentlyActiveItemInput = (ItemSpaceScannerItemInput) merger.getMostRecentlyActiveItemInput();
		ItemSpace mostRecentlyActiveInputItemSpace = mostRecentlyActiveItemInput.getScannedItemSpace();

		if ( anyMoreData )
			{
			insert( key );
			mostRecentlyActiveInputItemSpace.delete( key );
			}
		key.dispose();
		return anyMoreData;
		}

	void mergeBatches() throws IOException
		{
		// Covers this pass's current batch number; the merger reads those subspaces by key, so
		// they stay in the base space until advance drains them.
		ItemInputMergerItemInput newMerger = createMerger( passNumber, batchNumber, batchSpaces.length );
	
		// reuse nextPass if there is something in it already
		if ( nextPass == null )
			{
			if ( noisyLogging )
				log( "parentPass null" );
			long maxMemoryUsageBytes = this.maxMemoryUsageBytes * 10;
			nextPass = new IncrementalMergingItemSpace( getBaseSpace(), keyPrefix, maxMemoryUsageBytes, passNumber + 1 );
			}
		else
			{
			// An existing next pass first drains its current merger completely, so no items are
			// left behind in the inputs it is about to drop.
			while ( nextPass.advance() )
				;
			}
	
		nextPass.merger = newMerger;
		// A new batch number gives this pass fresh keys that cannot collide with the subspaces the
		// new merger reads.
		batchNumber++;
		batchSpaces = new ItemSpace[ 0 ];
		return;
		}

	@Override
	public int move( Cu key, int prefixLength, boolean inclusive, boolean forward, boolean locate ) throws IOException
		{
		// All reads see the union held by orSpace, which pass 0 rebuilds after each completed
		// batch and after each advance.
		return orSpace.move( key, prefixLength, inclusive, forward, locate );
		}

	void addBatchSpace()
		{
		// The key layout of prefix, pass, batch number and index matches what createMerger scans
		// and what the readLatest helpers parse.
		Cu itemKey = Cu.alloc().append( keyPrefix ).append(passNumber).append(batchNumber).append(batchSpaces.length);
		ItemSubspace batchSpace = new ItemSubspace( getBaseSpace(), itemKey );
		itemKey.dispose();
		ItemSpace[] newBatchSpaces = new ItemSpace[ batchSpaces.length + 1 ];
		System.arraycopy( batchSpaces, 0, newBatchSpaces, 0, batchSpaces.length );
		newBatchSpaces[ newBatchSpaces.length - 1 ] = batchSpace;
		batchSpaces = newBatchSpaces;
		}

	@Override
	public synchronized void delete( Cu key ) throws IOException
		{
		// Removes the key from the visible union and from every later pass's merger queue, so an
		// item waiting there is not emitted later.
		orSpace.delete( key );
		for ( IncrementalMergingItemSpace pass = nextPass; pass != null; pass = pass.nextPass )
			pass.merger.delete( key );
		}

	ItemInputMergerItemInput createMerger( int passMinus1, long batchNumber, int batchCount ) throws IOException
		{
		if ( noisyLogging )
			log( "new merger passNumber=" + passNumber );
		Cu keyPrefix = Cu.alloc();
		try
			{
			ItemInput[] mergeInputs = new ItemInput[ batchCount ];
			for ( int batchIndex = 0; batchIndex < batchCount; batchIndex++ )
				{
				keyPrefix.clear()
					.append( this.keyPrefix )
					.append( passMinus1 )
					.append( batchNumber )
					.append( batchIndex );
				if ( noisyLogging )
					log( "creating merger: cu=" + keyPrefix );
				ItemSubspace itemSpaceScanner = new ItemSubspace( getBaseSpace(), keyPrefix );
				keyPrefix.clear();
				// The no-op close stops the merger, which closes all its inputs once drained, from
				// closing these scanners.
				mergeInputs[ batchIndex ]
					= new ItemSpaceScannerItemInput( itemSpaceScanner, keyPrefix, keyPrefix.length() )
					{
					@Override
					public void close()
						{
						return;
						}
					};
				}
			return new ItemInputMergerItemInput( mergeInputs );
			}
		finally
			{
			keyPrefix.dispose();
			}
		}

	private void rebuildOrSpace()
		{
		// Builds a fresh OrSpace on each call, covering every merger input subspace and every
		// batch space from this pass onward.
		orSpace = new OrSpace();
		for ( IncrementalMergingItemSpace pass = this; pass != null; pass = pass.nextPass )
			{
			if ( pass.merger != null )
				{
				ItemInputMergerItemInput merger = pass.merger;
				ItemInput[] inputs = merger.inputs;
				for ( int inputNumber = 0; inputNumber < inputs.length; inputNumber++ )
					{
					ItemSpaceScannerItemInput itemSpaceScannerItemInput = (ItemSpaceScannerItemInput) inputs[ inputNumber ];
					ItemSpace itemSpaceScanner = itemSpaceScannerItemInput.getScannedItemSpace();
					orSpace.add( itemSpaceScanner );
					}
				}
	
			for ( int x = 0; x < pass.batchSpaces.length; x++ )
				orSpace.add( pass.batchSpaces[ x ] );
			}
		}

	// returns the most recent pass number or -1
	private static long readLatest( ItemSpace itemSpace, Object keyPrefix ) throws IOException
		{
		Cu key = Cu.alloc( keyPrefix );
		try
			{
			return readPreviousLong( itemSpace, key );
			}
		finally
			{
			key.dispose();
			}
		}
	
	// returns the most recent batchNumber value or -1
	private static long readLatestAt( ItemSpace itemSpace, Object keyPrefix, long passNumber ) throws IOException
		{
		Cu key = Cu.alloc( keyPrefix );
		key.append( passNumber );
		try
			{
			return readPreviousLong( itemSpace, key );
			}
		finally
			{
			key.dispose();
			}
		}
	
	// returns the most recent batch index value or -1
	private static int readLatestIntAt( ItemSpace itemSpace, Object keyPrefix, long passNumber, long batchNumber ) throws IOException
		{
		Cu key = Cu.alloc( keyPrefix );
		key.append( passNumber );
		key.append( batchNumber );
		try
			{
			return (int) readPreviousLong( itemSpace, key );
			}
		finally
			{
			key.dispose();
			}
		}
	
	/**
		Returns the long following the given prefix in the last key under it, or -1.
	 */
	private static long readPreviousLong( ItemSpace s, Cu key ) throws IOException
		{
		Cu cu = Cu.alloc( key );
		try
			{
			int keyLengthWithoutLong = cu.length();
			// Appending Long.MAX_VALUE puts the probe past every stored long, so stepping back
			// within the prefix reaches the largest one.
			cu.append( Long.MAX_VALUE );
			if ( ! s.previous( cu, keyLengthWithoutLong ) )
				return -1;
			// Anything other than type code 7 at that offset counts as not found.
			if ( cu.typeAt( keyLengthWithoutLong ) != 7 )
				return -1;
			return cu.longAt( keyLengthWithoutLong );
			}
		finally
			{
			cu.dispose();
			}
		}

	public void dump() throws IOException
		{
		// Prints each later pass's merger queue, then every batch space and every merger input, to
		// standard output.
		log( "IncrementalMergingItemSpace:" );
		for ( IncrementalMergingItemSpace pass = nextPass; pass != null; pass = pass.nextPass )
			pass.merger.dump( "  pass[" + pass.passNumber + "] " );
		log( "current inputs:" );
		for ( IncrementalMergingItemSpace pass = this; pass != null; pass = pass.nextPass )
			for ( int batch = 0; batch < pass.batchSpaces.length; batch++ )
				log( "  pass[" + pass.passNumber + "] input[" + batch + "]=" + pass.batchSpaces[ batch ] );
		log( "mergers:" );
		for ( IncrementalMergingItemSpace pass = nextPass; pass != null; pass = pass.nextPass )
			for ( int x = 0; x < pass.merger.inputs.length; x++ )
				log( "  pass[" + pass.passNumber + "] input[" + x + "]=" + pass.merger.inputs[ x ] );
		}

	static void log( Object x )
		{
		System.out.println( x );
		}
	}
