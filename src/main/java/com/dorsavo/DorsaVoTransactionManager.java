package com.dorsavo;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class DorsaVoTransactionManager coordinates the optimistic transactions
 * of the TransactionalItemSpaces over a single DorsaVo: it keeps the
 * global prefix locks and serializes the flushing and committing of
 * their changes into the base DorsaVo.
 */
public class DorsaVoTransactionManager {

	DorsaVo database;
	/**
	 * Scratch space for checkConsistency, created on first use and reused under lock.
	 */
	VolatileItemSpace checkSpace;


	DorsaVoTransactionManager(DorsaVo database) {
		this.database = database;
	}

	/*
	 * The number of transactions currently moving their changes to the base
	 * ItemSpace.
	 */
	AtomicInteger flushingCommits = new AtomicInteger();

	/*
	 * The monitor guarding the counters and the locks.
	 */
	Object lock = new Object();


	/*
	 * pendingCommits is a count of all transactions which have
	 * moved their changes to the base ItemSpace, but have not yet
	 * seen the base DorsaVo commit complete.
	 */
	AtomicInteger pendingCommits = new AtomicInteger();


	/*
	 * This is the aggregation of all currently active locks.
	 */
	VolatileItemSpace globalLocks = new VolatileItemSpace();


	/*
	 * This is the map of all TransactionalSpaceManagers, used only for consistency
	 * checks and lock dumps when not null.
	 */
	Map<SubspaceTransactionManager, Boolean> transactionManagers = null;


	public void commit() {
		commit(true);
	}


	/**
	 * Commit the base DorsaVo. An IOException is rethrown as a RuntimeException.
	 * @param waitIfOverlapping passed on to the commit of the base DorsaVo
	 */
	public void commit(boolean waitIfOverlapping) {
		try {
			database.commit(waitIfOverlapping);
		}
		catch (IOException e) {
			throw new RuntimeException(e.getMessage());

		}
	}

	/**
	 * Move the changes of a transaction into the base DorsaVo and commit it.
	 * @param immediate if false and other transactions are still flushing their changes,
	 * return without waiting for the base commit, which is then left to those transactions.
	 * @param tms the transaction to be committed
	 * @throws IOException 
	 */
	void commitTransaction(boolean immediate, TransactionalItemSpace tms) throws IOException {
		
		synchronized (lock) {
			if (!tms.active) throw new IllegalStateException("DorsaVo Commit: no transaction is in progress.");
			
			// Both the insert and the delete spaces must be empty to skip the base commit; a
			// transaction whose changes are all deletions still gets flushed.
			VolatileItemSpace h = (VolatileItemSpace) tms.delta.getDeleteSpace();
			if ((((VolatileItemSpace) tms.delta.getInsertSpace()).isEmpty()) &&  h.isEmpty()) {
				tms.discardChanges();
				return; // same as read-only transaction: nothing pending
			}

			/*
			 * Wait until no base commit is in progress before flushing.
			 */
			while (pendingCommits.get() > 0) {
				// Interrupts are ignored and the wait resumes until the condition holds.
				try {lock.wait();} catch (InterruptedException e) {}
			}
			// Counted as flushing before the lock is released, so a committer in the second phase
			// waits until these changes are in the base.
			flushingCommits.incrementAndGet();
		}
		// Moving runs outside the lock so several transactions can flush at once. The finally
		// always lowers the count, even if the move fails, otherwise waiters would block forever.
		try {
			tms.delta.moveChangesToBaseSpace();

		}
		finally {
			synchronized (lock) {
				flushingCommits.decrementAndGet();
				lock.notifyAll();
			}
		}

		boolean firstPending;
		synchronized (lock) {
			lock.notifyAll();
			// A non-immediate commit leaves its changes for the base commit of a transaction still
			// flushing.
			if (!immediate && flushingCommits.get() > 0) {
				tms.discardChanges();
				return; // the base commit is left to the transactions still flushing
			}
			/*
			 * Wait until every flushing transaction has moved its changes.
			 */
			while (flushingCommits.get() > 0) {
				try {lock.wait();} catch (InterruptedException e) {}
			}
			// While this count is above zero, new transactions wait in the first phase before they
			// start flushing.
			firstPending = pendingCommits.incrementAndGet() == 1;
		}

		/*
		 * Only the first pending transaction commits the base DorsaVo.
		 */
		if (firstPending) {
			// Only the transaction that sees a count of one commits the base; the others rely on
			// that commit and wait for it below.
			database.setOverlappingCommits(true);
			try {
				database.commitCore(false);
			} catch (IOException e) {
				// On failure the pending count is released before rethrowing, so waiters are not
				// blocked; this path never reaches the decrement below.
				tms.discardChanges();
				synchronized (lock) {
					pendingCommits.decrementAndGet();
					lock.notifyAll();
				}
				throw e;
			}
		}
		synchronized (lock) {
			pendingCommits.decrementAndGet();
			lock.notifyAll();
			// Returning only after the count reaches zero means the base commit that covers these
			// changes has completed.
			while (pendingCommits.get() > 0) {
				try {lock.wait();} catch (InterruptedException e) {}
			}
			tms.discardChanges();
		}

	}

