package com.dorsavo;

import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A sink for insert, delete, deleteSubspace and update operations on Items.
 */
public abstract class ItemOutput {
    /**
     * This is used in compareAndSet to serialize the operations it performs.
     */
    ReentrantLock lock = new ReentrantLock();
    
    Condition condition = lock.newCondition();
    
    /**
     * Low-level api to insert an Item.
     */
    public abstract void insert(Cu cu) throws IOException;

    /**
     * Convenience method that inserts an Item composed of the given object. A
     * Cu is inserted directly; any other object is appended to a temporary Cu.
     * 
     * @param pth A Cu or other path Object
     * @throws IOException 
     */
    public void insert(Object pth) throws IOException {
        // The instanceof test is needed because overloads are picked by static type. An argument
        // typed Object that holds a Cu still goes straight to insert(Cu).
        if (pth instanceof Cu) {
            insert((Cu) pth);
        } else {
            // The temporary Cu is closed when insert returns, so insert(Cu) may use it only for
            // the duration of the call.
            try (Cu cu = Cu.alloc().append(pth)) {
                insert(cu);
            }
        }
    }

    /**
     * Convenience method that inserts an Item composed of the variable
     * arguments.
     * 
     * @param varg the components of the Item
     * @throws IOException 
     */
    public void insert(Object... varg) throws IOException {
        // The cast selects insert(Object) rather than this varargs method, so the whole array is
        // appended as one path object.
        insert((Object) varg);
    }

    /**
     * Low-level api to delete an Item.
     */
    public abstract void delete(Cu cu) throws IOException;

    /**
     * Convenience method that deletes an Item composed of the given object. A
     * Cu is deleted directly; any other object is converted to a temporary Cu.
     * 
     * @param pth A Cu or other path Object
     * @throws IOException 
     */
    public void delete(Object pth) throws IOException {
        if (pth instanceof Cu) {
            delete((Cu) pth);
        } else {
            // As in insert, the temporary Cu lives only for the duration of delete(Cu).
            try (Cu cu = Cu.alloc(pth)) {
                delete(cu);
            }
        }
    }

    /**
     * Convenience method that deletes an Item composed of the variable
     * arguments.
     * 
     * @param varg the components of the Item
     * @throws IOException 
     */
    public void delete(Object... varg) throws IOException {
        // Casting to Object avoids recursing into this method; the array becomes the single path
        // argument.
        delete((Object) varg);
    }

