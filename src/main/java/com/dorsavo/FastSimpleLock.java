/*
 * Defines one small lock contract of lock, unlock, tryLock, await, signalAll and
 * isHeldExclusively, with several implementations behind an abstract class, plus wrappers and
 * timing mains. QueuedSyncLock keeps its state in an AbstractQueuedSynchronizer, SynchronizedLock
 * in fields guarded by its own monitor, SpinLock in an AtomicBoolean and FairReadWriteLock in the
 * write half of a fair ReentrantReadWriteLock. NoOpLock adds getSharedCount and getOwner, so that
 * TestableLock, which mirrors an inner lock's state, and ReentrancyChecker, which checks a
 * delegate's state around every call, can be stacked. ReentrancyChecker requires await and
 * signalAll to come from the holding thread. Each instance gets a serial number, which toString
 * prints.
 */
package com.dorsavo;

import com.dorsavo.examples.PerformanceTimer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * FastSimpleLock is a simple exclusive lock with a condition. create() returns
 * a SynchronizedLock when explicitly selected or when the JUC lock classes are
 * not available, and a QueuedSyncLock otherwise. The other implementations
 * are used for testing and benchmarking.
 */
abstract class FastSimpleLock {
	/**
	 * Evaluated once, at class initialization; create reads it instead of probing again.
	 */
	private static final boolean reentrantLockSupported = isReentrantLockAvailable();

	/**
	 * Catches Throwable rather than Exception, so an Error raised while constructing
	 * ReentrantLock, such as a linkage error, also yields false.
	 */
	static final boolean isReentrantLockAvailable() {
		try {
			new ReentrantLock();
			return true;
		} catch (Throwable x) {
			return false;
		}
	}

	static FastSimpleLock create(boolean useSynchronizedLock) {
		FastSimpleLock lock;
		if (useSynchronizedLock)
			lock = new SynchronizedLock();
		else {
			if (!reentrantLockSupported)
				lock = new SynchronizedLock();
			else
				lock = new QueuedSyncLock();
		}
		return lock;
	}

	public FastSimpleLock() {
	}

	abstract void lock();

	abstract void unlock();

	abstract boolean tryLock();

	abstract void await();

	abstract void signalAll();

	abstract boolean isHeldExclusively();

	/** Releases the hold taken for a Cell that ends its part in a chain. */
	void shutdown() {
		// Assumes the caller holds the lock; SynchronizedLock.unlock throws
		// IllegalMonitorStateException when its state is not -1.
		unlock();
	}

	public String toString() {
		// Prints the serial number, e.g. "2" for the third instance created.
		return Integer.toString(getSerialNumber());
	}

	private static int instanceCount;
	/**
	 * Numbers start at 0 and follow creation order, because the initializer runs once per
	 * constructed instance.
	 */
	int serialNumber = instanceCount++;

	int getSerialNumber() {
		return serialNumber;
	}

	/**
	 * These three counters are updated only by ReentrancyChecker: acquireCount and heldCount rise
	 * on lock, releaseCount rises and heldCount falls on unlock.
	 */
	private static volatile int acquireCount;
	private static volatile int releaseCount;
	private static volatile int heldCount;

	/**
	 * Forwards the serial number and the state queries to the delegate, so dumpState reports the
	 * wrapped lock rather than this wrapper.
	 */
	private abstract static class DelegatingLock extends NoOpLock {
		NoOpLock delegate;

		DelegatingLock(NoOpLock delegate) {
			super();
			this.delegate = delegate;
		}

		@Override
		final int getSerialNumber() {
			return delegate.getSerialNumber();
		}

		/**
		 * Produces a line such as "lock: left non-exclusive #3 excl=false shared=0 owner=null
		 * main", where the last word is the calling thread's name.
		 */
		public void dumpState(String msg) {
			String threadName = getOwner() == null ? "null"
					: getOwner().getName();
			FastSimpleLock.printLine(msg + " #" + getSerialNumber() + " excl="
					+ isHeldExclusively() + " shared=" + getSharedCount()
					+ " owner=" + threadName + " "
					+ Thread.currentThread().getName());
		}

		public boolean isHeldExclusively() {
			return delegate.isHeldExclusively();
		}

		public int getSharedCount() {
			return delegate.getSharedCount();
		}

		public Thread getOwner() {
			return delegate.getOwner();
		}
	}

	/**
	 * Checks the delegate's state before and after every operation; any broken rule prints a
	 * FAILED line and throws IllegalMonitorStateException.
	 */
	private static final class ReentrancyChecker extends DelegatingLock {
		/**
		 * Counts threads that have entered lock, whether still waiting or holding, minus those
		 * that have unlocked.
		 */
		private AtomicInteger aco = new AtomicInteger();

