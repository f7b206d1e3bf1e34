/*
 * Coordinates one writer with many readers over cells, and delays handing freed cells back to the
 * CellSpace until no reader can still be using them. A writer brackets its work with lockWrite or
 * lockWriteCells and unlockWrite, and readers bracket theirs with lockRead and unlockRead, which
 * count themselves in readDepth. Setting flushing stops new readers from taking the unlocked fast
 * path. The next thread that finds flushing set with no counted readers runs releaseFreeCells,
 * which clears flushing again; readers also require that no write is in progress. beginFlush and
 * endFlush form a separate pair, and the calling writer keeps the lock held between those two
 * calls.
 */
package com.dorsavo;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides almost-exclusive access to cells. Readers are locked out when a
 * write or flush is in progress.
 */
class CopyOnWriteLock {

    /**
     * Cells handed in by freeCell since the last release; releaseFreeCells moves them into
     * pendingRelease instead of freeing them.
     */
    private volatile ArrayList freeCells = new ArrayList();
    /**
     * Cells moved here by the previous releaseFreeCells run; only the next run passes them to
     * cellReleaser, so a cell queued before release 1 reaches the CellSpace at release 2.
     */
    private volatile ArrayList pendingRelease = new ArrayList();
    private CellSpace cellReleaser;

    private FastSimpleLock lock;

    private volatile boolean writing; // is there a write pending

    /**
     * Atomic so that lockRead and unlockRead can raise and lower the count on their fast path
     * without taking lock.
     */
    private AtomicInteger readDepth = new AtomicInteger();

    private volatile boolean flushing; // is there a flush pending

    private CircularLog log;
    private int lockId;
    /**
     * Set when releaseFreeCells runs out of memory and never cleared in this class, so every later
     * release resets the lock state and rethrows.
     */
    private volatile boolean outOfMemory;

    /**
     * Raised once on entry to releaseFreeCells and once on exit, which exposes a nested run.
     */
    private volatile int generation;

    private LockListener listener;

    CopyOnWriteLock(CellSpace cellReleaser, CircularLog log, int lockId,
            LockListener listener) {
        lock = FastSimpleLock.create(false);
        this.cellReleaser = cellReleaser;
        this.log = log;
        this.lockId = lockId;
        this.listener = listener;
    }

    public String toString() {
        return "[CopyOnWriteLock " + lockId + " flushing=" + flushing
                + " writing=" + writing + " owner="
                + Thread.currentThread().getName();
    }

    void lockWrite(Object locker, Object otherLocker) {
        lockWriteCells(null, null, locker, otherLocker);
    }

