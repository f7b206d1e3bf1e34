package com.dorsavo;

import com.jaltalio.io.GeneralizedRandomAccessFile;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A disk resident free list, used to assign and return blocks in a CellStore
 * file. Protected and work lists are kept separately. This makes sure that
 * any disk block is on only one free list.
 */
class BlockAllocator {
    // A free list block header is 13 bytes: type byte, next pointer, count
    static final int FREE_SLOTS = (CellStore.bufferSize - 13) / (8 + 4) / 3;
    /**
     * FREE_SLOTS is a third of the 12-byte entries (long offset, int size) that fit after the
     * 13-byte header in one buffer-sized block. The work pool holds five times that.
     */
    private static final int WORK_SLOTS = FREE_SLOTS * 5;
    static long allocCount, scanCount, workHits, appendCount, workLength;

    /**
     * Zero fill for createBlock, grown when a longer block is needed.
     */
    static byte[] zeroBuffer = new byte[10100];

    // These are persistent:
    GeneralizedRandomAccessFile file; // Contains this allocator and Cells
    long endOffset; // Of occupied space
    long freeListHead; // On-disk list of free blocks

    // These are ephemeral:
    ByteBuffer headerBuffer; // Work area
    /**
     * Newest block of the protected chain written by flushProtected. Each new block points to the
     * previous one.
     */
    long lastFreeListHead; // A recently freed list

    /**
     * Oldest block of that chain. flushFreeLists patches its next pointer.
     */
    long protectedFirst; // A block made of committed protectedList blocks
    int protectedCount;
    long[] protectedOffsets;
    int[] protectedSizes;

    /**
     * Same pair for the work chain: workHead is the newest block and workFirst the oldest.
     */
    long workHead; // On-disk list of work blocks
    long workFirst;
    int workCount;
    long[] workOffsets;
    int[] workSizes;

    ByteBuffer dataBuffer; // Work area
    volatile int lastBlockLength;

    /**
     * Create a new BlockAllocator
     *
     * @param fileIn
     *            the file to contain the free list
     * @param freeListHeadIn
     *            position in the file of the previous freeListHead
     * @param endOffsetIn
     *            position in the file of the previous endOffset
     * @throws IOException
     */
    BlockAllocator(GeneralizedRandomAccessFile fileIn, long freeListHeadIn,
            long endOffsetIn) throws IOException {
        file = fileIn;
        freeListHead = freeListHeadIn;
        endOffset = endOffsetIn;
        protectedOffsets = new long[FREE_SLOTS];
        protectedSizes = new int[FREE_SLOTS];
        workOffsets = new long[WORK_SLOTS];
        workSizes = new int[WORK_SLOTS];
        dataBuffer = ByteBuffer.allocate(CellStore.bufferSize);
        headerBuffer = ByteBuffer.allocate(4 + CellStore.bufferSize + 4);
    }

    /*
     * Writes protected entries into a free list block.
     */
    private boolean flushProtected() throws IOException {
        if (protectedCount == 0)
            return false;

        // Use a big enough work block if there is one, else append a new one
        int slot = findWorkSlot(13
                + protectedCount * (8 + 4), 133);
        BlockPointer blk;
        blk = (slot == -1) ? createBlock(2000)
                : takeWork(slot);
        long off = blk.getFileOffset();
        if (protectedFirst == 0)
            protectedFirst = off;

        // A 2100-byte block holds (2100 − 13) / 12 = 173 entries.
        int loadCount = Math.min(protectedCount,
                (blk.getLength() - 13)
                        / (8 + 4));
        synchronized (file) {
            dataBuffer.position(0);
            dataBuffer.limit(CellStore.bufferSize);
            dataBuffer.put((byte) 2);
            dataBuffer.putLong(lastFreeListHead);
            dataBuffer.putInt(loadCount);
            for (int i = 0; i < loadCount; i++) {
                dataBuffer.putLong(protectedOffsets[--protectedCount]);
                dataBuffer.putInt(protectedSizes[protectedCount]);
            }
            dataBuffer.flip();
            CellStore.writeFullyAt(file.getChannel(), dataBuffer, off);
            lastFreeListHead = off;
        }
        return true;
    }

