/*
 * Gives TransactionManager a base for DorsaVo item spaces. Subclasses supply the transactional
 * ItemSpace instances and the isolation level. The inherited transaction-control methods are fixed
 * here.
 */
package com.dorsavo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Adapts DorsaVo to the TransactionManager interface. Operations that don't apply here throw an
 * unchecked RuntimeException rather than the exceptions the interface declares.
 */
public abstract class ItemSpaceTransactionManager implements TransactionManager {
	
	/**
	 * Subclasses decide how the two ItemSpace getters differ; neither is given a body here.
	 */
	public abstract ItemSpace getTransactionalItemSpace() throws IOException;
	public abstract ItemSpace getNewTransactionalItemSpace() throws IOException;
	public abstract void setTransactionIsolationLevel(final TransactionIsolationLevel isolationLevel);
	public abstract TransactionIsolationLevel getTransactionIsolationLevel();
	
  /**
   * Of the interface methods given bodies here, this is the only one that returns rather than
   * throws. It always reports that no transaction is active.
   */
  @Override public Status getStatus() {return Status.NO_TRANSACTION;}
  
  @Override public Transaction getTransaction() {
    throw new RuntimeException("DorsaVo does not support getTransaction()");
  }
  @Override public void setRollbackOnly() throws IllegalStateException {
    throw new RuntimeException("DorsaVo does not provide a rollback-only transaction state");
  }
  @Override public void setTransactionTimeout(int seconds) {
    throw new RuntimeException("transaction timeouts not applicable to DorsaVo");
  }
  @Override public Transaction suspend() {
    throw new RuntimeException("Transaction suspend not applicable to DorsaVo");
  }
  @Override public void resume(Transaction t) {
    throw new RuntimeException("Transaction resume not applicable to DorsaVo");
  }
  /**
   * These diagnostics print nothing unless a subclass overrides them.
   */
  public void dumpDelta(PrintStream out) {}
  public void dumpLocks(PrintStream out) {}
  public void checkConsistency(PrintStream out) {}
}
