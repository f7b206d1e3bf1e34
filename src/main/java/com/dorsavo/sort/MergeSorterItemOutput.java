package com.dorsavo.sort;

import com.dorsavo.Cu;
import com.dorsavo.ItemInput;
import com.dorsavo.ItemOutput;

import java.io.IOException;

/**
 * Sorts a stream of inserted Items by collecting them into sorted batches in memory,
 * writing each batch to temporary storage as a pass-0 batch, and merging the batches of
 * a pass into a single batch of the next pass whenever a pass fills up.
 */
public abstract class MergeSorterItemOutput extends ItemOutput implements SortBatchDoneListener
{
    /**
     * Read once at class load. Only the exact value "true" (any case) turns on the timing logs and
     * item counting.
     */
    static final boolean noisySort = Boolean.getBoolean("dorsavo.noisy.sort");

    static public final long DEFAULT_MAX_TEMPORARY_MEMORY_USAGE_BYTES = 10000000;
	
    static public final int DEFAULT_N_BATCHES_PER_PASS_FOR_PASS_0 = 10;
    
	/** number of batches in pass 0 before they are merged into pass 1 */
    private int batchesPerPassForPass0 = DEFAULT_N_BATCHES_PER_PASS_FOR_PASS_0; 
    
    /** limit on the temporary memory used for i/o buffers */
    private long maxTemporaryUsageBytes = DEFAULT_MAX_TEMPORARY_MEMORY_USAGE_BYTES;
    
    /** batchCounts[i] is how many batches there are in pass i. */
    private int[] batchCounts;
    
    /**
     * Null until flush() builds the merged results. Once it is non-null, flush() does nothing.
     */
    private ItemInput resultsItemInput;
    
    /** collects inserted Items into sorted batches in memory */ 
    private InMemorySorterItemOutput inMemorySorter;
    
    /** just for collecting some speed stats */
    private long startTimeMillis = System.currentTimeMillis();
    /**
     * Only counted while noisySort is on, since counting has to parse every Item header.
     */
    private int itemCount;

    /** has close() been called? */
    private boolean closed;
    
    
    /** 
     * @param maxTemporaryMemUsageBytes memory limit for the in-memory sorter
     * @param passOneBatchesPerPass batches in pass 0 before merging, or -1 for the default
     * @throws IOException 
     */
    MergeSorterItemOutput(long maxTemporaryMemUsageBytes, int passOneBatchesPerPass) throws IOException
    {	           
    	// The sorter hands each full batch back through sortBatchDone(). The limit must be at
    	// least 10000 bytes or it throws IllegalArgumentException.
    	this.inMemorySorter = new MemorySortBatchItemOutput( this, maxTemporaryMemUsageBytes); 
    	this.maxTemporaryUsageBytes = maxTemporaryMemUsageBytes;
        // Starts with a single pass, pass 0, holding no batches.
        this.batchCounts = new int[1];
        this.resultsItemInput = null;
        
        // -1 keeps the default. Any other value is taken as given.
        if( passOneBatchesPerPass != -1)
            this.batchesPerPassForPass0= passOneBatchesPerPass;
    }
    
    /**
     * The constructor does not create the temporary space.
     */
    void prepareTemporaryStorage() throws IOException
    {
    	this.createTemporaryDataSpaceAndLock();
    }
    
    /** create anything necessary to point to temporary storage, this might be temporary files, mmap'ed DirectByteBuffer(s) whatever */
    protected abstract void createTemporaryDataSpaceAndLock() throws IOException;
    
    /**
     * @param pass pass
     * @param fileNumber number of batches in the pass
     * @param ioBufferNBytes buffer size to use for i/o
     * @throws IOException
     */
    protected abstract ItemInput[] createItemInputs(int pass, int fileNumber, long ioBufferNBytes) throws IOException;
/** create the output for a new batch of the given pass
 * @param ioBufferNBytes buffer size to use for i/o
 * @throws IOException 
 */
    protected abstract ItemOutput createItemOutput(int pass, int fileNumber, long ioBufferNBytes) throws IOException ;
    
    /**
     * Called once a pass's batches have all been merged into the next pass.
     */
    protected abstract void deleteTemporaryDataForPass(int pass) throws IOException;
    
    /** delete all temporary data and unlock */
    protected abstract void deleteAllTemporaryDataAndUnlock() throws IOException;

    private int computeBatchBufferSize()
    {
        // A tenth of the limit, capped at 2 MiB, so the int cast cannot overflow. The default
        // 10,000,000 gives 1,000,000.
        final long resultBufferNBytes = this.maxTemporaryUsageBytes* 1 / 10;
        
        return (int)Math.min( 2 * 1024 * 1024, resultBufferNBytes);
    }
    
    private int computeMergeBufferSize()
    {
        // Also the divisor for the size of a full higher pass: 10,000,000 / 1,000,000 = 10
        // batches.
        final long resultBufferNBytes = this.maxTemporaryUsageBytes* 1 / 10;
        
        return (int)Math.min( 2 * 1024 * 1024, resultBufferNBytes);
    }
    