    /*
     * Choose a work slot for the given length; returns -1 if the chosen slot
     * is smaller than usualFreeBlockMaxLength.
     */
    private int findWorkSlot(int length, int usualFreeBlockMaxLength) {
        if (workCount == 0)
            return -1;
        int slot = 0;
        int slotLength = workSizes[0];
        for (int i = 1; i < workCount; i++) {
            int len = workSizes[i];
            if (len > length) { // Choose smallest of the big enough ones
                if (slotLength < length || len < slotLength) {
                    slotLength = len;
                    slot = i;
                }
            } else if (len > slotLength) { // Otherwise choose the biggest
                slotLength = len;
                slot = i;
            }
        }
        if (slotLength < usualFreeBlockMaxLength)
            return -1;
        return slot;
    }

    /**
     * Same as flushProtected for the work pool, chained on workHead. Taking the list block's own
     * slot lowers workCount first.
     */
    private boolean flushWork() throws IOException {
        if (workCount == 0)
            return false;
        int slot = findWorkSlot(13
                + workCount * (8 + 4), 133);
        BlockPointer blk;
        blk = (slot == -1) ? createBlock(2000)
                : takeWork(slot);
        long off = blk.getFileOffset();
        if (workFirst == 0)
            workFirst = off;

        int loadCount = Math.min(workCount,
                (blk.getLength() - 13)
                        / (8 + 4));
        synchronized (file) {
            dataBuffer.position(0);
            dataBuffer.limit(CellStore.bufferSize);
            dataBuffer.put((byte) 2);
            dataBuffer.putLong(workHead);
            dataBuffer.putInt(loadCount);
            for (int i = 0; i < loadCount; i++) {
                dataBuffer.putLong(workOffsets[--workCount]);
                dataBuffer.putInt(workSizes[workCount]);
            }
            dataBuffer.flip();
            CellStore.writeFullyAt(file.getChannel(), dataBuffer, off);
            workHead = off;
        }
        return true;
    }

    /**
     * Moves one committed free list block's entries into the work pool. The emptied list block is
     * released as protected, so it is not handed out before the next flushFreeLists. Returns false
     * at the end of the chain or when the pool is too full.
     */
    private boolean loadFreeProtected() throws IOException {
        if (freeListHead == 0)
            return false;
        long nextFreeListHead = readFreeListBlock(freeListHead);
        if (nextFreeListHead == -1)
            return false;
        releaseBlock(freeListHead, lastBlockLength, true);
        freeListHead = nextFreeListHead;
        return true;
    }

    /**
     * The emptied work list block goes back to the work pool and can be reused at once. An empty
     * chain also clears workFirst.
     */
    private boolean loadFreeWork() throws IOException {
        if (workHead == 0)
            return false;
        long nextWorkHead = readFreeListBlock(workHead);
        if (nextWorkHead == -1)
            return false;
        releaseBlock(workHead, lastBlockLength, false);
        if ((workHead = nextWorkHead) == 0)
            workFirst = 0;
        return true;
    }

    /**
     * off points just past the leading length word. The layout is type byte 2, long next, int
     * count, then count entries, with the length repeated after the body. Returns -1 without
     * loading when the pool lacks room for all entries plus one.
     */
    private long readFreeListBlock(long off) throws IOException {
        synchronized (file) {
            file.seek(off - 4);
            lastBlockLength = file.readInt(); // Block length at beginning
            if (file.readByte() != 2)
                fail("Not a free list block", off);
            long nextFreeListHead = file.readLong();
            int readCount = file.readInt();
            if (13 + readCount * (8 + 4) > lastBlockLength)
                fail("readLength>readBlockLength", off);
            if (workCount + readCount + 1 > WORK_SLOTS) {
                // +1 in case we need a block to dump the work list; don't refill
                // the work pool just yet
                return -1;
            }
            for (int i = 0; i < readCount; i++) {
                workOffsets[workCount] = file.readLong();
                workSizes[workCount++] = file.readInt();
            }
            file.seek(off + lastBlockLength);
            if (lastBlockLength != file.readInt())
                fail("different readBlockLengths at begin and end", off);
            return nextFreeListHead;
        }
    }