    void lockWriteCells(Cell c1, Cell c2, Object locker, Object otherLocker) {
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "lw.entry", readDepth.get(), 0);
        lock.lock();
        try {
            // Only one writer at a time: a second writer sleeps until unlockWrite clears writing
            // and signals.
            while (writing) {
                if (DorsaVo.useCircularLog && log != null)
                    log.log(lockId, locker, otherLocker, "lw.wait ", readDepth.get(), 1);
                lock.await();
                if (DorsaVo.useCircularLog && log != null)
                    log.log(lockId, locker, otherLocker, "lw.cont ", readDepth.get(), -1);
            }
            // A flush left pending by the previous writer is completed here once readers have
            // drained; this also clears flushing, so the new write starts with freeCells empty.
            if (flushing && readDepth.get() == 0) {
                if (DorsaVo.useCircularLog && log != null)
                    log.log(lockId, locker, otherLocker, "lw.aocl ", readDepth.get(), 0);
                releaseFreeCells();
            }
            // The listener is called with lock held, before writing is set and before waiting
            // threads are signalled.
            if (listener != null) {
                listener.beforeWrite(c1, c2);
            }
            writing = true;
            lock.signalAll();
        } finally {
            lock.unlock();
        }
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "lw.exit", readDepth.get(), 0);
    }

    void freezeReads(String locker, String otherLocker) {
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "fr.entry", readDepth.get(), 0);
        lock.lock();
        try {
            flushing = true;
            // As soon as we get here we don't want others to get into a read call
            lock.signalAll();
            // Returns once no reader is counted, or once another thread's releaseFreeCells has
            // cleared flushing.
            while (flushing && readDepth.get() > 0) {
                if (DorsaVo.useCircularLog && log != null)
                    log.log(lockId, locker, otherLocker, "fr.wait", readDepth.get(), 1);
                lock.await();
                if (DorsaVo.useCircularLog && log != null)
                    log.log(lockId, locker, otherLocker, "fr.cont", readDepth.get(), -1);
            }
            // No need to set flushing = false
        } finally {
            lock.unlock();
        }
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "fr.exit", readDepth.get(), 0);
    }

    void unlockWrite(String locker, String otherLocker) {
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "uw.entry", readDepth.get(), 0);
        lock.lock();
        try {
            // A negative count means unlockRead ran more often than lockRead.
            if (readDepth.get() < 0)
                fail("readDepth=" + readDepth.get());

            // An earlier flush still pending with no readers left is finished before a new one is
            // requested.
            if (flushing && readDepth.get() == 0) {
                if (DorsaVo.useCircularLog && log != null)
                    log.log(lockId, locker, otherLocker, "uw.aocl", readDepth.get(), 0);
                releaseFreeCells();
            }
            // Every write ends by requesting a flush: cells freed during the write stay in
            // freeCells until a later reader or writer finds no readers counted and runs the
            // release.
            flushing = true;
            writing = false;
            if (listener != null) {
                listener.afterWrite();
            }
            lock.signalAll();
        } finally {
            lock.unlock();
        }
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "uw.exit", readDepth.get(), 0);
    }

    // Leaves the lock held; endFlush() releases it
    void beginFlush() {
        // Precondition: the caller is inside a write and no flush is pending; either violation
        // releases the lock and throws.
        lock.lock();
        if (!writing) {
            lock.unlock();
            fail("!winprog");
        }
        if (flushing) {
            lock.unlock();
            fail("ifr");
        }
        flushing = true;

        // Waits for every counted reader to leave; the lock stays held on return and is released
        // only by endFlush.
        while (readDepth.get() > 0) {

            lock.await();
        }
    }

    /**
     * Only when lock.isHeldExclusively() is true does this clear flushing and unlock. Otherwise
     * only the writing check runs.
     */
    void endFlush() {
        if (!writing)
            fail("!winprog2");
        if (lock.isHeldExclusively()) {
            if (readDepth.get() != 0)
                fail("ueagbt: readDepth.get() != 0");

            if (!flushing)
                fail("!ifr");
            flushing = false;
            // only waiter here is at reading -- they can now read
            lock.signalAll();
            lock.unlock();
        }
    }

    int readDepth() {
        return readDepth.get();
    }

    void lockRead(Object locker, Object otherLocker) {
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "lr.entry", readDepth.get(), 0);
        boolean counted = false;
        if (!flushing) {
            // Optimize away most of the locking and waiting. The count is raised before flushing
            // is read again, so a flush starting meanwhile either sees this reader or is seen here.
            readDepth.incrementAndGet();
            counted = !flushing;
            if (!counted)
                readDepth.decrementAndGet();
        }
        // Slow path, taken when a flush was pending before the count was raised or started right
        // after.
        if (!counted) {
            lock.lock();
            try {
                // Wakes a flush that may be waiting on the count dropped above.
                lock.signalAll();
                if (flushing) {
                    // With no write in progress and no readers counted, this reader completes the
                    // flush itself, which clears flushing and lets the wait below end at once.
                    if (!writing && readDepth.get() == 0) {
                        if (DorsaVo.useCircularLog && log != null)
                            log.log(lockId, locker, otherLocker, "lr.aocl", readDepth.get(), 0);
                        releaseFreeCells();
                    }
                    // A flush has been requested -we must wait for it to happen
                    while (flushing && readDepth.get() > 0) {
                        if (DorsaVo.useCircularLog && log != null)
                            log.log(lockId, locker, otherLocker, "lr.wait", readDepth.get(), 1);
                        lock.await();
                        if (DorsaVo.useCircularLog && log != null)
                            log.log(lockId, locker, otherLocker, "lr.cont", readDepth.get(), -1);
                    }
                    // Passes the wake-up on to other waiters before this reader is counted.
                    lock.signalAll();
                }
                // The reader is counted only after any flush wait, so a flush waiting for
                // readDepth to reach zero is not held up by readers still blocked here.
                readDepth.incrementAndGet();
            } finally {
                lock.unlock();
            }
        }
        // OK -we read.
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "lr.exit ", readDepth.get(), 0);
    }

    void unlockRead(String locker, String otherLocker) {
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "ur.entry", readDepth.get(), 0);
        // The count drops before flushing is checked, the mirror of lockRead, so a flush requested
        // meanwhile is either seen here or sees the lower count.
        if (readDepth.decrementAndGet() < 0) {
            fail("readDepth=" + readDepth.get());
        }
        if (flushing) {
            lock.lock();
            if (DorsaVo.useCircularLog && log != null)
                log.log(lockId, locker, otherLocker, "ur.b4fls", readDepth.get(), 0);
            try {
                // Checked again under lock because another thread may have finished the flush
                // since the unlocked check.
                if (flushing) {
                    if (DorsaVo.useCircularLog && log != null)
                        log.log(lockId, locker, otherLocker, "ur.flush", readDepth.get(), 0);
                    if (!writing && readDepth.get() == 0) {
                        if (DorsaVo.useCircularLog && log != null)
                            log.log(lockId, locker, otherLocker, "ur.aocl", readDepth.get(), 0);
                        releaseFreeCells();
                    }
                }
            } finally {
                // Signals even when nothing was released, so a beginFlush or freezeReads waiting
                // for readDepth to reach zero wakes up.
                lock.signalAll();
                lock.unlock();
            }
        }
        if (DorsaVo.useCircularLog && log != null)
            log.log(lockId, locker, otherLocker, "ur.exit", readDepth.get(), 0);
        return;
    }

    /**
     * Synchronized on this, like releaseFreeCells, so no cell is added while freeCells is being
     * copied and cleared.
     */
    synchronized void freeCell(Cell cl) {
        if (cl == null)
            fail("lock.freeCell: cl=null");
        freeCells.add(cl);
    }

    private synchronized void releaseFreeCells() {
        // Example: generation 4 becomes 5 here; at the end 5 is compared with 5 and generation
        // becomes 6. A nested run started from cellReleaser.freeCell would move it on and trip the
        // check.
        int genStart = ++generation;
        int size = pendingRelease.size();
        for (int i = 0; i < size; i++) {
            cellReleaser.freeCell((Cell) pendingRelease.get(i));
        }
        pendingRelease.clear();
        size = freeCells.size();
        try {
            // After one out-of-memory run, every later run goes straight to the recovery path
            // below.
            if (outOfMemory)
                throw new OutOfMemoryError();

            for (int i = 0; i < size; i++) {
                Cell cl = (Cell) freeCells.get(i);
                if (cl == null)
                    fail("aocl: cl == null");
                pendingRelease.add(cl);
            }
        } catch (OutOfMemoryError e) {
            // Reset the lock state so that waiting threads can proceed
            pendingRelease.clear();
            freeCells.clear();
            flushing = false;
            writing = false;
            readDepth.set(0);
            lock.signalAll();
            outOfMemory = true;
            throw e;
        }
        freeCells.clear();
        // Clearing flushing is what lets waiting readers and freezeReads go on; the signal wakes
        // them.
        flushing = false;
        lock.signalAll();
        if (genStart != generation++)
            fail("double entry of aocl");
    }

    /**
     * Every failure in this class becomes an unchecked RuntimeException with this prefix.
     */
    private static void fail(String m) {
        throw new RuntimeException("metaTree: " + m);
    }

    /**
     * Callbacks around each write, both called with lock held: beforeWrite from lockWriteCells,
     * afterWrite from unlockWrite once writing has been cleared.
     */
    interface LockListener {
        public void afterWrite();

        public void beforeWrite(Cell c1, Cell c2);
    }

}
