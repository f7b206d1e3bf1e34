/*
 * Keeps a list of file blocks, each with an offset, a length and an allocated flag, sorted by
 * offset through a binary search. Entries are added only at the insertion point findIndex reports,
 * which keeps the order. addFree and addAllocated refuse an offset already present, while allocate
 * overwrites an existing entry's flag and only prints conflicts. verifyAdjacency then checks that
 * the blocks follow each other in the file with no gaps.
 */
package com.dorsavo;

import java.util.Vector;

class FileBlockMap
{
    Vector blocks;
    
    static class BlockEntry
    {
        long fileOffset;
        int length;
        boolean allocated;
        
        BlockEntry(final long fileOffset, final int length, final boolean allocated) {
            this.fileOffset = fileOffset;
            this.length = length;
            this.allocated = allocated;
        }
    }
    
    FileBlockMap() {
        this.blocks = new Vector();
    }
    
    /**
     * For a known offset this only prints a conflict when the flag already has the requested value
     * or the length differs, keeps the old length and returns the existing index.
     */
    int allocate(final long n, final int n2, final boolean b) {
        final int index = this.findIndex(n);
        if (index >= 0) {
            final BlockEntry blockEntry = (BlockEntry)this.blocks.elementAt(index);
            if (b == blockEntry.allocated) {
                print("allocation conflict at: " + n);
            }
            blockEntry.allocated = b;
            if (blockEntry.length != n2) {
                print("length conflict at: " + n + " b.length=" + blockEntry.length + " length=" + n2);
            }
            return index;
        }
        // Turns the negative findIndex result back into the insertion index, for example -2 into
        // 1.
        final int n3 = -index - 1;
        this.blocks.insertElementAt(new BlockEntry(n, n2, b), n3);
        return n3;
    }
    
    /**
     * Returns false and leaves the map unchanged if any block, free or allocated, already starts
     * at this offset.
     */
    boolean addFree(final long n, final int n2) {
        final int index = this.findIndex(n);
        if (index >= 0) {
            print("Double allocation of free list block: fileOff=" + n + " length=" + n2 + " allocated=" + this.getBlock(index).allocated);
            return false;
        }
        this.allocate(n, n2, false);
        return true;
    }
    
    boolean addAllocated(final long n, final int n2) {
        final int index = this.findIndex(n);
        if (index >= 0) {
            print("Double allocation of Cell block: fileOff=" + n + " length=" + n2 + " allocated=" + this.getBlock(index).allocated);
            return false;
        }
        this.allocate(n, n2, true);
        return true;
    }
    
    BlockEntry getBlock(final int n) {
        return (BlockEntry)this.blocks.elementAt(n);
    }
    
    /**
     * Returns the index of the block at offset n, or -(insertion point + 1). With offsets 0 and
     * 100 and n=50: mid 0 moves low to 1, mid 1 moves high to 0, giving -2.
     */
    int findIndex(final long n) {
        int n2 = 0;
        int n3 = this.blocks.size() - 1;
        while (n2 <= n3) {
            final int n4 = n2 + n3 >> 1;
            final long fileOffset = this.getBlock(n4).fileOffset;
            if (fileOffset < n) {
                n2 = n4 + 1;
            } else {
                if (fileOffset <= n) {
                    return n4;
                }
                n3 = n4 - 1;
            }
        }
        return -(n2 + 1);
    }
    
    /**
     * Each block must start 8 bytes beyond the end of the one before it, so a block at 0 with
     * length 100 must be followed by one at 108.
     */
    boolean verifyAdjacency() {
        for (int i = 0; i < this.blocks.size(); ++i) {
            final BlockEntry block = this.getBlock(i);
            if (i > 0) {
                final BlockEntry block2 = this.getBlock(i - 1);
                final long n = block2.fileOffset + block2.length + 4L + 4L;
                if (block.fileOffset != n) {
                    print("blocks not adjacent: i=" + i + " b.fileOff=" + block.fileOffset + " expectedFileOff=" + n + " b.length=" + block.length);
                    return false;
                }
            }
        }
        return true;
    }
    
    private static void print(final Object o) {
        System.out.println(o);
    }
}
