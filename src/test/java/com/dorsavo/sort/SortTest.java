package com.dorsavo.sort;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.dorsavo.Cu;
import com.dorsavo.ItemInput;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSpaceScannerItemInput;
import com.dorsavo.SortedItemSpace;

public class SortTest {

    static List<Long> upTo(int n) {
        List<Long> values = new ArrayList<>();
        for (long i = 0; i < n; i++)
            values.add(i);
        return values;
    }

    static List<Long> longsAfterPrefix(ItemInput in, int prefixLength) throws Exception {
        List<Long> result = new ArrayList<>();
        for (Cu c = Cu.alloc(); in.readItem(c);)
            result.add(c.longAt(prefixLength));
        return result;
    }

    @Test
    public void mergeSorterKeepsTheMemoryLimitItIsGiven() throws Exception {
        assertEquals(20000, new DiskBasedMergeSorterItemOutput(20000).getMaxTemporaryUsageBytes());
    }

    /**
     * Stored layout: base key, pass, batch number, batch index, item. Pass 0 merges its batch 0
     * into pass 1 and pass 1 merges its batch 0 into pass 2; the latest batches are still filling.
     */
    @Test
    public void reopenedIncrementalMergingReadsEachPassesBatchesUnderMerge() throws Exception {
        SortedItemSpace base = new SortedItemSpace();
        base.insert("m", 0L, 0L, 0L, 1L);
        base.insert("m", 0L, 0L, 1L, 2L);
        base.insert("m", 0L, 1L, 0L, 3L);
        base.insert("m", 1L, 0L, 0L, 4L);
        base.insert("m", 1L, 1L, 0L, 5L);
        base.insert("m", 2L, 0L, 0L, 6L);
        ItemSpace reopened = new IncrementalMergingItemSpace(base, false, 200, "m");
        List<Long> found = longsAfterPrefix(new ItemSpaceScannerItemInput(reopened), 0);
        Collections.sort(found);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), found);
    }
}
