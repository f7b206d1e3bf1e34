package com.dorsavo.sort;

import com.dorsavo.ItemInput;

import java.io.IOException;

/**
 * The Items are cleared once sortBatchDone() returns, so they must be read before it returns.
 */
interface SortBatchDoneListener 
{
    /**
     * @param batchItemInput the sorted Items of one batch.
     * @throws IOException
     */
    void sortBatchDone( ItemInput batchItemInput) throws IOException;
}