	/**
	 * Lock a prefix for a transaction, or roll the transaction back on a lock conflict.
	 * @param cu the Cu containing the prefix to lock
	 * @param prefixLength the length of the prefix to lock
	 * @param tms the transaction taking the lock
	 */
	void lockItem(Cu cu, int prefixLength, TransactionalItemSpace tms) throws IOException {
		// The lock is the given Cu cut to prefixLength length.
		Cu lc = Cu.alloc(cu).setLength(prefixLength);
		Cu prev = Cu.alloc(lc);

		try {
			synchronized (lock) { 
				/*
				 * Already covered by one of this transaction's own locks.
				 */
				if(!isPrefixFree(tms.pending, lc)) {
					return;
				}

				/*
				 * CHECK FOR GLOBAL LOCK CONFLICT
				 */
				if (!isPrefixFree(globalLocks, lc)) {
					// A conflict discards all of the transaction's changes before throwing;
					// rollback happens at the point of conflict.
					tms.discardChanges();
					throw new OptimisticPrefixLockedException();
				}

				/*
				 * Locks below the new one may be replaced by it only if
				 * they all belong to this transaction.
				 */
				prev.copyFrom(lc);
				// Looks for a global lock that extends lc.
				if (globalLocks.next(prev, prev.length())) {
					if (!globalLocks.equals(lc, tms.pending, lc)) {
						tms.discardChanges();
						throw new OptimisticPromotionLockConflictException();
					}
					// The finer global locks under lc are replaced by lc itself.
					globalLocks.deleteSubspace(lc, false);
				}  
				globalLocks.insert(lc);
				tms.pending.insert(lc);
			}
		}
		finally {
			// Runs on every path, including the early return and the exceptions.
			prev.dispose();
			lc.dispose();
		}
	}


	public boolean isATransactionInProgress() {
		return pendingCommits.get() > 0 || flushingCommits.get() > 0;
	}


	/**
	 * Verify that the local locks do not overlap and match the global locks exactly,
	 * dumping the locks to out on failure.
	 * @param out 
	 */
	public void checkConsistency(PrintStream out) {
		// The checks run only when the map of managers is set.
		if (transactionManagers == null) return;
		synchronized(lock) {
			if (checkSpace == null)checkSpace=new VolatileItemSpace();
			Cu cu = Cu.alloc();
			try {
				/*
				 * VERIFY THAT LOCKS ARE NON-OVERLAPPING WITHIN ANY GIVEN TRANSACTION
				 */
				checkSpace.clear();
				for (SubspaceTransactionManager tm : transactionManagers.keySet()) {
					cu.clear();
					while (tm.space.pending.next(cu)) {
						// The same lock in two transactions means they overlap.
						if (checkSpace.exists(cu)) { // already there
							dumpLocks(out);
							throw new IllegalStateException("overlapping local lock: cu=" + cu);		
						}
						checkSpace.insert(cu);
					}
				}

				/*
				 * VERIFY THAT EVERY LOCK IS IN THE GLOBAL SPACE, AND
				 * THE GLOBAL SPACE HAS NO OTHERS
				 */
				checkSpace.copyFrom(globalLocks);
				for (SubspaceTransactionManager tm : transactionManagers.keySet()) {
					cu.clear();
					while (tm.space.pending.next(cu)) {
						if (!checkSpace.exists(cu)) {
							dumpLocks(out);
							throw new IllegalStateException("dangling local lock: " + cu);		
						}
						// Removing each matched lock leaves only global locks that no transaction
						// owns.
						checkSpace.delete(cu);						
					}
				}
				if (checkSpace.next(cu.clear())) {
					dumpLocks(out);
					throw new IllegalStateException("dangling global lock: " + cu);
				}
			} catch (IOException e) {
				dumpLocks(out);
				throw new RuntimeException(e.getMessage());
			} catch (IllegalStateException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				dumpLocks(out);
				System.exit(1);
			}  finally {
				cu.dispose();
			}
		}

	}


