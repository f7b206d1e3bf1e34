/*
 * Manages a growable array of Cell objects, indexed by cell number, together with intrusive rings:
 * a free ring of released Cells, an allocated ring swept by a clock-style eviction marker, and an
 * io ring of Cells waiting for io. Allocation takes a Cell from the free ring when it has one and
 * otherwise creates a new one, and freeing returns it there. The ring and counter updates run
 * under the shared lock, but unmarkCell and isMarkedForEviction touch the clock tag without it.
 * takeIoCell blocks on the same lock until the io ring has an entry or shutdown sets closed.
 */
package com.dorsavo;

import java.util.concurrent.atomic.AtomicInteger;

class CellSpace
{

  /**
   * Creates or reuses a Cell without setting bCell or counting it in nAllocatedCells, so freeCell
   * will not decrement that counter for it.
   */
  Cell allocateCell(int dataLen, int level)
  {
    try {
      lock.lock();
      return this.takeCell(dataLen, level);
    }
    finally {
      this.lock.unlock();
    }
  }

  // add a newly allocated Cell or take a free Cell
  private Cell takeCell(int dataLen, int level)
  {
    Cell cl;

    // A reused Cell must still carry pending, the flag freeCell and reset set on every Cell they
    // put on the free ring.
    if (!this.freeRing.isEmpty()) {
        cl = (Cell) this.freeRing.getPrev();
        if (!cl.pending)
            fail("Non-free Cell on free list cl=" + cl);

        cl.init(dataLen, level);

        this.nFreeCells.decrementAndGet();
    }
    else {
        if (this.nCells.get() > this.cells.length) {
            fail("nCells too large");
        }

        // The array doubles when full, so with the initial length 2 the third new Cell grows it to
        // 4 and the fifth to 8.
        if (this.nCells.get() == this.cells.length) {
            final Cell[] cells = new Cell[this.cells.length * 2];
            System.arraycopy(this.cells, 0, cells, 0, this.cells.length);
            this.cells = cells;
        }

        // A new Cell's number is its index in cells, which getCell and validate depend on.
        cl = new Cell(dataLen, level, this.nCells.get());
        this.cells[this.nCells.getAndIncrement()] = cl;
    }

    // Every taken Cell, reused or new, is linked in at the clock hand so the sweep will reach it.
    this.clock.addCell(cl);
    return cl;
  }

