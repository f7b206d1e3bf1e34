/*
 * Buffers inserted Items in a VolatileItemSpace while adding up an estimated memory cost for each
 * one. When that estimate passes the limit, or when flush() is called, the whole space is handed
 * to the SortBatchDoneListener as a scanner input and then cleared for the next batch. The
 * listener has to finish reading the input before sortBatchDone returns, because clear() runs
 * right after that call. Deletes and updates go straight to the buffered space.
 */
package com.dorsavo.sort;

import com.dorsavo.Cu;
import com.dorsavo.ItemSpaceScannerItemInput;
import com.dorsavo.VolatileItemSpace;

import java.io.IOException;

class MemorySortBatchItemOutput extends InMemorySorterItemOutput 
{
    private long maxMemoryUsageBytes= MergeSorterItemOutput.DEFAULT_MAX_TEMPORARY_MEMORY_USAGE_BYTES;

    VolatileItemSpace items= new VolatileItemSpace();
    
    /** receives each sorted batch */
    SortBatchDoneListener listener;
    
    /** estimated memory used by the Items inserted since the last batch */  
    long bytesUsed;
    
    
    MemorySortBatchItemOutput( SortBatchDoneListener listener, long maxMemoryUsageBytes)
    {  
        if( listener == null) 
            throw new IllegalArgumentException( "sortBatchDoneListener null");
        
        this.listener= listener;
        
        this.setMaxMemoryUsageBytes( maxMemoryUsageBytes);
    }
    

    
    
    public void setMaxMemoryUsageBytes( long maxMemoryUsageBytes2)
    {
        // The block count is computed only to validate the value and is then discarded, so a limit
        // under 10000 bytes, or one giving Integer.MAX_VALUE or more blocks, throws before the
        // field changes.
        toBlockCount(maxMemoryUsageBytes2);
        this.maxMemoryUsageBytes= maxMemoryUsageBytes2;
    }

    public long getMaxMemoryUsageBytes()
    {
        return this.maxMemoryUsageBytes;
    }
    
    
    /** validates the memory limit and returns it as a count of 10000-byte blocks */
    public int toBlockCount( long maxMemoryUsageBytes2)
    {
        final long nBlocks= maxMemoryUsageBytes2 / 10000L;
        if ( nBlocks >= Integer.MAX_VALUE)
            throw new IllegalArgumentException( "too much temporary memory requested for internal array: " + maxMemoryUsageBytes2);
        
        if ( nBlocks < 1)
            throw new IllegalArgumentException( "nBlocks < 1: can't sort");
        
        return (int)nBlocks;
    }
    
    
    /** reset this to clean state to receive insert()'s again. */
    public void reset() throws IOException
    {
        this.items.clear();
        this.bytesUsed= 0;
    }
    
    
    /** add an Item, emitting a sorted batch when the memory limit is exceeded */
    public void insert(Cu cu) throws IOException
    {
        this.items.insert( cu);
        
        // The cost is two bytes per unit of cu.length() plus 8 fixed bytes. For example, a length
        // of 10 gives 28, which is counted as 28*10/7 = 40 bytes.
        int size= 
            cu.length() * 2 +
            2 +
            2 +
            4;

        // estimated memory usage including overhead
        this.bytesUsed+= size * 10/7;
        
        if( this.bytesUsed > this.maxMemoryUsageBytes) 
        {
            this.sortAndEmitBatch();
            // The estimate restarts at zero so that each new batch gets the full limit.
            this.bytesUsed= 0;
        }
    }

    @Override
    public void delete(Cu cu) 
    {
        this.items.delete( cu);
    }

    @Override
    public void deleteSubspace(Cu cu, boolean isDeletingPrefix) throws IOException
    {
        this.items.deleteSubspace( cu, isDeletingPrefix);
    }

    @Override
    public void update(Cu cu, int prefixLength, boolean isDeletingPrefix) throws IOException
    {
        this.items.update( cu, prefixLength, isDeletingPrefix);
    }

    private void sortAndEmitBatch() throws IOException
    {
        final ItemSpaceScannerItemInput input=
            new ItemSpaceScannerItemInput( this.items)
            {
                @Override
                public void close() throws IOException
                {
                    this.dispose();
                }
            };
            
        this.listener.sortBatchDone( input);
        // The space is emptied only after the listener has consumed the batch input.
        this.items.clear();
    }
    
    public void flush() throws IOException 
    {
        // The remaining Items are emitted as a final batch, even when nothing was inserted since
        // the last batch.
        this.sortAndEmitBatch();
        this.bytesUsed= 0;
    }
}