	/**
	 * Print the global locks and the locks of each transaction.
	 * @param out 
	 */
	public void dumpLocks(PrintStream out) {
		synchronized(lock) {
			Cu cu=Cu.alloc();
			try {
				out.println("global locks:");
				while (globalLocks.next(cu)) out.println(cu);
				out.println();
				if (transactionManagers == null) {
					out.println("TransactionManagers hash not used");
				}
				else {
					out.println("tm.size()=" + transactionManagers.size());
					int i = 0;
					for (SubspaceTransactionManager tm : transactionManagers.keySet()) {
						out.print("[" + i++ + "] ");
						tm.space.dumpLocks(out);
					}
				}
			} catch (IOException e) {
				e.printStackTrace(out);
			} finally {
				cu.dispose();
			}
		}
	}


	/**
	 * Create a new transaction over the base DorsaVo.
	 * @return the new transaction
	 * @throws IOException 
	 */
	TransactionalItemSpace beginTransaction() throws IOException {
		TransactionalItemSpace tms = new TransactionalItemSpace(database);
		// Without the map, transactions are not registered.
		if (transactionManagers == null) return tms;
		synchronized(lock) {
			transactionManagers.put(tms.manager, new Boolean(false));
		}
		return tms;
	}


	/**
	 * Return true if db is empty or its last Item is not a prefix of inputCursor.
	 */
	static boolean isPrefixFree(ItemSpace db, Cu inputCursor) throws IOException {
		Cu cu = Cu.alloc(inputCursor);
		try {
			if (!db.last(cu, 0)) return true;  // database is empty
			// Only the last Item is checked. Free when the shared prefix is shorter than that
			// Item; for example, a last Item "ab" and inputCursor "abc" share 2, which equals its
			// length, so not free.
			return inputCursor.compareForPrefixLength(cu) < cu.length();
		} finally {
			cu.dispose();
		}
	}


	public Status getStatusOfTransactions() {
		return pendingCommits.get() == 0 && flushingCommits.get() == 0 ? Status.NO_TRANSACTION : Status.ACTIVE;
	}


	public Transaction getTransaction() {
		throw new UnsupportedOperationException("Get getTransaction(). not supported:  there are no transaction Objects in the Optimistic DorsaVo locking mode.");
	}


	public void resume(Transaction transaction) {
		throw new UnsupportedOperationException("Get getTransaction(). not supported:  there are no transaction Objects in the Optimistic DorsaVo locking mode.");
	}


	public void rollback() {
		// Refused while any transaction is flushing or waiting for a base commit.
		if (pendingCommits.get() > 0 || flushingCommits.get() > 0) {
			throw new RuntimeException(
					"Cannot rollback the base DorsaVo: " +
							"a transaction is in progress in one of its TransactionalItemSpaces");
		}
		try {
			database.rollback();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}


	public void setRollbackOnly() throws IllegalStateException {
		throw new UnsupportedOperationException("setRollbackOnly() is not implemented in "
				+ "DorsaVo optimistic locking mode:  rollbacks occur immediately at "
				+ "the point of lock conflict.") ;
	}


	public void setTransactionTimeout(int seconds) {
		throw new UnsupportedOperationException("setTransactionTimeout() is not implemented "
				+ "in DorsaVo optimistic locking mode");
	}


	public Transaction suspend() {
		throw new UnsupportedOperationException("suspend() is not implemented in DorsaVo optimistic locking mode. There is no Transaction class at all");
	}


}
