/*
 * Gives one connection a transactional view of the database: each write first takes a lock through
 * db.transactionManager.lockItem and then goes into the DeltaItemSpace, and cursor reads are
 * answered from that delta. Under SERIALIZABLE, reads and moves take the same kind of lock first;
 * other levels read without locking. begin only marks the space active; commit passes the space to
 * the transaction manager, while rollback or an isolation change drops the held locks from the
 * global set and resets the delta. The paired SubspaceTransactionManager is created with the space
 * and forwards its calls back here.
 */
package com.dorsavo;

import java.io.IOException;
import java.io.PrintStream;

class TransactionalItemSpace extends ItemSpace {

    DorsaVo db;
    volatile SubspaceTransactionManager manager;
    volatile DeltaItemSpace delta; // For lookup after updating
    volatile boolean active; // between begin and either commit or rollback
    /**
     * Default level, so reads and moves lock until setIsolationLevel changes it.
     */
    volatile TransactionIsolationLevel isolationLevel = TransactionIsolationLevel.SERIALIZABLE;
    VolatileItemSpace pending = new VolatileItemSpace(); // Locks held by this connection

    TransactionalItemSpace(DorsaVo db) throws IOException {
        this.db = db;
        manager = new SubspaceTransactionManager(db, this);
        delta = new DeltaItemSpace(db);
    }

    void setIsolationLevel(TransactionIsolationLevel isolationLevel) {
        // The transaction manager's lock is held across both steps; switching level in
        // mid-transaction throws away its buffered changes and locks.
        synchronized (db.transactionManager.lock) {
            this.isolationLevel = isolationLevel;
            discardChanges();
        }
    }

    public TransactionIsolationLevel getIsolationLevel() {
        return isolationLevel;
    }

    @Override
    public ItemSpaceTransactionManager getTransactionManager() {
        return manager;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void insert(Cu cl) throws IOException {
        // The lock covers the item's full length, and the change is buffered in delta rather than
        // applied to db.
        db.transactionManager.lockItem(cl, cl.length(), this);
        delta.insert(cl);
    }

    @Override
    public void delete(Cu cl) throws IOException {
        db.transactionManager.lockItem(cl, cl.length(), this);
        delta.delete(cl);
    }

    @Override
    public void deleteSubspace(Cu cu, boolean isDeletingPrefix) throws IOException {
        db.transactionManager.lockItem(cu, cu.length(), this);
        delta.deleteSubspace(cu, isDeletingPrefix);
    }

    @Override
    public void update(Cu cu, int prefixLength, boolean isDeletingPrefix)
        throws IOException {
        // Locks on prefixLength rather than the item's full length, the same length passed to the
        // update.
        db.transactionManager.lockItem(cu, prefixLength, this);
        delta.update(cu, prefixLength, isDeletingPrefix);
    }

    @Override
    public boolean compareAndSet(Cu expectedValue, Cu newValue,
                                 boolean abortIfNotFound,
                                 boolean ignoreOtherLocks, boolean holdLock,
                                 long timeoutMillis)
        throws IOException, InterruptedException {
        // Refused inside a transaction; outside one it goes straight to the database, bypassing
        // delta and the pending locks.
        if (active)
            throw new IOException(
                    "CompareAndSet is incompatible with transactions");
        else
            return db.compareAndSet(expectedValue, newValue, abortIfNotFound,
                                    ignoreOtherLocks, holdLock, timeoutMillis);
    }

    @Override
    public int move(Cu cu, int prefixLength, boolean inclusive,
                    boolean forward, boolean locate)
        throws IOException {
        // Only SERIALIZABLE locks before moving; other levels read the delta without taking a
        // lock.
        if (isolationLevel == TransactionIsolationLevel.SERIALIZABLE)
            db.transactionManager
                    .lockItem(cu, prefixLength, this);
        return delta.move(cu, prefixLength, inclusive, forward, locate);
    }

    @Override
    public boolean next(Cu cl, int length) throws IOException {
        if (isolationLevel == TransactionIsolationLevel.SERIALIZABLE)
            db.transactionManager
                    .lockItem(cl, length, this);
        return delta.next(cl, length);
    }

    @Override
    public boolean first(Cu cl, int length) throws IOException {
        if (isolationLevel == TransactionIsolationLevel.SERIALIZABLE)
            db.transactionManager
                    .lockItem(cl, length, this);
        return delta.first(cl, length);
    }

    @Override
    public boolean previous(Cu cl, int length) throws IOException {
        if (isolationLevel == TransactionIsolationLevel.SERIALIZABLE)
            db.transactionManager
                    .lockItem(cl, length, this);
        return delta.previous(cl, length);
    }

    @Override
    public boolean last(Cu cl, int length) throws IOException {
        if (isolationLevel == TransactionIsolationLevel.SERIALIZABLE)
            db.transactionManager
                    .lockItem(cl, length, this);
        return delta.last(cl, length);
    }

    void begin() {
        // Only marks the space active; locks and delta changes are recorded whether or not begin
        // was called.
        active = true;
    }

    void commitWithFlag(boolean keepLocks) {
        try {
            db.transactionManager.commitTransaction(keepLocks, this);
        } catch (IOException e) {
            // The IOException is rethrown unchecked carrying only its message.
            throw new RuntimeException(e.getMessage());
        }
    }
    
    @Override
    public void commit() {
        try {
            // commit always passes keepLocks as true; commitWithFlag lets the caller choose.
            db.transactionManager.commitTransaction(true, this);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void rollback() {
        discardChanges();
    }

    void discardChanges() {
        try {
            // Removes this connection's locks from the global set while pending still lists them,
            // which is why this comes before pending.clear.
            db.transactionManager.globalLocks.difference(pending);
        } catch (IOException e) {
            // A failure is only printed, so the clearing below and the reset of active still run.
            e.printStackTrace();
        }
        try {
            pending.clear();
            delta.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        active = false;
    }

    @Override
    public long getMaxDiff(Cu a, Cu b) throws IOException {
        // Goes straight to the database, so changes buffered in delta are not considered.
        return db.getMaxDiff(a, b);
    }

    @Override
    public long getMinDiff(Cu a, Cu b) throws IOException {
        return db.getMinDiff(a, b);
    }

    @Override
    public int getMaxItemLength() {
        return db.getMaxItemLength();
    }

    public void dumpLocks(PrintStream out) {
        synchronized (db.transactionManager.lock) {
            // Scratch key that pending.next fills with each held lock in turn; it is disposed even
            // when iteration fails.
            Cu x = Cu.alloc();
            try {
                out.println("connection locks:");
                while (pending.next(x)) {
                    out.println(x);
                }
                out.println();
            } catch (IOException e) {
                e.printStackTrace(out);
            } finally {
                x.dispose();
            }
        }
    }

    static int instanceCount = 0;
}