		ReentrancyChecker(NoOpLock delegate) {
			super(delegate);
		}

		public final void lock() {
			acquireCount++;
			heldCount++;
			// Checked before delegating, because a non-reentrant delegate would otherwise block:
			// SynchronizedLock would wait forever on its own hold.
			if (delegate.getOwner() == Thread.currentThread()) {
				reportFailure("reentrant lock #" + serialNumber);
			}
			// Incremented before delegate.lock, so threads still blocked inside the delegate are
			// counted.
			aco.incrementAndGet();
			delegate.lock();
			if (aco.get() < 0)
				reportFailure("waiters=" + aco);

			// After acquiring, the delegate must report an exclusive hold, no shared holders and
			// the current thread as owner.
			if (!delegate.isHeldExclusively())
				reportFailure("lock: left non-exclusive");
			if (delegate.getSharedCount() > 0)
				reportFailure("lock: shared depth > 0");
			if (delegate.getOwner() != Thread.currentThread()) {
				reportFailure("reentrant lock exit not current thread");
			}
		}

		public final void unlock() {
			releaseCount++;
			heldCount--;
			if (!delegate.isHeldExclusively())
				reportFailure("unlock");
			if (delegate.getSharedCount() > 0)
				reportFailure("unlock shared depth > 0");
			if (aco.get() < 1)
				reportFailure("unlock: waiters=" + aco);
			// Updated while the delegate is still held; once delegate.unlock returns, another
			// thread may acquire and touch the counter.
			aco.decrementAndGet();

			delegate.unlock();
		}

		public final void await() {
			// must hold monitor
			if (!delegate.isHeldExclusively())
				reportFailure("await");
			if (delegate.getOwner() != Thread.currentThread()) {
				reportFailure("await by non-owner thread");
			}
			// The checks after this call verify that the delegate's await returned with the hold
			// reacquired by this same thread.
			delegate.await();
			// reacquired held
			if (!delegate.isHeldExclusively())
				reportFailure("await");
			if (delegate.getOwner() != Thread.currentThread()) {
				reportFailure("await by non-owner thread");
			}
		}

		public final void signalAll() {
			// must hold monitor
			if (!delegate.isHeldExclusively())
				reportFailure("signalAll");
			if (delegate.getOwner() != Thread.currentThread()) {
				reportFailure("signalAll by non-owner thread");
			}
			delegate.signalAll();
			if (!delegate.isHeldExclusively())
				reportFailure("signalAll");
			if (delegate.getOwner() != Thread.currentThread()) {
				reportFailure("signalAll by non-owner thread");
			}
		}

		/**
		 * Prints "FAILED: " followed by the dumpState line before throwing.
		 */
		private final void reportFailure(String reason) {
			System.out.print("FAILED: ");
			dumpState(reason);
			throw new IllegalMonitorStateException();
		}

	}

	private final static void printLine(Object obj) {
		System.out.println(obj);
	}

	/**
	 * Busy-waits on an AtomicBoolean with compareAndSet; await and signalAll have empty bodies.
	 */
	static final class SpinLock extends FastSimpleLock {
		AtomicBoolean sync = new AtomicBoolean();

		public void lock() {
			// Spins without yielding or sleeping until the flag changes from false to true.
			while (!sync.compareAndSet(false, true)) {
			}
		}

		public void unlock() {
			sync.set( false );
		}

		public boolean tryLock() {
			return sync.compareAndSet(false, true);
		}

		public final void await() {
		}

		public final void signalAll() {
		}

		public boolean isHeldExclusively() {
			return sync.get();
		}
	}

	/**
	 * Queued Synchronizer-based lock
	 */
	static class QueuedSyncLock extends FastSimpleLock {
		/**
		 * State 0 means free, -1 means held exclusively, and a positive value counts shared
		 * holders.
		 */
		private static class Sync extends AbstractQueuedSynchronizer {

			// EXCLUSIVE acquire

			protected boolean tryAcquire(int acquires) {
				// The argument is ignored; the CAS fails whenever the state is not 0, whether from
				// an exclusive or a shared hold.
				return compareAndSetState(0, -1);
			}

			protected boolean tryRelease(int releases) {
				// Returning true makes AQS wake the next queued thread.
				setState(0);
				return true;
			}

			// SHARED acquire

			protected int tryAcquireShared(int acquires) {
				int v0 = getState();
				// Returns 0 on success and -1 when another thread changed the state first, e.g.
				// state 2 becomes 3 and returns 0.
				if (compareAndSetState(v0, v0 + 1)) {
					return 0;
				}
				return -1;
			}