    /** idempotent close(): closes the results and deletes all temporary data. */
    public void close() throws IOException
    {
        if ( this.closed)
            return;
        
        // Set before closing the results, because their close() calls back into this method and
        // must return at once.
        this.closed= true;
        
        if ( this.resultsItemInput!= null)
        {
            this.resultsItemInput.close();
            this.resultsItemInput= null;
        }
        
        // Runs after the results input is closed, so no open reader is left on the files being
        // deleted.
        deleteAllTemporaryDataAndUnlock();
    }
    
    /**
     * @return true iff close() has been called
     */
    public boolean isClosed()
    {
        return this.closed;
    }
    
    /**
     * @return how many passes there are
     */
    public int getNPasses()
    {
        // Always at least 1, since pass 0 exists from construction.
        return this.batchCounts.length;
    }


    /**
     * @return the limit on temporary memory usage. 
     */
    public long getMaxTemporaryUsageBytes()
    {
        return this.maxTemporaryUsageBytes;
    }
    
    
    /** add an Item to be sorted */
    public void insert(Cu cu) throws IOException
    {
        // May call sortBatchDone() synchronously once the in-memory sorter exceeds its limit.
        this.inMemorySorter.insert( cu);
    }

    public void delete(Cu cu) throws IOException
    {
        throw new IOException( "A stream of Items being sorted must not contain deletions: cu=" + cu);
    }

    @Override
    public void deleteSubspace(Cu cu, boolean isDeletingPrefix) throws IOException
    {
        throw new IllegalArgumentException( "A stream of Items being sorted must not contain deleteSubspace: cu=" + cu);
    }

    @Override
    public void update(Cu oldCu, int prefixLength, boolean isDeletingPrefix) throws IOException
    {
        throw new IllegalArgumentException( "A stream of Items being sorted must not contain updates: cu=" + oldCu);
    }
    
	public void writeItems(byte[] buf, int pos, int length) throws IOException 
	{
	    this.inMemorySorter.writeItems(buf, pos, length);
	}
    
    double totalSortSeconds= 0, totalMergeSeconds= 0;
    
    /** writes a sorted batch into a new pass-0 batch, then merges any full passes */
	public void sortBatchDone(ItemInput batchItemInput) throws IOException 
    {
        Cu cu = Cu.alloc(); 

            // Pass-0 batches are numbered by the current count, so numbering restarts at 0 after
            // the pass is merged.
            ItemOutput batchOutput = this.createItemOutput( 0, this.batchCounts[0], this.computeBatchBufferSize());
            try
            {
                long batchesReadAndWrittenTime= noisySort ? System.currentTimeMillis() : 0;
                long itemsReadAndWritten= this.itemCount;
            	
            	final byte[] buf= new byte[ 10746];
				// readItems() returns -1 at the end. Exactly the bytes read are passed on.
				for (int ninBatch; (ninBatch= batchItemInput.readItems(buf, 0, buf.length)) != -1;)
				{
					batchOutput.writeItems(buf, 0, ninBatch);
					if( noisySort)
	                {
					    this.itemCount+= countItems(buf, 0, ninBatch);
	                }
                }

                if( noisySort)
                {
                    long batchesCountDelta= this.itemCount - itemsReadAndWritten;
                    double batchesReadSeconds= (System.currentTimeMillis()-batchesReadAndWrittenTime)/1000.0;
                    log( "tRead InMemorySorter=" + batchesReadSeconds + " /sec=" + batchesCountDelta/batchesReadSeconds);
                }
                batchOutput.flush();
			} finally 
            { 
			    cu.dispose();
			    batchOutput.close();
			}
			// The batch is completed and counted before merging, so a merge of pass 0 includes it.
            this.batchCounts[0]+=1;
            
            long mergeStartMillis= System.currentTimeMillis();

            // A merge can fill the next pass and cascade upward.
            this.mergeFullPasses();

            if( noisySort)
            { 
                long mergeEndMillis= System.currentTimeMillis();
                this.totalMergeSeconds+=  (mergeEndMillis - mergeStartMillis)/1000.;
                double elapsed= (mergeEndMillis - startTimeMillis)/1000.;
                double elapsedInsert= elapsed - this.totalMergeSeconds;
                // These are double divisions, so a zero duration gives Infinity or NaN rather than
                // an exception.
                log( "batchCounts.length=" + this.batchCounts.length + " batches=" + this.batchCounts[0] + "duration=" + elapsed + " /sec=" + (this.itemCount/elapsed)+
                     "sortDuration=" + elapsedInsert + " /sec=" + (this.itemCount/elapsedInsert)+ 
                     "mergeDuration=" + this.totalMergeSeconds+ " /sec=" + (this.itemCount/this.totalMergeSeconds));
            }
    }
    
    
    
