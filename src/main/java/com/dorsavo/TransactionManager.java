/*
 * Declares transaction control: begin, commit, rollback, suspend and resume, along with status and
 * timeout access.
 */
package com.dorsavo;

public interface TransactionManager {
	public void commit();

	public void commit(boolean commitAfterCurrentDataFlush);

	public void begin();

	public Status getStatus();

	public Transaction getTransaction();

	public void rollback();

	public void setRollbackOnly() throws IllegalStateException;

	public void setTransactionTimeout(int seconds);

	public Transaction suspend();

	public void resume(Transaction tx);

}