    /**
     * Logs, dumps the pools and the block at offset, then throws.
     */
    private void fail(String m, long offset) {
        m = m + " v6.0.0 2021.04.06_11:11 Trial version Expiration:2021-08-01";
        log(m);
        dumpState();
        dumpBlock(offset);
        throw new RuntimeException(m);
    }

    static int dumpCount = 0;

    /**
     * Find a block big enough to hold length, after loading the on-disk free
     * lists into memory.
     * <p>
     * A block in use has a four byte length at both ends.
     */
    synchronized BlockPointer allocate(int length) throws IOException {
        while (loadFreeProtected())
            ;
        while (loadFreeWork())
            ;

        BlockPointer block = chooseBlock(length);
        return block;
    }

    /**
     * Choose method of allocating a block
     *
     * @param slack
     *            desired block length
     */
    private BlockPointer chooseBlock(int slack) throws IOException {
        allocCount++;
        workLength += workCount;
        int workOffset = -1;
        int workSize = Integer.MAX_VALUE;
        for (int i = workCount - 1; i >= 0; i--) {
            scanCount++;
            int freeSize = workSizes[i];
            if (freeSize < slack) {
                /* too small */
            } else if (freeSize < workSize) {
                workOffset = i;
                workSize = freeSize;
            }
        }
        if (workOffset == -1
                || (workCount <= 300 && workSize - slack >= 300))
            return appendBlock(slack);

        workHits++;
        return takeWork(workOffset);
    }

    /*
     * Append enough to the file to create a right-sized block.
     */
    private BlockPointer appendBlock(int length) throws IOException {
        appendCount++;
        long fileOffset = endOffset + 4;
        synchronized (file) {
            file.seek(endOffset);
            // Need room for at least a few allocations before another append
            length += 100;
            int blockLength;
            if (length < 10)
                blockLength = 10;
            else if (length > CellStore.bufferSize)
                blockLength = CellStore.bufferSize;
            else
                blockLength = length;

            // Grows to twice the larger of the current capacity and blockLength, plus 8.
            if (headerBuffer.capacity() < (4 + blockLength + 4)) {
                headerBuffer = ByteBuffer
                        .allocate(4
                                + (headerBuffer.capacity() > blockLength ? headerBuffer
                                        .capacity() : blockLength) * 2 + 4);
            }
            headerBuffer.clear();
            headerBuffer.putInt(blockLength);
            headerBuffer.put((byte) 0); // block type: deleted, empty
            for (int i = 1; i < blockLength; i++) {
                headerBuffer.put((byte) 0);
            }
            headerBuffer.putInt(blockLength);
            headerBuffer.flip();
            CellStore.writeFully(file.getChannel(), headerBuffer);
            endOffset += 4 + blockLength + 4;
            return new BlockPointer(fileOffset, blockLength);
        }
    }

    /*
     * Append enough to the file to create a right-sized block.
     */
    private BlockPointer createBlock(int length) throws IOException {
        appendCount++;
        long fileOffset = endOffset + 4;
        synchronized (file) {
            file.seek(endOffset);
            // Need room for at least a few allocations before another append
            length += 100;
            if (length < 10)
                length = 10;
            file.writeInt(length);
            file.writeByte(0); // block type: free
            if (zeroBuffer.length < length)
                zeroBuffer = new byte[length];
            file.write(zeroBuffer, 0, length - 1);
            file.writeInt(length);
            endOffset += 4 + length + 4;
            return new BlockPointer(fileOffset, length);
        }
    }

    /*
     * Prepare to use a workList block -remove it from list.
     */
    private BlockPointer takeWork(int offset) {
        long fileOffset = workOffsets[offset];
        int length = workSizes[offset];
        // Consume workOffsets[offset];
        System.arraycopy(workOffsets, offset + 1, workOffsets, offset,
                workCount - offset - 1);
        System.arraycopy(workSizes, offset + 1, workSizes, offset, workCount
                - offset - 1);
        workCount--;
        return new BlockPointer(fileOffset, length);
    }