    /**
     * Returns every existing Cell to the free ring without shrinking the array, so afterwards
     * nFreeCells equals nCells and new allocations reuse Cells before creating any.
     */
    void reset() {
        this.lock.lock();
        try {
            this.nFreeCells.set(0);
            this.nAllocatedCells.set(0);
            this.nDirtyCells.set(0);
            this.closed = (this.dirty = false);
            this.freeRing.unlink();
            this.allocatedRing.unlink();
            this.clock.resetHand();
            for (int i = 0; i < this.nCells.get(); ++i) {
                final Cell cell = this.cells[i];
                if (cell == null) {
                    fail("null cell in cs");
                }
                cell.init(0, 0);
                this.freeRing.insertAfter(cell);
                cell.pending = true;
                this.nFreeCells.getAndIncrement();
            }
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Unlike reset, this runs without the lock, drops every Cell and sets nCells to 0, while the
     * array keeps its current length.
     */
    void dispose() {
        this.nFreeCells.set(0);
        this.nAllocatedCells.set(0);
        this.nDirtyCells.set(0);
        this.closed = (this.dirty = false);
        this.freeRing.unlink();
        this.allocatedRing.unlink();
        this.clock.resetHand();
        for (int i = 0; i < this.nCells.get(); ++i) {
            this.cells[i].unlink();
            this.cells[i].init(0, 0);
            this.cells[i] = null;
        }
        this.nCells.set(0);
    }

    /**
     * Counts the Cell in nAllocatedCells and marks it as a bCell, which is what lets freeCell
     * decrement that counter again.
     */
    Cell allocateCell(int dataLen, int level, long fileOffset)
    {
        this.lock.lock();
        try {
            this.nAllocatedCells.incrementAndGet();
            Cell cl= this.takeCell(dataLen, level);
            this.clock.initCell(cl);
            cl.fileOffset = fileOffset;
            cl.bCell = true;
            return cl;
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Takes the CellSpace lock, then cell.cellLock if not already held exclusively; cellLock is
     * released on return either way.
     */
    final void freeCell(final Cell cell) {
        // Lock order is CellSpace lock first, then the Cell's own lock.
        this.lock.lock();

        if (!cell.cellLock.isHeldExclusively())
            cell.cellLock.lock();

        try {
            if (cell == null) {
                fail("cellFree: cl=null");
            }
            if (cell.bCell) {
                this.nAllocatedCells.decrementAndGet();
            }
            this.nFreeCells.incrementAndGet();
            if (cell.pending) {
                fail("double free cl=" + cell);
            }
            // Passing locked=true keeps updateDirty from taking the lock already held here; a
            // dirty Cell is cleared and nDirtyCells falls by one.
            this.updateDirty(cell, false, true);
            // Moves the hand off this Cell first, so the sweep never stands on a node that is
            // about to join the free ring.
            this.clock.removeCell(cell);
            this.freeRing.insertAfter(cell);
            cell.init(0, 0);
            cell.pending = true;
        }
        finally {
            cell.cellLock.unlock();
            this.lock.unlock();
        }
    }

    /** Drops the Cell's contents, so that the next find reads it again. */
    void evictCell(final Cell cell) {
        this.lock.lock();
        try {
            this.clock.clearCell(cell);
            cell.inMemory = false;
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Resets the clock tag to 0, so the hand must pass the Cell twice more before
     * isMarkedForEviction reports it.
     */
    void unmarkCell(final Cell cell) {
        this.clock.clearCell(cell);
    }

    boolean isMarkedForEviction(final Cell cell) {
        return this.clock.isMarkedForEviction(cell);
    }

    void markAllocated(final Cell cell) {
        this.clock.addCell(cell);
    }

    /**
     * signalAll wakes every thread waiting in takeIoCell, which then sees closed and returns null.
     */
    void shutdown() {
        this.lock.lock();
        try {
            this.closed = true;
            this.lock.signalAll();
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * Returns the next Cell on the io ring, or null once shutdown has set closed while the ring is
     * empty.
     */
    Cell takeIoCell()
    {
      Cell result = null;

        lock.lock();

        try {

            // wait for a Cell to be io'ed unless closed
            while(this.ioRing.isEmpty()) {
              if(closed) return null;
              this.lock.await();
            }

            result=(Cell)ioRing.getNext();
        }
        finally {
            this.lock.unlock();
        }

        return result;
    }


  int getCellCount() { return this.nCells.get(); }
  int getFreeCellCount() { return this.nFreeCells.get(); }
  int getAllocatedCellCount() { return this.nAllocatedCells.get(); }
  int getDirtyCellCount() { return this.nDirtyCells.get(); }

  boolean isDirty() { return this.dirty; }
  void clearDirty() { this.dirty=false; }


  static long lastTime=0;

  /**
   * The counter changes only when a Cell's dirty flag actually flips, so calling twice with the
   * same makeDirty leaves nDirtyCells unchanged.
   */
  void updateDirty(final Cell cell, final boolean makeDirty, final boolean locked) {
      if (!locked) {
          this.lock.lock();
      }
      try {
          if (makeDirty) {
              if (!cell.dirty) {
                  cell.dirty = true;
                  this.dirty = true;
                  this.nDirtyCells.incrementAndGet();
              }
          }
          else if (cell.dirty) {
              cell.dirty = false;
              this.nDirtyCells.decrementAndGet();
          }
          if (this.nDirtyCells.get() < 0) {
              fail("nDirtyCells < 0");
          }
      }
      finally {
          if (!locked) {
              this.lock.unlock();
          }
      }
  }

  CellSpace()
  {
    // Field initializers run before this body, so allocatedRing already exists when the
    // allocator's hand is set to it.
    clock=new ClockAllocator();
    lock=FastSimpleLock.create(false);
  }

  /**
   * Only the upper bound is checked; the result is null for a slot emptied by dispose.
   */
  final Cell getCell(final int n) {
      if (n >= this.nCells.get()) {
          fail("i >= nCells: i=" + n + "=0x" + Integer.toHexString(n) + " nCells=" + this.nCells);
      }
      return this.cells[n];
  }

  // clock allocator over allocatedRing; a Cell's tag goes 0 -> 1 -> 2
  // as the hand passes it
  private class ClockAllocator
  {
    /**
     * The current sweep position: either the allocatedRing head or a Cell on that ring.
     */
    RingLink hand;

    ClockAllocator() {
      hand=allocatedRing;
    }

    void resetHand() { hand=allocatedRing; }

    void clearCell(final Cell cell) {
        cell.tag = 0;
    }
    boolean isMarkedForEviction(final Cell cell) {
        return cell.tag == 2;
    }

    void removeCell(final Cell cell) {
        cell.tag = 0;
        if (this.hand == cell) {
            this.hand = this.hand.getPrev();
        }
    }

    void initCell(final Cell cell) {
        cell.tag = 0;
    }

    // advance the hand until n Cells have reached tag 2
    void advanceHand(final int n) {
       // Each visit moves a tag 0 to 1 or 1 to 2, counting a Cell that reaches or already holds
       // tag 2. For n=1 with Cells at tags 0 and 1, one step marks the tag-1 Cell; a Cell already
       // at tag 2 counts again on every pass.
       int n2 = 0;
       while(n2<n) {
         // The ring head holds no Cell and is stepped over, but if it is the only node the loop
         // could never reach n.
         if(hand==allocatedRing) {
           if(hand.getPrev()==allocatedRing)
             fail("empty allocatedRing: infinite loop in clock");
         }
         else {
           final Cell cl=(Cell)hand;
           if(cl.tag==0)
             cl.tag=1;
           else if(cl.tag==1) {
             cl.tag=2;
             ++n2; }
           else if(cl.tag==2)
             ++n2;
           else
             fail("bad clock allocator state on Cell");
         }
         hand=hand.getPrev();
       }
    }

    void addCell(final Cell cell) {
      hand.insertAfter(cell);
    }
  }

  CellSpace.ClockAllocator clock;

  void validate(int level, boolean showDetail) {

    final long millis=System.currentTimeMillis();

    if(showDetail) printIndented(level, "CellSpace validity test.");

    // test ioRing
    if(showDetail) printIndented(level+1, "ioRing test");
    if(ioRing==null) fail("ioRing null");

    int countIo=0;

    for(RingLink r=ioRing.getPrev(); r!=ioRing; r=r.getPrev()) {
      final Cell cl=(Cell)r;
      // A Cell may not be reading while in memory, writing while not in memory, or reading and
      // writing at once.
      if((cl.reading && cl.inMemory) || (cl.writing && !cl.inMemory) || (cl.writing && cl.reading)) fail("inconsistent io flags");
      if(showDetail) printIndented(level+1, "ioRing entry["+countIo+"]: cn="+cl.getCellNum()+" m="+cl.inMemory+" rd="+cl.reading+" w="+cl.writing+" d="+cl.dirty);

      countIo++;
    }

    if(showDetail) { printIndented(level+1, "nIORingCells="+countIo); printIndented(level+1, this); }

    // check cells has no null entries below nCells and that all objects are valid
    if(showDetail) printIndented(level+1, "cells array test");

    int nNonNullCells=0;

    // Scans the whole array, so a non-null slot at or above nCells also breaks the count check
    // below.
    for(int i=0; i<this.cells.length; i++) {
        final Cell cell=cells[i];
        if (cell != null) {
            nNonNullCells++;
            cell.validityTest(level, false);
            if (cell.getCellNum() != i) failWithCell(cell, "bad cellNum");
        }
    }

    if(nNonNullCells!=this.nCells.get()) fail("cells has null entries below nCells");

    if(allocatedRing==null) fail("allocatedRing null");

    if(showDetail) printIndented(level+1, "freeRing test");

    if(freeRing==null) fail("freeRing null");


    int countFree=0;

    for(RingLink r=freeRing.getPrev(); r!=freeRing; r=r.getPrev()) {
      countFree++;
    }

    // The free ring is walked node by node and must match the counter kept by takeCell, freeCell
    // and reset.
    if(countFree!=this.nFreeCells.get()) {
      printIndented(level+1, "nCells=" + this.nCells + " nNonNullCells=" + nNonNullCells + " nFreeCells=" + this.nFreeCells + " countFree=" + countFree + " nDirtyCells=" + this.nDirtyCells + " cells.length=" + this.cells.length);

      fail("length of freeRing!=nFreeCells");
    }

    if(showDetail) printIndented(level+1, "nCells=" + this.nCells + " nNonNullCells=" + nNonNullCells + " nFreeCells=" + this.nFreeCells + " countFree=" + countFree + " nDirtyCells=" + this.nDirtyCells + " cells.length=" + this.cells.length + " time=" + (System.currentTimeMillis() - millis));
  }


    private static void printIndented(int level, Object s)
    {
      for(int i=level; i>0; i-- ) System.out.print("    ");
      print(s);                                  
    }

    private static final void fail(String s) { throw new RuntimeException(s); }

    private static final void failWithCell(Cell cl, String s) { CellSpace.print(cl); CellSpace.fail(s); }

    private static void print(Object s) { System.out.println(s); }

  boolean isIoRingEmpty() { return ioRing.isEmpty(); }

  void addToIoRing(final Cell cell) {
    clock.removeCell(cell);
    ioRing.insertAfter(cell);
  }

  void advanceClock(final int n) {
    this.clock.advanceHand(n);
  }

  /**
   * Set by shutdown, read by takeIoCell waiters after they wake.
   */
  private volatile boolean closed;

  // cells to be io'ed
  private final RingLink ioRing=new RingLink();

  RingLink allocatedRing=new RingLink();
  RingLink freeRing=new RingLink();

  /**
   * Space-wide flag set whenever some Cell turns dirty, and cleared only through clearDirty, reset
   * or dispose.
   */
  private volatile boolean dirty;

  // number of cells in the cells array
  AtomicInteger nCells=new AtomicInteger();
  /**
   * Cells on the free ring, bCells handed out by the three-argument allocateCell, and Cells
   * currently dirty.
   */
  AtomicInteger nFreeCells=new AtomicInteger();
  AtomicInteger nAllocatedCells=new AtomicInteger();
  AtomicInteger nDirtyCells=new AtomicInteger();

  FastSimpleLock lock;

  /**
   * Indexed by cell number; only slots below nCells are filled.
   */
  private Cell[] cells=new Cell[2];
}