    /**
     * Compare-and-set operation on one or two Items. The default
     * implementation holds the lock and, if vetted is true, inserts or deletes
     * oldA according to insert, then, if newA is non-null, inserts or deletes
     * newA according to checkOld. The timeout is not used here.
     *
     * @param oldA The first Item
     * @param newA The second Item, may be null
     * @param vetted Whether to perform the operations
     * @param insert Whether oldA is inserted (true) or deleted (false)
     * @param checkOld Whether newA is inserted (true) or deleted (false)
     * @param timeoutForAtomicity A timeout for subclasses
     * @return vetted
     * @throws java.io.IOException pass-ons
     * @throws java.lang.InterruptedException If the call was interrupted
     */
    public boolean compareAndSet(Cu oldA,
            Cu newA,
            boolean vetted,
            boolean insert,
            boolean checkOld,
            long timeoutForAtomicity)
            throws IOException, InterruptedException {
        /*
            Use a stock ReentrantLock. ReentrantLock uses AbstractQueuedSynchronizer.
         */
        lock.lock();

        // The finally block releases the lock even when insert or delete throws. The lock only
        // orders compareAndSet calls on this instance; direct insert and delete calls do not take
        // it.
        try {
            // When not vetted, neither Item is touched and false is returned.
            if (!vetted) {
                return false;
            }

            // oldA is handled first; if that throws, newA is not attempted.
            if (insert) {
                insert(oldA);
            } else {
                delete(oldA);
            }

            if (newA != null) {
                if (checkOld) {
                    insert(newA);
                } else {
                    delete(newA);
                }
            }

            return true;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * The base class has no atomicity timeout: both bounds report 0 and the setters below ignore
     * their argument.
     */
    public long getCompareAndSetMinimumNanoSecondTimeOut() throws IOException {
        return 0;
    }
    
    public long getCompareAndSetMaximumNanoSecondTimeOut() throws IOException {
        return 0;
    }
    
    public void setCompareAndSetMinimumTimeOut(long millis)  {
    }
    
    public void setCompareAndSetMaximumTimeOut(long millis)  {
    }

    /**
     * Compare-and-set operation on one or two Items. See the main
     * compareAndSet method. This deletes oldA and, if non-null, inserts newA.
     *
     * @param oldA The Item to delete
     * @param newA The Item to insert, may be null
     * @return Whether the operation succeeded
     * @throws java.io.IOException underlying IO errors
     * @throws java.lang.InterruptedException if interrupted while waiting
     */
    public boolean compareAndSet(Cu oldA, Cu newA) throws InterruptedException, IOException {
        // vetted=true, insert=false, checkOld=true means delete oldA, then insert newA. Returns
        // true unless an exception is thrown.
        return compareAndSet(oldA, newA, true, false, true, 0);
    }

    /**
     * Ensure that buffered data is delivered. Does nothing by default.
     */
    public void flush() throws IOException {

    }

    /**
     * Commit the work done so far. Does nothing by default.
     *
     * @throws java.io.IOException
     */
    public void commit() throws IOException {

    }

    /**
     * Undo the work done since the previous commit. Not supported by default.
     */
    public void rollback() throws IOException {
        // Outputs without transactions throw here rather than returning as if the work had been
        // undone.
        throw new IOException("Rollback not supported");
    }

    /**
     * Release resources. Does nothing by default.
     */
    public void close() throws IOException {

    }

    public boolean isClosed() {
        return false;
    }

    /**
     * @return How many bytes used, if known
     */
    public long getMemoryUsageBytes() {
        return 32;
    }

    /**
     * Apply the operations in a buffer of ItemPackets.
     *
     * @param buf A byte buffer containing ItemPackets; can't be null
     * @param off The offset of the first ItemPacket in the buffer
     * @param len The length of the ItemPackets in the buffer
     * @throws java.io.IOException on IO trouble, an unhandled opcode or an
     * incomplete ItemPacket at the end
     */
    public void writeItems(byte[] buf, int off, int len) throws IOException {
        try (Cu cu = Cu.alloc()) {
            int l = len, o = off;
            while (l > 0) {
                // getOpcode throws a RuntimeException for codes outside 100..1000 and for a
                // remaining fragment shorter than the 10-byte header. This happens before the
                // end-of-buffer check below.
                int op = ItemPacket.getOpcode(buf, o, l);
                // The Cu is decoded for every packet, metas included, before dispatch. The same Cu
                // is reused on every iteration.
                ItemPacket.getCu(buf, o, l, cu);
                // metas ignored for now
                if (op != ItemPacket.META_OPCODE) {
                    switch (op & 0xff) {
                        case ItemPacket.INSERT_OPCODE:
                            insert(cu);
                            break;
                        case ItemPacket.DELETE_OPCODE:
                            delete(cu);
                            break;
                        case ItemPacket.DELETE_SUBSPACE_OPCODE:
                            boolean isDeletingPrefix = ItemPacket.getIsDeletingPrefix(buf, o, l);
                            deleteSubspace(cu, isDeletingPrefix);
                            break;
                        case ItemPacket.UPDATE_OPCODE:
                            isDeletingPrefix = ItemPacket.getIsDeletingPrefix(buf, o, l);
                            int prefixLength = ItemPacket.getPrefixLength(buf, o, l);
                            update(cu, prefixLength, isDeletingPrefix);
                            break;
                        default:
                            throw new IOException("writeItems: opcode not handled: " + op);
                    }
                }
                // skipItem verifies the header checksum and gives the packet length. A result of
                // -1 means the last packet's content runs past the remaining len.
                int i = ItemPacket.skipItem(buf, o, l);
                if (i != -1) {
                    l -= i;
                    o += i;
                } else {
                    break;
                }
            }
            // An empty buffer ends with l == 0 and is accepted; leftover bytes mean a truncated
            // final packet.
            if (l != 0) {
                throw new IOException("incomplete Item at end of buff: offset=" + o + " len=" + l);
            }
        }
    }

    /**
     * Convert an object to a Cu if needed, then delete the subspace below it.
     *
     * @param pth A Cu or other path Object
     * @param isDeletingPrefix Whether to also delete the prefix itself
     * @return This ItemOutput
     * @throws IOException IO layer thrown
     */
    public ItemOutput deleteSubspace(Object pth, boolean isDeletingPrefix) throws IOException {
        // Same dispatch as insert(Object): a Cu is used as is, and anything else is wrapped in a
        // temporary Cu that is closed after the call.
        if (pth instanceof Cu) {
            deleteSubspace((Cu) pth, isDeletingPrefix);
        } else {
            try (Cu cu = Cu.alloc(pth)) {
                deleteSubspace(cu, isDeletingPrefix);
            }
        }
        return this;
    }

    /**
     * Pass-over, also deleting the prefix.
     *
     * @param pth A Cu or other path Object
     * @return This ItemOutput
     * @throws IOException pass-on
     */
    public ItemOutput deleteSubspace(Object pth) throws IOException {
        return deleteSubspace(pth, true);
    }

    /**
     * Pass-over, also deleting the prefix.
     *
     * @param varg An arguments array
     * @return This
     * @throws IOException pass-on
     */
    public ItemOutput deleteSubspace(Object... varg) throws IOException {
        // varg is an Object[], so this resolves to deleteSubspace(Object, boolean). The array is
        // treated as one path, and the prefix is deleted too.
        return deleteSubspace(varg, true);
    }

    /**
     * Delete the data below the path specified.
     *
     * @param cu The path to delete below
     * @param isDeletingPrefix Whether to also delete the path itself
     * @throws IOException on failure of the storage system (disk full etc)
     */
    public abstract void deleteSubspace(Cu cu, boolean isDeletingPrefix) throws IOException;

    /**
     * Perform an update on the prefix of the given Cu.
     *
     * @param cu The Item carrying the prefix and the new value
     * @param prefixLength the length of the prefix. Must be ≤ the Cu length.
     * @param isDeletingPrefix Whether to delete the prefix
     *
     * @throws IOException on failure of the storage system (disk full etc)
     */
    public abstract void update(Cu cu, int prefixLength, boolean isDeletingPrefix) throws IOException;

    /**
     * Update without deleting the prefix.
     *
     * @param cu The Item carrying the prefix and the new value
     * @param prefixLength the length of the prefix. Must be ≤ the Cu length.
     * @throws IOException on failure of the storage system (disk full etc)
     */
    public void update(Cu cu, int prefixLength) throws IOException {
        update(cu, prefixLength, false);
    }

    /**
     * Delete everything in the store.
     *
     * @return The ItemOutput
     * @throws IOException
     */
    public ItemOutput clear() throws IOException {
        // An empty prefix covers every Item. withPrefixAtom is false because the empty path has no
        // prefix atom of its own.
        try (Cu cu = Cu.alloc()) {
            deleteSubspace(cu, false);
            return this;
        }
    }
}