    /** merge each full pass into the next one, adding a pass when the last one is full */
    private void mergeFullPasses() throws IOException 
    {
        // The length is re-read on each iteration. A pass added by addPass() is therefore also
        // checked, and merging pass ii into ii+1 lets ii+1 be tested next.
        for( int ii= 0; ii < this.batchCounts.length; ii++)
        {
            // Higher passes hold as many batches as merge buffers fit in the limit, 10 with the
            // defaults.
            long full= (ii == 0) ? 
                this.batchesPerPassForPass0 : 
                (this.maxTemporaryUsageBytes / this.computeMergeBufferSize()); 
            
            // A pass is merged one batch short of full. With full = 10, that happens at 9 batches.
            if ( this.batchCounts[ ii] >= full - 1)
            {
            	// The last pass has nowhere to merge into, so a new pass is added first.
            	if (ii == this.batchCounts.length - 1)
                    this.addPass();
                
                this.mergePass( ii);
            }
        } 
    }

    public ItemInput getResultsItemInput() throws IOException 
    {
        if( this.closed)
            throw new IOException( "closed");
        // The first call ends insertion. Later calls return the same input.
        flush();
        return this.resultsItemInput;
    }
    
    
    /** don't call flush until the insert()-ing is done. Afterwards the results are available from getResultsItemInput(). */
    public void flush() throws IOException  
    {
        if( this.closed)
            throw new IOException( "closed");
        if ( this.resultsItemInput != null)
        {
            return;
        }

        // Emits the remaining in-memory Items as a final pass-0 batch. This can merge passes and
        // add new ones, so the pass count is read only afterwards.
        this.inMemorySorter.flush();
        
        // merge every pass but the last into the next one
        int lastPassIndex= this.batchCounts.length-1;
        // Each pass is merged into the next in increasing order, so everything ends up in the last
        // pass.
        for( int ii= 0; ii < lastPassIndex; ii++) 
            this.mergePass(ii);
        int resultPass= this.batchCounts.length - 1;
        long memory= this.computeMergeBufferSize();
        ItemInput[] batchReaders= this.createItemInputs( resultPass, this.batchCounts[ resultPass], memory);
        // Closing the results closes the whole sorter and deletes all temporary data. Read the
        // results fully first.
        this.resultsItemInput= new ItemInputMergerItemInput(batchReaders)
            {
                private boolean closed;
                
                @Override
                public void close() throws IOException
                {
                    // This flag is separate from the outer one. The outer close() calls this
                    // close() again, and the flag stops it there.
                    if( closed) 
                        return;
                    
                    closed= true;
                    super.close();
                    MergeSorterItemOutput.this.close();
                }
            };
    }
  
    
    /** merge all batches of the given pass into one new batch of the next pass */
    private void mergePass( int pass) throws IOException 
    {
        // The limit is shared among the batch inputs plus one output, capped at 2 MiB. Example:
        // 10,000,000 / (9 + 1) = 1,000,000.
        int bufferSize= (int)Math.min( 2 * 1024 * 1024, 
                this.maxTemporaryUsageBytes / ( this.batchCounts[pass]+1));
        ItemInput[] input0= this.createItemInputs(
                pass, 
                this.batchCounts[pass], 
                bufferSize);
        final ItemInputMergerItemInput merger= new ItemInputMergerItemInput(input0);
        try
        {
        // The new batch is numbered by the next pass's current count.
        final ItemOutput output= this.createItemOutput( 
                pass + 1, 
                this.batchCounts[pass + 1],
                bufferSize);
        try
        {
        
        final byte[] buf= new byte[ 4582];
        for (int nin; (nin = merger.readItems(buf, 0, buf.length)) != -1; )
        {
        	output.writeItems(buf, 0, nin);
        }
        
        // The output is closed before it is counted, and the inputs are closed before their files
        // are deleted.
        output.flush();
        }
        finally
        {
        output.close();
        }
        }
        finally
        {
        merger.close();
        }
        this.batchCounts[pass + 1]+= 1;
        // The pass is emptied so its batch numbering restarts at 0.
        this.batchCounts[pass]= 0;
        
        this.deleteTemporaryDataForPass( pass);
    }



    /**
     * Copies the existing counts. The new last pass starts with 0 batches.
     */
    private void addPass()
    {
        int[] newBatchCount= new int[ this.batchCounts.length + 1];
        System.arraycopy( this.batchCounts, 0, newBatchCount, 0, this.batchCounts.length);
        this.batchCounts= newBatchCount;
    }

    /** count the Items in buf; each Item has a 4-byte header whose last two bytes are the length that follows */
    private int countItems(byte[] buf, int pos, int len)
    {
        int n= 0;
        int c1= 0, length= 0;
        int lim= pos + len;

        for (;pos<lim; pos+= length)
        {
            // Unsigned big-endian 16-bit length. Bytes 0x01 0x02 give 258, so the Item takes 262
            // bytes.
            int roundedKeyLength= (((buf[pos + 2]) & 0xff) << 8 | (buf[pos + 3]) & 0xff);
            length= roundedKeyLength+4;

            n+=1;
            c1= 0;
        }
        
        return n;
    }
    
	private static void log( Object m)
	{
	    System.out.println( m);
	}
    
}