    /**
     * A negative length is read from the word before fileOffset. isLatest entries go to the
     * protected list and are not allocatable until flushed and reloaded. Others go to the work
     * pool. A full list is written to disk first to make room.
     */
    synchronized void releaseBlock(long fileOffset, int length,
            boolean isLatest) throws IOException {
        if (fileOffset <= 0 || fileOffset > endOffset)
            fail("bad fileOff to free", fileOffset);
        if (length < 0) {
            synchronized (file) {
                if (CellStore.traceWaterfall)
                    System.out.println("seek_for_size");
                if (fileOffset - 4 < 0) {
                    int ignored = 0;
                }
                file.seek(fileOffset - 4);
                length = file.readInt();
            }
        }
        checkNotAllocated(fileOffset);

        if (isLatest) {
            if (protectedCount >= protectedOffsets.length)
                flushProtected();
            protectedOffsets[protectedCount] = fileOffset;
            protectedSizes[protectedCount++] = length;
        } else {
            if (workCount == WORK_SLOTS)
                flushWork();
            workOffsets[workCount] = fileOffset;
            workSizes[workCount++] = length;
        }
    }

    private void checkNotAllocated(long fileOffset) throws IOException {
        for (int i = 0; i < workCount; i++) {
            if (workOffsets[i] == fileOffset)
                fail("already allocated in work", fileOffset);
        }
        for (int i = 0; i < protectedCount; i++) {
            if (protectedOffsets[i] == fileOffset)
                fail("already allocated in protected", fileOffset);
        }
    }

    // Writes out the protected and work lists and chains them to the
    // committed free list; returns the new free list head
    synchronized long flushFreeLists() throws IOException {
        synchronized (file) {
            while (flushProtected())
                ;
            while (flushWork())
                ;

            long nextChain = freeListHead; // Pointer to previous free list to be
                                           // joined
            if (workFirst == 0 && workHead != 0)
                throw new RuntimeException("bad work list pointers " + workHead);

            if (workFirst != 0) {
                // Chain the work list blocks to the previous committed blocks
                file.seek(workFirst + 1);
                file.writeLong(nextChain); // In the data as the next pointer
                workFirst = 0;
                nextChain = workHead;
            }
            if (protectedFirst != 0) {
                // Chain the protected list blocks in front of the rest
                file.seek(protectedFirst + 1);
                file.writeLong(nextChain);
                protectedFirst = 0;
                nextChain = lastFreeListHead;
            }
            freeListHead = nextChain;
            lastFreeListHead = 0;
            workHead = 0;

            return freeListHead;
        }

    }

    /**
     * Reads the length word stored just before offset.
     */
    static synchronized int readLengthAt(
            GeneralizedRandomAccessFile file, long offset) throws IOException {
        synchronized (file) {
            file.seek(offset - 4);
            return file.readInt();
        }
    }

    /*
     * The position of the endOffset pointer, that is the end of the used space
     * of the file
     */
    long getEndOffset() {
        return endOffset;
    }

    private void dumpState() {
        log("----BlockAllocator dump----");
        DBValidityTest.Histogram workHist = new DBValidityTest.Histogram(
                "work");
        DBValidityTest.Histogram pendingHist = new DBValidityTest.Histogram(
                "protected");
        for (int i = 0; i < workCount; i++) {
            log("work[" + i + "]=" + workOffsets[i] + "," + workSizes[i]);
            workHist.record(workSizes[i]);
        }
        for (int i = 0; i < protectedCount; i++) {
            log("protected[" + i + "]=" + protectedOffsets[i] + ","
                    + protectedSizes[i]);
            pendingHist.record(protectedSizes[i]);
        }
        workHist.print();
        pendingHist.print();
        log("----BlockAllocator dump----");
    }

    private void dumpBlock(long fileOff) {
        try {
            synchronized (file) {
                file.seek(fileOff - 4);
                int length = file.readInt();
                System.out.println("blockDump fileOff=" + fileOff + " length="
                        + length);
                for (int i = 0; i < length; i++) {
                    if ((i + 1) % 25 == 0)
                        log("");
                    System.out.print(" "
                            + Integer.toHexString(file.readByte() & 0xff));
                }
                log("");
                System.out.print("blockDump length at end=" + file.readInt());
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    private static void log(Object o) {
        System.out.println(o);
    }
}