			protected boolean tryReleaseShared(int releases) {
				int v0 = getState();
				if (v0 > 0) // prevent over decrement
					return compareAndSetState(v0, v0 - 1);
				return false;
			}

			protected boolean isHeldExclusively() {
				return getState() == -1;
			}

		}

		Sync sync = new Sync();
		/**
		 * AQS await saves getState() and reacquires through tryAcquire, which ignores the saved
		 * value; signalAll throws IllegalMonitorStateException unless isHeldExclusively is true.
		 */
		AbstractQueuedSynchronizer.ConditionObject condition = sync.new ConditionObject();

		@Override
		public void lock() {
			// Blocks in the AQS queue until tryAcquire's CAS succeeds; the 0 argument is ignored.
			sync.acquire(0);
		}

		public void unlock() {
			sync.release(0);
		}

		public boolean tryLock() {
			// Calls tryAcquire directly, so it never blocks and may succeed ahead of queued
			// threads.
			return sync.tryAcquire(0);
		}

		public void await() {
			try {
				// AQS reacquires the lock before throwing InterruptedException, so the lock is
				// held when this method returns, interrupted or not; the exception is dropped.
				condition.await();
			} catch (InterruptedException ie) {
			}
		}

		public void signalAll() {
			condition.signalAll();
		}

		public boolean isHeldExclusively() {
			return sync.isHeldExclusively();
		}
	}

	/**
	 * The state and owner fields change only inside methods synchronized on this object.
	 */
	private static class SynchronizedLock extends NoOpLock {
		SynchronizedLock() {
		}

		private volatile int state; // -1 means held exclusively, >= 0 means
									// shared
		private volatile int waiterCount;

		public final synchronized void lock() {
			// Rechecks after every wake-up, since notifyAll wakes threads that may lose the race;
			// an interrupt is ignored and waiting resumes.
			while (state != 0) {
				try {
					wait();
				}
				// no wait timeout
				catch (InterruptedException i) {
				}
			}
			state = -1;
			owner = Thread.currentThread();

		}

		public final synchronized void unlock() {
			// Throws when the lock is free, e.g. on a second unlock.
			if (state != -1)
				throw new IllegalMonitorStateException();
			state = 0;
			owner = null;
			// With waiterCount above 0 every waiter on the monitor is woken, otherwise only one.
			if (waiterCount > 0)
				notifyAll();
			else
				notify();
		}

		public final synchronized boolean tryLock() {
			if (state == 0) {
				state = -1;
				owner = Thread.currentThread();
				return true;
			}
			return false;
		}

		/**
		 * Releases the lock, waits for a signal, then waits until the lock is
		 * free and takes it again with the previous state.
		 */
		public final synchronized void await() {
			// Requires a hold; the saved state is put back once the lock is free again.
			if (state == 0)
				throw new IllegalMonitorStateException();
			int saveState = state;
			// Temporarily release the hold
			state = 0;
			// Wakes threads blocked in lock, so one of them can take the lock released on the line
			// above.
			notifyAll();
			try {
				// Ends on any notification of this monitor, including notifyAll from unlock, await
				// or signalAll, not only a signal.
				wait();
			} catch (InterruptedException ie) {
			}
			// Wait until no other thread holds the lock
			while (state != 0) {
				try {
					wait();
				} catch (InterruptedException ie) {
				}
			}
			// Resume our hold with the retained level
			state = saveState;
			// Needed because another thread may have set owner while this one waited with state 0.
			owner = Thread.currentThread();
		}

		/**
		 * Being synchronized, it takes the monitor itself, so notifyAll works whether or not the
		 * caller holds the lock.
		 */
		public final synchronized void signalAll() {
			notifyAll();
		}

		public boolean isHeldExclusively() {
			return state == -1;
		}

		public int getSharedCount() {
			// Reports 0 while held exclusively, e.g. state -1 gives 0.
			return (state >= 0) ? state : 0;
		}

		public Thread getOwner() {
			return owner;
		}

		Thread owner;
	}

	/**
	 * Its lock and unlock do nothing, tryLock always fails, and the queries report a free lock;
	 * subclasses override what they need.
	 */
	static class NoOpLock extends FastSimpleLock {
		public NoOpLock() {

		}

		public void lock() {
		}

		public boolean tryLock() {
			return false;
		}

		public void unlock() {
		}

		public void await() {
		}

		public void signalAll() {
		}

		public boolean isHeldExclusively() {
			return false;
		}

		public int getSharedCount() {
			return 0;
		}

		public Thread getOwner() {
			return null;
		}
	}

	/**
	 * A specialized lock to support constrained testing of FastSimpleLock
	 * classes.
	 */
	private static final class TestableLock extends NoOpLock {
		/**
		 * Does the real blocking; this class keeps its own state and owner, written only while
		 * inner is held.
		 */
		FastSimpleLock inner;

