/*
 * Exposes begin, commit, rollback and isolation-level calls for one TransactionalItemSpace by
 * forwarding them to that space, while lock dumps and consistency checks go to the database-wide
 * transactionManager. Every call that needs the space throws a RuntimeException while none is
 * associated; getStatus instead reports NO_TRANSACTION. getNewTransactionalItemSpace swaps in a
 * fresh space, and every later call acts on whichever space is current at that moment.
 */
package com.dorsavo;

import java.io.IOException;
import java.io.PrintStream;

class SubspaceTransactionManager extends ItemSpaceTransactionManager {

    /**
     * Replaced by getNewTransactionalItemSpace; the forwarding methods read it at call time.
     */
    TransactionalItemSpace space;
    DorsaVo db;

    /**
     * A transaction manager for a TransactionalItemSpace
     *
     * @param db
     *            the database
     * @param space
     *            the TransactionalItemSpace to manage
     */
    SubspaceTransactionManager(DorsaVo db, TransactionalItemSpace space) {
        this.db = db;
        this.space = space;
    }

    public TransactionalItemSpace getSpace() {
        return space;
    }

    /*
     * Creates a new TransactionalItemSpace and associates it with this manager
     */
    @Override
    public ItemSpace getNewTransactionalItemSpace() throws IOException {
        // Asks the database-wide manager for a new space and makes it current here, dropping this
        // manager's reference to the previous one.
        return space = db.transactionManager.beginTransaction();
    }

    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#begin()
     */
    @Override
    public void begin() {
        if (space == null)
            throw new RuntimeException("No transactional ItemSpace is associated with this ItemSpaceManager yet");
        space.begin();
    }

    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#commit()
     */
    @Override
    public void commit() {
        if (space == null)
            throw new RuntimeException("No transactional ItemSpace is associated with this ItemSpaceManager yet");
        // Forwards to TransactionalItemSpace.commit, which passes keepLocks as true.
        space.commit();
    }
    
    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#commit(boolean)
     */
    @Override
    public void commit(boolean keepLocks) {
        if (space == null)
            throw new RuntimeException("No transactional ItemSpace is associated with this ItemSpaceManager yet");
        // Lets the caller choose keepLocks, unlike commit().
        space.commitWithFlag(keepLocks);
    }

    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#rollback()
     */
    @Override
    public void rollback() {
        if (space == null)
            throw new RuntimeException("No transactional ItemSpace is associated with this ItemSpaceManager yet");
        space.rollback();
    }

    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#setTransactionIsolationLevel(com.dorsavo.TransactionIsolationLevel)
     */
    @Override
    public void setTransactionIsolationLevel(TransactionIsolationLevel level) {
        if (space == null)
            throw new RuntimeException("No transactional ItemSpace is associated with this ItemSpaceManager yet");
        // Changing the level on the space also discards its buffered changes and held locks.
        space.setIsolationLevel(level);
    }

    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#getTransactionIsolationLevel()
     */
    @Override
    public TransactionIsolationLevel getTransactionIsolationLevel() {
        if (space == null)
            throw new RuntimeException("No transactional ItemSpace is associated with this ItemSpaceManager yet");
        return space.getIsolationLevel();
    }

    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#getStatus()
     */
    @Override
    public Status getStatus() {
        if (space == null)
            return Status.NO_TRANSACTION;
        // active is set by begin and cleared by discardChanges, that is by rollback or an
        // isolation change; a space never begun reports NO_TRANSACTION.
        return space.active ? Status.ACTIVE : Status.NO_TRANSACTION;
    }

    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#dumpLocks(java.io.PrintStream)
     */
    @Override
    public void dumpLocks(PrintStream out) {
        // Dumps the global lock state of the database, not only this space's pending set.
        db.transactionManager.dumpLocks(out);
    }
    
    /* (non-Javadoc)
     * @see com.dorsavo.ItemSpaceTransactionManager#checkConsistency(java.io.PrintStream)
     */
    @Override
    public void checkConsistency(PrintStream ps) {
        db.transactionManager.checkConsistency(ps);
    }

    /**
     * @return the current TransactionalItemSpace
     */
    @Override
    public ItemSpace getTransactionalItemSpace() throws IOException {
        // Returns the current space without creating one, so it can be null if none was ever
        // associated.
        return getSpace();
    }
}