		TestableLock(FastSimpleLock inner) {
			super();
			this.inner = inner;
		}

		private AtomicInteger state = new AtomicInteger();
		private AtomicInteger aco = new AtomicInteger();

		public final void lock() {
			aco.incrementAndGet();
			inner.lock();
			// Set only after inner.lock returns, so only the holder writes these fields.
			owner = Thread.currentThread();
			state.set(-1);
		}

		public final void unlock() {
			// Cleared before inner.unlock, so the next holder's values are not overwritten
			// afterwards.
			state.set(0);
			owner = null;
			aco.decrementAndGet();
			inner.unlock();
		}

		/**
		 * Clears the recorded state and owner while waiting on the inner lock,
		 * then restores them.
		 */
		public final void await() {
			int saveState = state.get();
			Thread saveOwner = owner;
			state.set(0);
			owner = null;
			inner.await();
			// Restored after inner.await returns with inner held again.
			state.set(saveState);
			owner = saveOwner;
		}

		public final void signalAll() {
			inner.signalAll();
		}

		public boolean isHeldExclusively() {
			return state.get() == -1;
		}

		public int getSharedCount() {
			// Returns the raw state, so it is -1 while held, unlike SynchronizedLock.
			return state.get();
		}

		public Thread getOwner() {
			return owner;
		}

		Thread owner;
	}

	private static final class FairReadWriteLock extends FastSimpleLock {
		/**
		 * The fair policy grants the write lock to waiting threads in roughly arrival order; the
		 * write lock is reentrant.
		 */
		private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
		private ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock(); // not used
		private ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
		private Condition condition = writeLock.newCondition();

		@Override
		public final void lock() {
			writeLock.lock();
		}

		public final void unlock() {
			writeLock.unlock();
		}

		@Override
		public boolean tryLock() {
			return writeLock.tryLock();
		}

		@Override
		public final void await() {
			try {
				// ReentrantReadWriteLock's condition reacquires the write lock before throwing, so
				// it is held on return.
				condition.await();
			} catch (InterruptedException ie) {
			}
		}

		@Override
		public final void signalAll() {
			condition.signalAll();
		}

		@Override
		int getSerialNumber() {
			return serialNumber;
		}

		@Override
		public boolean isHeldExclusively() {
			// True when any thread holds the write lock, not only the caller.
			return rwLock.isWriteLocked();
		}
	}

	public static class Test {
		static void benchmark(String tag, FastSimpleLock lock) {
			PerformanceTimer timer = new PerformanceTimer();
			// 10 * 1000 * 1000 is computed in int as 10,000,000 and widened to long.
			long count = 10 * 1000 * 1000;
			// The loop is uncontended, on the calling thread only, so it times lock/unlock
			// overhead alone.
			for (int i = 0; i < count; i++) {
				lock.lock();
				lock.unlock();
			}
			timer.print(tag, count);

		}

		public static void main(String[] args) {
			FastSimpleLock qsl = new QueuedSyncLock();
			SynchronizedLock sl = new SynchronizedLock();
			FairReadWriteLock rw = new FairReadWriteLock();
			SpinLock spl = new SpinLock();
			// testable wraps qsl and checked wraps testable, so the last two runs add layers over
			// the same QueuedSyncLock.
			TestableLock testable = new TestableLock(qsl);
			ReentrancyChecker checked = new ReentrancyChecker(testable);
			benchmark("abstract", qsl);
			benchmark("synch", sl);
			benchmark("reentrant", rw);
			benchmark("spin", spl);
			benchmark("testable(abstract)", testable);
			benchmark("reentrancyChecker(testable)", checked);
		}
	}

	public static class TestAtomicInteger {
		public static void main(String[] args) {
			AtomicInteger counter = new AtomicInteger();
			PerformanceTimer timer = new PerformanceTimer();
			long count = 50000000L;
			for (int i = 0; i < count; i++) {
				counter.incrementAndGet();
			}
			timer.print("atomic int", count);
		}
	}

	public static class TestConstructItemPointer {
		/**
		 * Each assignment is a volatile write, which cannot be dropped, so every construction in
		 * the loop must happen.
		 */
		static volatile IndexPosition itemPointer = null;

		public static void main(String[] args) {
			PerformanceTimer timer = new PerformanceTimer();
			// 1,000,000,000 is below Integer.MAX_VALUE, so the int counter i reaches it without
			// overflow.
			long count = 1000000000L;
			for (int i = 0; i < count; i++) {
				itemPointer = new IndexPosition();
			}
			timer.print("construct ip", count);
		}
	}
	
}
