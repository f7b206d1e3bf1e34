/*
 * Implements cursor navigation, insert, delete, subspace replacement and position estimates over
 * the multi-level Cell trees of one DorsaVo instance. Every tree access goes through findCell,
 * which climbs from a requested level until some level resolves the key, creates and reads any
 * missing child Cells on the way down through makeChildPair and readCell, and returns holding that
 * level's cellPool read lock and the found Cell's lock, both of which the caller must release.
 * moveForward, movePrevious, insert, delete and removeSubspace first call checkFlushThreshold,
 * which runs indexUpdate once allocated or dirty Cell counts reach the db limits, and only then
 * take this accessor's lock. indexUpdate scans each level under that level's write lock, frees
 * clean evictable Cells, merges neighbours through mergeCells, writes dirty Cells and indexes them
 * one level up, and calls adjustRootLevel to grow or shrink the level array. The instance counters
 * record these steps for the trace summary.
 */
package com.dorsavo;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * ItemSpace over the Items of a single DorsaVo file.
 * Each operation checks the file state, runs an index update when too many Cells are allocated or dirty,
 * and holds this accessor's lock while it walks the Cell trees.
 */
class ThreadAccessor extends ItemSpace {

  /**
   * File state that every operation checks and delegates to; dispose clears it, so the accessor
   * can't be used afterwards.
   */
  private DorsaVo db;
  /**
   * The db's Cell cache, used here to look Cells up by number, allocate, free, mark and unmark
   * them, and to read the allocated, free and dirty counts that trigger an index update.
   */
  private CellSpace metaTrees;

  /**
   * Accessor lock held across each operation's tree walk; readCell drops it around a file read
   * when not nested and takes it back afterwards.
   */
  private FastSimpleLock lock5 = FastSimpleLock.create(false);

  /**
   * Set only in the diagnostic dump branch of moveForward; volatile so other threads see the
   * change.
   */
  static volatile boolean dumpActive;
  /**
   * Serialises the System.out redirection in that dump branch across all accessors, because
   * System.setOut changes output for the whole process.
   */
  static Object dumpLock = new Object();

  static volatile long updateCounter = 0;

  static int idCounter = 0;

  /**
   * Read once when the class loads; when true, indexUpdate logs the time since the previous update
   * and its own duration.
   */
  static boolean printIuTime = Boolean.getBoolean("dorsavo.print.iu.time");

  /**
   * Milliseconds timestamp of the last index update start or end, shared by all accessors because
   * it is static.
   */
  static long lastIuTime;

  // extra tracing of the index update scan and of merges
  boolean trace = false;

  /**
   * Tallies raised by indexUpdate and mergeCells and printed in the "IU done" summary line; being
   * instance fields, each accessor keeps its own totals across updates.
   */
  int iuDoneCount = 0;
  int loopCount = 0;
  int emptyPairCount = 0;
  int mergeCount = 0;
  int skipEmptyCount = 0;
  int freeCellCount = 0;
  int mergeAttemptCount = 0;
  int nextCellFindCount = 0;
  int bParentFindCount = 0;
  int readBParentCount = 0;
  int reallocCount = 0;


  /**
   * Binds to one db and uses its cellCache for every Cell lookup made by this accessor.
   */
  public ThreadAccessor(DorsaVo db) {
    this.db = db;
    this.metaTrees = db.cellCache;
  }

  @Override
  public void dispose() {
      metaTrees = null;
      db = null;
      lock5 = null;
  }

  final void lock() {
    lock5.lock();
  }

  final void unlock() {
    lock5.unlock();
  }




  /**
   * The db call runs inside enterSection and leaveSection, and the finally keeps the section count
   * balanced when the call throws.
   */
  @Override
  public long getMaxDiff(Cu cursor1, Cu cursor2) throws IOException {
    db.enterSection();
    try {
          return db.getMaxDiff(cursor1, cursor2);
    } finally {
        db.leaveSection();
    }
  }

  @Override
  public long getMinDiff(Cu cursor1, Cu cursor2) throws IOException {
    db.enterSection();
    try {
          return db.getMinDiff(cursor1, cursor2);
    } finally {
        db.leaveSection();
    }
  }


  @Override
  public int getMaxItemLength() {
  	return db.getMaxItemLength();
  }



  /**
   * Dispatches on direction and passes the cursor's own state as the scratch position, so that
   * state is overwritten by the search.
   */
  @Override
  public int move(Cu cursor, int minLen, boolean inclusive, boolean forward, boolean locate) throws IOException {
    if (forward) {
      return this.moveForward(cursor, minLen, inclusive, cursor.state);
    }
    else {
      return this.movePrevious(cursor, minLen, inclusive, cursor.state);
    }
  }

  /**
   * Succeeds when movePrevious returns anything but -1; inclusive, so an Item equal to ipOut
   * counts.
   */
  @Override
  public boolean last(Cu ipOut, int minLen) throws IOException {
    return movePrevious(ipOut, minLen, true, ipOut.state) != -1;
  }


  /**
   * Like last, but exclusive, so an Item equal to ipOut is skipped.
   */
  @Override
  public boolean previous(Cu ipOut, int minLen) throws IOException {
  	return movePrevious(ipOut, minLen, false, ipOut.state) != -1;
  }


  /**
   * Moves cu to the next Item and returns how many leading chars it shares with the starting key,
   * or -1 when no Item with at least plMin shared chars follows. buf[0] holds the key length and
   * the chars start at buf[1]; ipTemp is scratch for the position found.
   */
  int moveForward(Cu cu, int plMin, boolean inclusive, IndexPosition ipTemp) throws IOException {

    final char[] rawCu = cu.buf;
    if (db.closed) {
      throw new EOFException("file is closed:"+db.path);
    }

    if (db.corrupted) {
      throwCorrupted();
    }

    if (plMin > rawCu[0]) {
      logMessage("pl>cu length, pl="+plMin+" cu.length="+cu.length()+" cu="+cu);
    }


    boolean appended = false;

    // A key of length 0, or of length 1 whose only char is 0, sorts below every Item. An inclusive
    // search from the empty key with plMin 0 fails; otherwise the key becomes the one-char key
    // {0}, the search turns exclusive, and appended records this so the empty length can be
    // restored when nothing is found.
    if (rawCu[0] <= 1 && (rawCu[0] == 0 || rawCu[1] == 0) ) {
                // cu is less than the least Cursor in the Index
      if (inclusive && plMin == 0 && rawCu[0] == 0) {
        return -1;
      }
      else {
        inclusive = false;
        rawCu[0] = 1;
        rawCu[1] = 0;
        appended = true;
      }
    }

    if (rawCu[0] == Cu.MAX_ITEM_LENGTH && cu.isMaximumSuffix()) {          // if maxItemLength coordinates
      return -1;    // there is no Cursor greater than the maximum Cursor. So return with failure.
    }


    checkFlushThreshold();
    lock();
    // Copy of the starting key, made once the walk has to leave the first Cell; it restores cu on
    // failure and is the key the prefix length is measured against.
    Cu cuSave = null;
    try {

      MetaTree clLeft = db.cellLevels[0].tree;
      while(true) {

        // findCell returns with the level-0 read lock and the Cell lock held; a result equal to
        // the key length means an exact hit.
        int cmpResult = findCell(cu, ipTemp, 0, false, false, false, "next");
        if (cmpResult == rawCu[0]) {                       // exact item was found
          // On a later round cu already holds the key taken from the level-0 entry, so an exact
          // hit there means the walk has reached the next Cell.
          if (cuSave != null) {
            break;
          }

          // An inclusive exact hit returns the full key length after both locks are released in
          // the order shown.
          if (inclusive) {                                 // if the search was inclusive, we are done
            ipTemp.cell.cellLock.unlock();
            clLeft.cellPool.unlockRead("first.exact", "");
            return rawCu[0];
          }
          ipTemp.refreshOffset();
        }

        // A non-null position means a following Item exists in this Cell, so the loop ends with
        // both locks still held.
        if (!ipTemp.isNull()) {
          break;
        }

        if (DorsaVo.useCircularLog) {
          clLeft.log.log(ipTemp.cell.cellNum, "next", "ipTemp", "", (int) ipTemp.cell.modCount, 0);
        }

        if (DorsaVo.useCircularLog) {
          clLeft.log.log(clLeft.root.cellNum, "next", "root", "", (int) clLeft.root.modCount, 0);
        }

        // The next Item lies in another Cell. findPrevious locates the level-0 entry for the
        // current Cell; if the Cell number before that offset is no longer this Cell, the tree
        // changed after the search, so both locks are dropped and the search repeats.
        IndexPosition ipTemp2 = new IndexPosition();

        clLeft.findPrevious(cu, clLeft.root, ipTemp2, true);
                                                      // Is this Cell still the same as when we did the search?
        if (ipTemp2.cell.getNumberBefore(ipTemp2.offset) != ipTemp.cell.cellNum) {
          clLeft.cellPool.unlockRead("next.split", "retry");
          ipTemp.cell.cellLock.unlock();
          continue;
        }


        if (cuSave == null) {
          cuSave = Cu.alloc().setRaw(rawCu);
        }


        // seekAtLeast looks for the next level-0 entry at or after cu sharing at least plMin
        // chars; -1 means no later Cell exists, so cu is restored and the move fails.
        cmpResult = clLeft.seekAtLeast(cu, plMin, clLeft.root, ipTemp2, true);
        if (DorsaVo.useCircularLog) {
          clLeft.log.log(ipTemp2.cell.cellNum, "next", "fjr", "", (int) ipTemp2.cell.modCount, 0);
        }

        if (DorsaVo.useCircularLog) {
          clLeft.log.log(clLeft.root.cellNum, "next", "root", "", (int) clLeft.root.modCount, 0);
        }


        if (cmpResult == -1) {
          cu.copyFrom(cuSave);
          ipTemp.cell.cellLock.unlock();
          clLeft.cellPool.unlockRead("next.loop", "fjr final");

          if (DorsaVo.jackPotChecker) {
            db.runValidityTests(true, true, false);
            if (DorsaVo.useCircularLog) {
              clLeft.log.dumpForBug(0, 0, ipTemp, clLeft);
            }
          }
          return -1;
        }

                                                      // follow ritemCell pointer to leaf cell

        int ritemCell = ipTemp2.getLength();


        // The entry carries no Cell number (-1). removeValue loads cu from it before the retry; if
        // cu then holds the maximum key nothing can follow, so the saved key is restored and the
        // move fails.
        if (ritemCell == -1) {
                                                      // null Cell number: redo the search
          ipTemp2.removeValue(cu);
          ipTemp.cell.cellLock.unlock();
          clLeft.cellPool.unlockRead("next.loop", "null cn");

          if (cu.isMaximumSuffix()) {
            if (cuSave != null) {
              Cu.copyChars(rawCu, cuSave.buf);
            }
            return -1;
          }
          if (DorsaVo.useCircularLog) {
            clLeft.log.log(ipTemp2.cell.cellNum, "next", "redo IO", "", (int) ipTemp2.cell.modCount, 0);
          }

          if (DorsaVo.useCircularLog) {
            clLeft.log.log(clLeft.root.cellNum, "next", "root", "", (int) clLeft.root.modCount, 0);
          }

          continue;
        }


        // The next Cell is locked while the current one is still locked, so the walk never holds
        // neither.
        Cell clTemp = metaTrees.getCell(ritemCell);
        clTemp.cellLock.lock();

        // A Cell that is not in memory is evicted and every lock dropped, and the loop starts
        // over.
        if (!clTemp.inMemory) {
          metaTrees.evictCell(clTemp);
          clTemp.cellLock.unlock();
          ipTemp.cell.cellLock.unlock();
          clLeft.cellPool.unlockRead("next.loop", "nxt!inmem");
          continue;
        }

        // A Cell with no Items is stepped past: cu is loaded from its entry and the loop repeats.
        if (clTemp.hasNoItems()) {
                                                  // try again
          ipTemp2.removeValue(cu);
          clTemp.cellLock.unlock();
          ipTemp.cell.cellLock.unlock();
          clLeft.cellPool.unlockRead("next.loop", "loop.end");
          continue;
        }

        // The lock moves from the old Cell to the next one. From here on only clTemp's cellLock is
        // held, together with the level-0 read lock.
        ipTemp.cell.cellLock.unlock();
        ipTemp.offset = 0;
        ipTemp.cell = clTemp;

        if (DorsaVo.useCircularLog) {
          clLeft.log.log(ipTemp.cell.cellNum, "next", "next!MT", "", (int) ipTemp.cell.modCount, 0);
        }

        if (DorsaVo.useCircularLog) {
          clLeft.log.log(clLeft.root.cellNum, "next", "root", "", (int) clLeft.root.modCount, 0);
        }

        break;
      }

      // The prefix length is measured against the caller's original key, which is cuSave once the
      // walk has changed cu.
      int resultPl = ipTemp.getIndexIn(cuSave != null? cuSave : cu);

      if (DorsaVo.useCircularLog) {
        clLeft.log.log(plMin, "next", "pl, nextPl", "", resultPl, 0);
      }

      if (DorsaVo.useCircularLog) {
        clLeft.log.log(clLeft.root.cellNum, "next", "root", "", (int) clLeft.root.modCount, 0);
      }

      // Fewer shared chars than plMin means no qualifying Item follows, so the key is restored,
      // both locks released and -1 returned.
      if (resultPl < plMin) {
        if (cuSave != null) {
          Cu.copyChars(rawCu, cuSave.buf);
        }

       if (DorsaVo.jackPotChecker) {
         if (DorsaVo.useCircularLog) {
           clLeft.log.dumpForBug(0, 0, ipTemp, clLeft);
         }

         dumpActive = true;

         logLine("cu="+cu.toStringWithHex());
         logLine("nextPL="+resultPl);
         logLine("ipTemp="+ipTemp);



         if (cuSave != null) {
           logLine("cuSave="  +cuSave  +" cuSave="  +cuSave  .toStringWithHex());
         }

         // Diagnostic branch: System.out is pointed at a per-thread log file under dumpLock for
         // the validity dumps, and the previous stream is restored in the finally.
         PrintStream printStream = new PrintStream(new FileOutputStream("C:/temp/junk_small_cache_test."+Thread.currentThread().getName()+".log"));

         synchronized(dumpLock) {
           PrintStream oldOut = System.out;

           System.setOut(printStream);
           try {

             logLine("cu="+cu.toStringWithHex());
             logLine("nextPL="+resultPl);
             logLine("ipTemp="+ipTemp);

             logLine("ipTemp.cl.validityTest:");
             ipTemp.cell.validityTest(0, true);
             logLine("db.internalValidityTest:");
             db.runValidityTests(true, true, true);
           }
          finally {
             printStream.close();
             System.setOut(oldOut);
           }
         }
       }
       clLeft.cellPool.unlockRead("next.exit", "");
       ipTemp.cell.cellLock.unlock();
       return -1;
      }

      int ipTempMin = ipTemp.getSize();
      if (ipTempMin > rawCu[0]) {
        ipTemp.cell.validityTest(0, true);
        logMessage("ipTempPL > cu[0]: ipTempPL="+ipTempMin+
                        " ipTemp="+ipTemp+
                        " cu="+rawCu);
      }

      // Counts the leading 0xFFFF chars of the key, up to the position size. For example, size 2
      // and a key beginning 0xFFFF, 0xFFFF gives i = 2; when every one is 0xFFFF and the position
      // is empty, the scan is past the last Item and the move fails.
      int i = 0;
      while (i < ipTempMin && rawCu[1 + i] == (char) 0xFFFF) {
        ++i;
      }

      if (i > ipTempMin)        {
        logMessage("i > ipTempPL");
      }




      if (i == ipTempMin && ipTemp.isEmpty()) {
        if (cuSave != null) {
          Cu.copyChars(rawCu, cuSave.buf);
        }

        // The length 0 is restored only when the caller passed the empty key (appended), asked for
        // plMin 0, and the Cell reports itself consistent.
        if ( plMin == 0 && appended && ipTemp.cell.isConsistent()) {
          rawCu[0] = 0;                                  // restore supplied cu
        }
        clLeft.cellPool.unlockRead("next.exit", "");
        ipTemp.cell.cellLock.unlock();
        return -1;
      }




      // The found Item is written into cu before the locks are released, and the shared prefix
      // length is returned.
      ipTemp.removeValue(cu);

      ipTemp.cell.cellLock.unlock();

      clLeft.cellPool.unlockRead("next.exit", "exit");
      return resultPl;
    }
    finally {
      // Runs on every exit path, including the early returns inside the loop, so the accessor lock
      // is always released and cuSave returned.
      unlock();
      if (cuSave != null) {
        cuSave.dispose();
      }
    }
  }


  /**
   * The limits are tested once without entering the db section, then again inside it, so an update
   * that another thread has just finished is not repeated. Example: nCells 120, nFreeCells 15 and
   * maxCells 100 give 105 allocated Cells, which starts an update.
   */
  private void checkFlushThreshold() throws IOException {
    if (metaTrees.nCells.get() - metaTrees.nFreeCells.get() >= db.maxCells || metaTrees.getDirtyCellCount() >= db.maxDirtyCells) {
      db.enterSection();
      try {
        if (metaTrees.nCells.get() - metaTrees.nFreeCells.get() >= db.maxCells || metaTrees.nDirtyCells.get() >= db.maxDirtyCells) {

          indexUpdate(false, false);
        }
      } finally {
        db.leaveSection();
      }
    }
  }


  /**
   * Moves cu to the previous Item and returns its shared prefix length with the starting key, or
   * -1; cu changes only when an Item qualifies. Round 0 searches from cu, and later rounds search
   * from the predecessor key kept in cuTemp.
   */
  int movePrevious(Cu cu, int plMin, boolean inclusive, IndexPosition ipTemp) throws IOException {

    char[] rawCu = cu.buf;


    if (db.closed) {
      throw new EOFException("file is closed: "+db.path);
    }

    if (db.corrupted) {
      throwCorrupted();
    }

    if (plMin > rawCu[0]) {
      logMessage("pl>cu length, pl="+plMin+" cu.length="+(int) rawCu[0]+"cu="+ Cu.describeChars(rawCu));
    }



    // Keys that sort below every Item have nothing before them.
    if (rawCu[0] <= 1 && (rawCu[0] == 0 || rawCu[1] == 0) ) {
                // cu is less than the least Cursor in the Index
        return -1;
    }

    // The maximum key is searched inclusively, with its last char set to 0xFFFE.
    if (rawCu[0] == Cu.MAX_ITEM_LENGTH && cu.isMaximumSuffix())            // if maxItemLength coordinates
    {
      inclusive = true;
      rawCu[Cu.MAX_ITEM_LENGTH] = (char) 0xFFFE;
    }


    checkFlushThreshold();
    lock();
    Cu cuTemp = Cu.alloc();
    try {


      MetaTree clLeft = db.cellLevels[0].tree;
      int round = 0;

      while(true) {
      int cmpResult = findCell(round == 0 ? cu : cuTemp, ipTemp, 0, false, false, false, "previous");
      // Only the first round may return an inclusive exact hit; later rounds search from a derived
      // key.
      if (cmpResult == rawCu[0] && inclusive && round == 0) {
        ipTemp.cell.cellLock.unlock();
        clLeft.cellPool.unlockRead("prev.exit.x", "");
        return cmpResult;
      }
      // A non-zero offset means an Item precedes the key in this Cell; relocateOffset steps to it
      // and putValue copies it into cuTemp.
      if (ipTemp.offset != 0) {
        ipTemp.relocateOffset();
        ipTemp.putValue(cuTemp);


        clLeft.cellPool.unlockRead("prev.exit", "");
        ipTemp.cell.cellLock.unlock();

        // A candidate that sorts below every Item means there is no previous Item.
        if (cuTemp.buf[0] <= 1 && (cuTemp.buf[0] == 0 || cuTemp.buf[1] == 0)) {
          if (plMin == 0) {
            cuTemp.buf[0] = 0;
          }
          return -1;
        }

        // The candidate qualifies only if it shares at least plMin leading chars with the starting
        // key.
        int ipPl = Cu.commonPrefixLength(cuTemp.buf, rawCu);

        if (ipPl < plMin) {
          return -1;
        }


        cu.copyFrom(cuTemp);

        return ipPl;
      }

      // At offset 0 the previous Item lies in an earlier Cell. findPrevious finds the level-0
      // entry for it, its key goes into cuTemp, and Cu.predecessor steps that key back while
      // keeping plMin chars; a false result ends the search.
      ipTemp.cell.cellLock.unlock();

      Cu cu2 = (round == 0) ? cu : cuTemp;                // use original cu on the first round
      try {
        if (!clLeft.findPrevious(cu2, clLeft.root, ipTemp, inclusive)) {
          logMessage("no LeftMetaParentItem");
        }
        ipTemp.relocateOffset();
        ipTemp.putValue(cuTemp);
        if (!Cu.predecessor(cuTemp.buf, plMin)) {
          return -1;
        }
      }
      finally {
        // The level-0 read lock is released on every round, including when the search fails.
        clLeft.cellPool.unlockRead("prev.loop", "");
      }
      round = 1;
    }
    } finally {
      Cu.dispose(cuTemp);
      unlock();
    }
  }



  /**
   * Adds one Item. Keys below every Item and the full cursor are ignored without error.
   */
  @Override public void insert(Cu cs) throws IOException {

    if (db.closed) {
      throw new EOFException("file is closed: "+db.path);
    }

    if (db.corrupted) {
      throwCorrupted();
    }



    if (!db.writeable) {
      throw new FileNotWriteableException(db.getFileName()+" not writeable");
    }

    if (cs.buf.length < Cu.MAX_ITEM_LENGTH) {
      logMessage("cu too short");
    }

    char firstElement = cs.buf[0];

    if (firstElement <= 1 && (firstElement == 0 || cs.buf[1] == 0))
    {
      return;            // nothing to insert since cu is always less than least item in file
    }

    if (cs.buf[1] == 0xFFFF && cs.compare(Cu.fullCursor) == 0)
    {
      return;
    }
    checkFlushThreshold();
    Cu sp = null;

    try {
      lock();
      // With modification checking on, the search works on a private copy so that a change made to
      // the caller's Cu by another thread is caught by the comparison after the insert.
      if (db.cuModificationChecked) {
        sp = cs;
        cs = Cu.alloc(sp);
      }
      // The search and level-0 insert repeat until the insert reports success; the read lock is
      // released even if either call throws, and the Cell lock after it.
      while (true) {
        boolean inserted;
        try {
          int result = findCell(cs, cs.state, 0, false, false, true, "insert");
          inserted = db.cellLevels[0].insert(cs, -1L, cs.state, result);
        } finally {
          db.cellLevels[0].tree.cellPool.unlockRead("ins.exit", "");
        }
        cs.state.cell.cellLock.unlock();
        if (inserted) {
          if (db.cuModificationChecked && Cu.compareChars(cs.buf, sp.buf) != 0) {
            throw new IllegalArgumentException("Cu was modified by another Thread during insert. original Cu="+sp.toStringWithHex());
          }
          return;
        }
      }
    } finally {
      if (db.cuModificationChecked) {
        Cu.dispose(cs);
      }
      unlock();
    }

  }

  /**
   * A reached size limit is reported with the shared size-limit message; any other corruption with
   * the stored corruption message.
   */
  void throwCorrupted() throws IOException {
    if (db.sizeLimitReached) {
      throw new IOException(DorsaVo.sizeLimitException.getMessage());
    }
    else {
      throw new FileCorruptedException(db.corruptionMessage);
    }
  }

  /**
   * Removes one Item. The guards match insert, and the maximum key is ignored as well.
   */
  @Override public void delete(Cu pos) throws IOException {

      if (db.closed) {
        throw new EOFException("file is closed: "+db.path);
      }

      if (db.corrupted) {
        throwCorrupted();
      }


      if (!db.writeable) {
        throw new FileNotWriteableException(db.getFileName()+" not writeable");
      }

      if (pos.buf.length < Cu.MAX_ITEM_LENGTH) {
        logMessage("cu too short");
      }

      char firstElement = pos.buf[0];

      if (firstElement <= 1 && (firstElement == 0 || pos.buf[1] == 0))
      {
        return;            // nothing to delete since cu is always less than least item in file
      }

      if (pos.buf[0] == Cu.MAX_ITEM_LENGTH && pos.isMaximumSuffix()) {
        return;
      }

      checkFlushThreshold();
      Cu sp = null;

      try {
        lock();
        if (db.cuModificationChecked) {
          sp = pos;
          pos = Cu.alloc(sp);
        }


        // findCell leaves the target Cell locked, so the removal and the dirty marking happen
        // under that lock before both locks are released.
        findCell(pos, pos.state, 0, false, false, true, "delete");

        Cell cell = pos.state.cell;
        cell.removeItem(pos);

        metaTrees.updateDirty(cell, true, false);
        db.cellLevels[0].tree.cellPool.unlockRead("del.exit", "");
        cell.cellLock.unlock();

        if (db.cuModificationChecked && Cu.compareChars(pos.buf, sp.buf) != 0) {
          throw new IllegalArgumentException("Cu was modified by another Thread during delete. original Cu="+sp.toStringWithHex());
        }
      } finally {
        if (db.cuModificationChecked) {
          Cu.dispose(pos);
        }
        unlock();
      }
  }


  /**
   * Deletes all Items within the subspace identified by the given key prefix.
   * @param keyValue the key prefix defining the Items to be deleted.
   * @param isDeletingPrefix passed on to each subspace removal.
   * @throws IOException
   */
  public ItemSpace deleteSubspaceItems(Object keyValue, boolean isDeletingPrefix) throws IOException {
    // pl is the length of the prefix built from keyValue. Each round first tries to drop the
    // subspace with one Cell operation; otherwise the cursor moves to the next Item under the
    // prefix, exclusively on the first round and inclusively once the cursor is longer than pl.
    // Example: prefix "ab" moves exclusively from "ab" to "abc", then inclusively from "abc".
    if (!DorsaVo.doNotUseNewDeleteSubspace) {
        // try-with-resources closes the cursor on each return path.
        try (Cu cursor = Cu.alloc().append(keyValue)) {
            int pl = cursor.length();
            do {
                if (this.removeSubspace(cursor, pl, isDeletingPrefix, null)) {
                    return this;
                }
            } while(this.move(cursor, pl, cursor.length() > pl, true, false) != -1);

            return this;
        }
    } else {
        return (ItemSpace)super.deleteSubspace(keyValue);
    }
  }

  @Override
  public void deleteSubspace(Cu cursor, boolean isDeletingPrefix) throws IOException {
      deleteSubspaceItems(cursor, isDeletingPrefix);
  }

  @Override
  public void update(Cu cursor, int prefixLength) throws IOException {
      this.update(cursor, prefixLength, false);
  }


  /**
   * seekCursor is the caller's key cut to prefixLength, so cursor "abcd" with prefixLength 2 gives
   * "ab". If the Cell cannot replace the subspace with cursor in one step, every Item under the
   * prefix is deleted and cursor is inserted.
   */
  @Override
  public void update(Cu cursor, int prefixLength, boolean isDeletingPrefix) throws IOException {
      Cu seekCursor = Cu.alloc().append(cursor).setLength(prefixLength);
      try {
          if (!this.removeSubspace(seekCursor, prefixLength, isDeletingPrefix, cursor)) {
              this.deleteSubspace(seekCursor, isDeletingPrefix);
              this.insert(cursor);
          }
      } finally {
          seekCursor.dispose();
      }
  }

  /**
   * Returns whether the Cell's replaceOrInsert handled the subspace of pos with pl prefix chars in
   * one step; the full cursor returns true with nothing changed. The Cell is marked dirty even
   * when false is returned.
   */
  private boolean removeSubspace(Cu pos, int pl, boolean full, Cu data) throws IOException {

    if (db.closed) {
      throw new EOFException("file is closed: "+db.path);
    }

    if (db.corrupted) {
      throwCorrupted();
    }



    if (!db.writeable) {
      throw new FileNotWriteableException(db.getFileName()+" not writeable");
    }

    if (pos.buf.length < Cu.MAX_ITEM_LENGTH) {
      logMessage("cu too short");
    }



    if (pos.buf[1] == 0xFFFF && pos.compare(Cu.fullCursor) == 0)
    {
      return true;
    }
    checkFlushThreshold();


    lock();
    try {
      findCell(pos, pos.state, 0, false, false, true, "delss");
      Cell cell = pos.state.cell;
      try {

        if (cell.replaceOrInsert(pos, pl, full, data)) {
          return true;
        }
        else {
          return false;
        }
      }
      finally {
        // The Cell is marked dirty and unlocked before the level-0 read lock is released.
        metaTrees.updateDirty(cell, true, false);
        cell.cellLock.unlock();
        db.cellLevels[0].tree.cellPool.unlockRead("delss.exit", "");
      }
    }
    finally {
      unlock();
    }
  }


  @Override
  public boolean first(Cu pos, int plMin) throws IOException {
    return moveForward(pos, plMin, true, pos.state) != -1;
  }

  @Override
  public boolean next(Cu pos, int plMin) throws IOException {
    return moveForward(pos, plMin, false, pos.state) != -1;
  }


  /**
   * Finds the Cell containing, or before, cu at firstLevel, splitting off and reading Cells on the way as needed.
   * On return the Cell in ipOut is locked and the cellPool of firstLevel is read-locked; both must be released after use.
   * @param cu the Cursor to find.
   * @param ipOut receives the position found.
   * @param firstLevel the tree level to find the Cell at.
   * @return the result of the search at firstLevel.
   */
  int findCell(Cu cu, IndexPosition ipOut, int firstLevel, boolean returnClean, boolean poke2, boolean poke3, String reason) throws FileCorruptedException {
    // Each outer round restarts the climb from firstLevel, so Cells read or created in one round
    // are found by the next.
    char[] rawCu = cu.buf;
    while(true) {
      if (rawCu == null) {
        logMessage("null cu");
      }

      int level = firstLevel;
      CopyOnWriteLock readLock = null;
      int cmpResult = 0;

      // Each level is read-locked and searched; -2 means the level could not resolve the key, so
      // its lock is released and the next level up is tried.
      while (level < db.levelCount) {

        BMetaTree metaTree = db.cellLevels[level];

        readLock = metaTree.tree.cellPool;
        readLock.lockRead(reason, "fio.inner");
        try {
          cmpResult = metaTree.find(cu, ipOut, metaTree.tree.root);
        } catch (OutOfMemoryError e) {
          readLock.unlockRead(reason, "fio.inner oom");
          throw e;
        } catch (RuntimeException e) {
          readLock.unlockRead(reason, "fio.inner exc");
          throw e;
        }
        if (cmpResult != -2) {
          break;
        }
        readLock.unlockRead(reason, "fio.inner");
        ++level;
      }

      // Running out of levels, and a null Cell, are both reported through reportValidityError,
      // which hands the message to db.throwFileError.
      if (level >= db.levelCount) {
        reportValidityError("level >= db.levelCount", null, readLock);
      }

      Cell cl = ipOut.cell;

      if (cl == null) {
        reportValidityError("null Cell found", cl, readLock);
      }


      // A non-negative result means a Cell was found at this level. At the requested level it is
      // returned with both locks held, except that with overlapping commits a level-0 write search
      // (poke3 set, poke2 clear) waits for the active writer first and then retries.
      if (cmpResult >= 0) {
        if (!ipOut.cell.bCell) {
          reportValidityError("!clB.isBCell", ipOut.cell, readLock);
        }

        if (ipOut.cell.pending) {
          reportValidityError("clB.isFree", ipOut.cell, readLock);
        }

        if (!db.overlappingCommits)
        {
          if (level == firstLevel) {
            return cmpResult;
          }
        }
        else {
          if (level == firstLevel)
          {
            if (level == 0 && poke3 && !poke2 && db.writerActive.get())
            {
              readLock.unlockRead(reason, "fio.waitcom");
              waitForCommit();
              continue;
            }
            else {
              return cmpResult;
            }
          }
        }

        if (level < firstLevel) {
          reportValidityError("level<desiredLevel", null, readLock);
        }

                        // found at a higher level: split off the child Cell, read it and search again
        if (cmpResult == rawCu[0]) {
          ipOut.refreshOffset();
        }

        Cell clOld = ipOut.cell;
        Cell clNew = null;

        BMetaTree metaTree0 = db.cellLevels[firstLevel];

        try {
          if (DorsaVo.useCircularLog) {
            metaTree0.tree.log.log(metaTree0.tree.root.cellNum, "mcp before", "root", "", (int) metaTree0.tree.root.modCount, 0);
          }

          clNew = makeChildPair(ipOut, level);

          if (DorsaVo.useCircularLog) {
            metaTree0.tree.log.log(metaTree0.tree.root.cellNum, "mcp after", "root", "", (int) metaTree0.tree.root.modCount, 0);
          }

        }
        finally {
          // The parent Cell and the read lock are released even if makeChildPair throws; the new
          // child stays locked until it has been read.
          clOld.cellLock.unlock(); // unlock the Cell originally split

          readLock.unlockRead(reason, "fio.readcell");

          if (DorsaVo.useCircularLog) {
            metaTree0.tree.log.log(clNew.cellNum, "fio", "readcell", "", clNew.level, 0);
          }

        }
        try {
          readCell(clNew, returnClean);

        }
        finally {
          metaTrees.unmarkCell(clNew);

          if (DorsaVo.useCircularLog) {
            metaTree0.tree.log.log(clNew.cellNum, "fio", "after", "read", clNew.level,0);
          }

          clNew.cellLock.unlock();
        }
        continue;
      }


                      // no Cell in memory yet: read it and try again
      if (!cl.bCell) {
        reportValidityError("!clB.isBCell", cl, readLock);
      }

      if (cl.pending) {
        reportValidityError("clB.isFree", cl, readLock);
      }

      if (cl.fileOffset <= 0) {
        reportValidityError("fileOff <= 0", cl, readLock);
      }

      readLock.unlockRead(reason, "fio.outer");

      readCell(cl, returnClean);

      metaTrees.unmarkCell(cl);

      cl.cellLock.unlock();
    }

  }

  /**
   * Waits for the queued read of the Cell to finish, then unmarks it in the cache.
   */
  private void releaseCell(Cell caller, boolean nested) {
    db.cellStore.awaitCell(caller, db.commitInProgress.get());
    metaTrees.unmarkCell(caller);
  }

  /* ************************************* DORSAVO READ/WRITE METHODS ************************************************* */

  /**
   * Reads the Cell from the file, either directly or through the read queue.
   * Unless nested, this accessor's lock is released while reading.
   */
  void readCell(Cell memoryCell, boolean nested) throws FileCorruptedException {
    // With overlapping reads the Cell is read directly. Unless nested, the accessor lock is
    // dropped and the modification monitor taken for the read, then both are restored in reverse
    // order in the finally. Otherwise the read is queued and awaited.
    if (DorsaVo.overlappingReads) {
      try {
        if (!nested) {
          unlock();
          db.cuModificationMonitor.acquire();
        }
        db.cellStore.readCellFromFile(memoryCell);
      } catch(IOException ex) {
        db.corrupted = true;
        db.corruptionMessage = db.path+": file corrupted. ("+ex.getMessage()+")";
        throw new FileCorruptedException(db.corruptionMessage);
      }
      finally {
        if (!nested) {
          db.cuModificationMonitor.release();
          lock();
        }
      }
    }
    else {
      db.cellStore.queueRead(memoryCell);
      releaseCell(memoryCell, nested);
    }
  }


  /* ************************************* PHYSICAL BTREE MAINTENANCE ************************************************* */


  /**
   * Splits off the child Cell for the Item at ip and indexes it in the tree one level down.
   *
   * @param ip IndexPosition containing the parent Cell and index.
   * @param level level of the parent Cell.
   * @return the child Cell, locked.
   */
  Cell makeChildPair(IndexPosition ip, int level) {
    // The child is reached through the Item before the insertion point itemIndex. Its key and file
    // pointer are taken from there.
    ++db.pendingCount;

    if (level <= 0) {
        logMessage("level<=0");
    }


    Cell clParent = ip.cell;
    int itemIndex = ip.offset;

    if (itemIndex == 0) {
      clParent.validityTest(0, true);
      logMessage("makeChildPair: ip.off==0");
    }

    if (clParent.level != level) {
      logMessage("bad clB level");
    }

    // The new child gets the parent's data length as its spare length, except that a child at
    // level 0 gets 0.
    int spareLength = clParent.getDataLen();

    if(level - 1 == 0) {
      spareLength = 0;
    }
    BMetaTree clbMetaTreeN = db.cellLevels[level];
    BMetaTree clbMetaTreeNMinus1 = db.cellLevels[level - 1];
    // The child's lower bound and file position are taken from the entry before itemIndex;
    // itemIndex 0 has no such entry and is reported.
    ip.offset = clParent.prevOff(itemIndex);


    Cu ritemKey = Cu.alloc();
    ip.putValue(ritemKey);

    long fileOffset = ip.getPosition();
    Cu saveKey = Cu.alloc(ritemKey);

    try {
    while (true) {

      // All changes to the level below are made under its write lock, which is released on every
      // pass, retries included.
      clbMetaTreeNMinus1.tree.cellPool.lockWrite("mcp.top", "");
      try {
          Cell xiclBNewRoot = clbMetaTreeNMinus1.tree.root;

          Cell clTemp;

          boolean exact = clbMetaTreeNMinus1.tree.findFrom(ritemKey, ip, xiclBNewRoot);


          // Three cases: no entry for the key allocates and indexes a new locked child; an entry
          // with a Cell number reuses that Cell; an entry without one (-1) allocates a Cell as in
          // the first case.
          if (!exact) {
            clTemp = metaTrees.allocateCell(spareLength, level-1, fileOffset);
            clTemp.cellLock.lock();

            xiclBNewRoot = clbMetaTreeNMinus1.tree.insertAndGrow(ritemKey, clTemp, xiclBNewRoot);
            if (DorsaVo.useCircularLog) {
              clbMetaTreeNMinus1.tree.log.log(clTemp.cellNum, "mcp", "left", "!exact", (int) clTemp.modCount, 0);
            }

          }

          else {
            int cn = ip.getLength();

            if (cn != -1) {

              clTemp = metaTrees.getCell(cn);

              if (fileOffset != clTemp.fileOffset) {
                logMessage("inconsistent fileOff");
              }

              if (clTemp.level != level-1) {
                logMessage("inconsistent child level: "+clTemp.level+" :"+(level-1));
              }

              // tryLock is used because the write lock is held; on failure the finally releases
              // the write lock and the loop starts the lookup again.
              if (!clTemp.cellLock.tryLock()) {
                if (DorsaVo.useCircularLog) {
                  clbMetaTreeNMinus1.tree.log.log(clTemp.cellNum, "mcp", "left there", "tryfail", (int) clTemp.modCount, 0);
                }
                continue;                    // retry
              }
              else {
                if (DorsaVo.useCircularLog) {
                  clbMetaTreeNMinus1.tree.log.log(clTemp.cellNum, "mcp", "left there", "trygud", (int) clTemp.modCount, 0);
                }

              }
            }
            else {
                clTemp = metaTrees.allocateCell(spareLength, level-1, fileOffset);
                clTemp.cellLock.lock();

                xiclBNewRoot = clbMetaTreeNMinus1.tree.insertAndGrow(ritemKey, clTemp, xiclBNewRoot);

                if (DorsaVo.useCircularLog) {
                  clbMetaTreeNMinus1.tree.log.log(clTemp.cellNum, "mcp", "left there", "cn null", (int) clTemp.modCount, 0);
                }

            }
          }

          // The child's upper bound is the parent Item at itemIndex, unless that Item carries the
          // maximum suffix, in which case the next key is taken from the parent level's tree.
          if (!clParent.hasMaxSuffix(itemIndex))
          {
            if (DorsaVo.useCircularLog) {
              clbMetaTreeNMinus1.tree.log.log(clTemp.cellNum, "mcp", "ritem", "!end", (int) clTemp.modCount, 0);
            }
            clParent.expandItem(ritemKey, itemIndex);
          }

          else {

            if (DorsaVo.useCircularLog) {
              clbMetaTreeNMinus1.tree.log.log(clTemp.cellNum, "mcp", "ritem", "end", (int) clTemp.modCount, 0);
            }

                                                  // the right item is the last one: take its key from the parent level
            if (clbMetaTreeN.tree.seekAtLeast(ritemKey, 0, clbMetaTreeN.tree.root, ritemKey.state, true) == -1) {
              logMessage("end of metaTree: no RMPI");
            }
            ritemKey.state.removeValue(ritemKey);

          }

          // An entry with no Cell is added at the upper bound if missing, so the child's key range
          // is closed on both sides, and the updated root is then published.
          if (!clbMetaTreeNMinus1.tree.findFrom(ritemKey, ritemKey.state, xiclBNewRoot)) {
            xiclBNewRoot = clbMetaTreeNMinus1.tree.insertAndGrow(ritemKey, (Cell)null, xiclBNewRoot);
          }
          clbMetaTreeNMinus1.tree.root = xiclBNewRoot;

        return clTemp;

      }
      finally {
        clbMetaTreeNMinus1.tree.cellPool.unlockWrite("mcp.bottom", "");
      }
    }
    } finally {
      ritemKey.dispose();
      saveKey.dispose();
    }
  }

  /**
   * Estimates how far cu lies through the file; the full cursor maps to Long.MAX_VALUE, and any
   * dirty Cells first cause a hard-flush index update. Example: level-0 offset 50 of end 100 gives
   * 50*3331/100 = 1665; at level 1, non-exact entry number 3 becomes 2, and with 10 Items 1665 +
   * 2*3331 = 8327 scales to 8327*222/10 = 184859, while the multiplier grows to 739482.
   */
  long getPosition(Cu cu) throws IOException {

    if (cu.equals(Cu.fullCursor)) {
      return Long.MAX_VALUE;
    }

    if (metaTrees.getDirtyCellCount() > 0) {

      indexUpdate(false, true);
    }


    IndexPosition ipTemp = new IndexPosition();
    long absPosition = 0;
    long multiplier = 3331;
    for (int treeNum = 0; treeNum < db.levelCount; treeNum++)
    {
      try {
        int cmp = findCell(cu, ipTemp, treeNum, true, false, false, "gpos");

        // The result stops at the first level whose Cell is simple-empty and passes checkCursor;
        // that level's read lock and Cell lock are released in the finally.
        boolean exactMatch = cmp == cu.length();
        boolean complete = ipTemp.cell.isSimpleEmpty() && ipTemp.cell.checkCursor();

        if (treeNum == 0) {
          absPosition = ipTemp.offset;
          if (complete) {
            return absPosition;
          }

          absPosition = absPosition*3331/ipTemp.cell.getEnd();
        }

        else {
          int index = ipTemp.cell.getNumber(ipTemp.offset);
          // Without an exact match the entry number is reduced by one, so only the entries before
          // the key are counted.
          if (index > 0 && !exactMatch) --index;
          int availableItems = ipTemp.cell.itemCount();


          absPosition += index*multiplier;
          if (complete) {
            return absPosition;
          }

          absPosition = absPosition*222/availableItems;
          multiplier *= 222;
        }
      } finally {
        db.cellLevels[treeNum].tree.cellPool.unlockRead("gAbsPos", "exit");
        ipTemp.cell.cellLock.unlock();
      }
    }
    return absPosition;
  }


  /**
   * Runs with no accessor lock taken here. For each level, the entry at or after cursor (head)
   * names the Left Cell, and the entry after it (seek) gives prevCursor, the upper bound of Left;
   * each round either skips, frees, merges, writes or deletes one pair and then advances cursor.
   */
  void indexUpdate(boolean verbose, boolean hardFlush) throws IOException {

    Cu cursor = Cu.alloc();
    Cu prevCursor = Cu.alloc();
    IndexPosition head = new IndexPosition();
    IndexPosition seek = new IndexPosition();
    IndexPosition parentSeek = new IndexPosition();

    try {


      if (CellStore.traceWaterfall) {
        System.out.println("\n******* IndexUpdate ********");
      }
      if (printIuTime) {
        long now = System.currentTimeMillis();
        logLine("IU start t="+(now - lastIuTime));
        lastIuTime = now;
      }

      // The number of allocated Cells above minCells, floored at 0, is handed to advanceClock.
      // Example: 500 Cells, 20 free and minCells 400 give 80.
      int nCellsToPreempt = metaTrees.getCellCount() - metaTrees.getFreeCellCount() - db.minCells;

      if (nCellsToPreempt < 0) {
        nCellsToPreempt = 0;
      }


      if (hardFlush) {
        logLine("IndexUpdate: nCellsToPreempt="+nCellsToPreempt+
                        " nAllocatedCells="+(metaTrees.getCellCount() - metaTrees.getFreeCellCount())+
                        " minAllocatedCells="+db.minCells+
                        " freeCells="+metaTrees.getFreeCellCount()+
                        " BCells="+metaTrees.getAllocatedCellCount()+
                        " fileLen="+db.freeList.endOffset);
      }


      metaTrees.advanceClock(nCellsToPreempt);


      for (int treeNum = 0; treeNum < db.levelCount; treeNum++)
      {
        if (verbose) {
          logLine("******** IU bMetaTree loop level="+treeNum+"********");
        }
        // The loop over levels stops at the first level for which adjustRootLevel reports false.
        if (!adjustRootLevel(treeNum, verbose)) {
          break;
        }

        cursor.copyFrom(Cu.emptyCursor);

        BMetaTree bMetaTree = db.cellLevels[treeNum];
        Cell root;
        Cell Left = null;
        boolean fetchNext = true;
        boolean bLeftValid = true;

        bMetaTree.tree.cellPool.lockWrite("iu.top", "");
          while (true) {
            ++loopCount;

            root = bMetaTree.tree.root;

            if (CellStore.traceWaterfall) {
              System.out.println("IU Iteration");
            }
            if (trace) {
              logLine("top of bmt scan loop: nLoops="+loopCount);
            }

            if (fetchNext) {
              if (bLeftValid) {
                if (bMetaTree.tree.seekAtLeast(cursor, 0, root, head, false) == -1) {
                  bMetaTree.tree.checkValidity(0, true);
                  logMessage("after InfItem");
                }
              }

              else {
                head.cell = seek.cell;
                head.offset = seek.offset;
              }

              seek.cell = head.cell;
              seek.offset = head.offset;
              seek.refreshOffset();

              // When head has no following position in its Cell, the tree is searched from cursor
              // for the next entry; -1 ends this level and releases the write lock. Otherwise
              // removeValue loads prevCursor from seek.
              if (seek.isNull()) {
                prevCursor.copyFrom(cursor);
                if (bMetaTree.tree.seekAtLeast(prevCursor, 0, root, seek, true) == -1) {
                  bMetaTree.tree.cellPool.unlockWrite("iu.donebmt", "");
                  break;
                }
              }

              else {
                seek.removeValue(prevCursor);
              }
            }
            fetchNext = true;
            bLeftValid = true;


            int cnLeft = head.getLength();
            int cnRight = seek.getLength();

            // Both entries without Cells, and not at the maximum key, form an empty pair that is
            // deleted copy-on-write.
            if (cnLeft != -1 || cnRight != -1 || prevCursor.isMaximumSuffix()) {

              if (cnLeft == -1) {
                ++skipEmptyCount;

                if (trace) {
                  logLine("skipping empty cell");
                }

                cursor.copyFrom(prevCursor);
                continue;
              }



              // The write lock is dropped while pending writes finish and then retaken.
              bMetaTree.tree.cellPool.unlockWrite("iu.iowait", "");
              try {
                db.cellStore.waitForWrites();
              }
              finally {
                bMetaTree.tree.cellPool.lockWrite("iu.iowait", "");
              }

              Left = metaTrees.getCell(cnLeft);
              Left.cellLock.lock();

              boolean markedForEviction = metaTrees.isMarkedForEviction(Left);

              if (!Left.inMemory) {
                ++skipEmptyCount;
                if (trace) {
                  logLine("skipping empty cell");
                }
                cursor.copyFrom(prevCursor);
                Left.cellLock.unlock();
                continue;
              }

              // A clean Cell marked for eviction is freed and its entry set to -1; cursor is not
              // advanced, so the next round finds the same entry, now without a Cell.
              if (!Left.dirty && markedForEviction) {
                ++freeCellCount;
                if (trace) {
                  logLine("freeing cell");
                }
                if (DorsaVo.noisyIndexUpdate) {
                  logLine("dorsavo: freeing cell clNum="+Left.cellNum+" fo="+Left.fileOffset+" cu="+cursor);
                }
                metaTrees.freeCell(Left);
                head.setValueAt(-1);
                continue;
              }


              // Every true return from mergeCells has already released Left's lock; on false the
              // lock is still held for the steps below.
              if (cnRight != -1 || Left.isLastItemAtEnd() && !prevCursor.isMaximumSuffix()) {
                ++mergeAttemptCount;
                if (trace) {
                  logLine("trying to merge");
                }

                if (mergeCells(Left, cursor, prevCursor, cnRight, treeNum)) {
                  continue;
                }
              }





              if (!Left.dirty) {
                cursor.copyFrom(prevCursor);
                Left.cellLock.unlock();
                continue;
              }

                    // realloc

              ++reallocCount;
              if (trace) {
                logLine("re-alloc of cell, find at bparent, insert bparent, write cell");
              }


              // Left is freed and written, its new file offset is indexed under cursor one level
              // up, then the write is queued and awaited before Left is unlocked and the scan
              // advances.
              db.freeCell(Left);
              db.writeCell(Left);

              try {

                int plRight = findCell(cursor, parentSeek, treeNum + 1, true, true, true, "iu.ins.upper");

                if (parentSeek.cell.level != treeNum + 1) {
                  logMessage("bad BCell level");
                }

                db.cellLevels[treeNum + 1].insert(cursor, Left.fileOffset, parentSeek, plRight);
              }
              finally {
                // The parent Cell lock and the upper level's read lock are released even if the
                // insert throws.
                parentSeek.cell.cellLock.unlock();
                db.cellLevels[treeNum + 1].tree.cellPool.unlockRead("iu.fio", "");
              }

              db.cellStore.queueWrite(Left);
              db.cellStore.awaitCell(Left, false);
              metaTrees.unmarkCell(Left);
              Left.cellLock.unlock();
              cursor.copyFrom(prevCursor);
            }

            else {
              ++emptyPairCount;
              if (trace) {
                logLine("deleting empty pair");
              }

              bMetaTree.tree.deleteCopyOnWrite(prevCursor);

            }
          }
      }
      if (DorsaVo.noisyIndexUpdate || trace || CellStore.traceWaterfall) {
        logLine("IU done(" + iuDoneCount++ + "):" +
                " nAllocs=" + DorsaVo.cellsWritten +
                " nFrees=" + DorsaVo.cellsFreed +
                " nAllocatedCells=" + (metaTrees.getCellCount() - metaTrees.getFreeCellCount()) +
                " nDirtyCells=" + metaTrees.getDirtyCellCount() +
                " nLoops=" + loopCount +
                "\r\nnDeleteEmptyPairs=" + emptyPairCount + " nSkipEmptyCells=" + skipEmptyCount + " nFreePreemptableCells=" + freeCellCount + " nMergeAttempts=" + mergeAttemptCount +
                "\r\nnNextCellFindsForMergeAttempt=" + nextCellFindCount +
                " nBParentBMTFindsForMerge=" + bParentFindCount +
                " nReadBParentForMerge=" + readBParentCount +
                " nMerges=" + mergeCount +
                " nReallocAndIndexInBParent=" + reallocCount);
      }
    }
    finally {
      if (printIuTime) {
        long now = System.currentTimeMillis();
        double duration = (now - lastIuTime)/1000D;
        logLine("IU end t="+(now - lastIuTime)+" duration="+duration);
        lastIuTime = now;
      }

      // Only the pooled cursors need returning; the positions are plain objects.
      cursor.dispose();
      prevCursor.dispose();
    }
  }


  /**
   * Adds a tree level above treeNum when treeNum is the top level, and shrinks the levels above treeNum + 1.
   * @param treeNum the tree level being updated.
   * @param verbose flag to cause additional logging.
   * @return false if the level has no first Cell, else true.
   * @throws IOException
   */
  boolean adjustRootLevel(int treeNum, boolean verbose) throws IOException {
    try {
      db.secondaryLock.lock();
      BMetaTree bmt = db.cellLevels[treeNum];
      IndexPosition ipEmpty2 = new IndexPosition();

      Cell root = bmt.tree.root;

      if (!bmt.tree.findFrom(Cu.emptyCursor, ipEmpty2, root)) {
        logMessage("no zeroCursor");
      }
      if (!bmt.tree.findFrom(Cu.fullCursor, ipEmpty2, root)) {
        ipEmpty2.cell.validityTest(0, true);
        logMessage("no infinityCursor");
      }

      if (ipEmpty2.getLength() != -1) {
        ipEmpty2.cell.validityTest(0, true);
        logMessage("infinityCursor without NULL_CELLNUM");
      }

      // Only the top level grows the array, by one level whose new root Cell has a data length of
      // 4 and no file offset (-1).
      if (treeNum >= db.levelCount - 1) {

        if (treeNum > db.levelCount - 1) {
          logMessage("multi-level root growth");
        }


        Cell clbNewRootLevel = metaTrees.allocateCell(4, treeNum + 1, -1);

        clbNewRootLevel.clearAll();

        db.cellLevels[db.levelCount++] = new BMetaTree(metaTrees, clbNewRootLevel, db.circularLog, treeNum + 1);

        if (verbose) {
          logLine("Extended bMetaTrees[]. level=" + treeNum + " db.levelCount=" + db.levelCount+
                          " clHigherLevel=" + clbNewRootLevel);
        }
      }
      Cell clbExtraTopLevel;
      try {
        clbExtraTopLevel = bmt.findFirstCell(root);
      } catch (RuntimeException e) {
        e.printStackTrace();
        logLine("level="+treeNum+" db.levelCount="+db.levelCount);
        throw e;
      }

      if (clbExtraTopLevel == null) {
        return false;
      }

      // A dirty first Cell invalidates the root Cells above it: each one that still has a file
      // offset is freed and its offset set to -1.
      if (clbExtraTopLevel.dirty) {
        for (int i = treeNum + 1; i < db.levelCount; ++i) {
          Cell clbExtraRoot = db.cellLevels[i].findFirstCell(db.cellLevels[i].tree.root);
          if (clbExtraRoot == null) {
            logLine("IU: freeing upper root Cells, clbExtraRoot==null: nBMetaTrees="+db.levelCount+" i="+i);
            continue;
          }
          else {
            if (clbExtraRoot.getFileOffset() == -1) {
              continue;
            }
          }
          db.freeCell(clbExtraRoot);
          clbExtraRoot.setFileOffset(-1);
        }
      }

      // Levels above treeNum + 1 are dropped. Example: levelCount 5 and treeNum 1 drop levels 4
      // and 3, leaving levelCount 3.
      while (treeNum + 1 < db.levelCount - 1) {
        db.cellLevels[db.levelCount - 1].dispose();
        db.cellLevels[db.levelCount - 1] = null;
        db.levelCount--;
        if (verbose) {
          logLine("Shrinking bMetaTrees[]: level=" + treeNum + " new nBMetaTrees=" + db.levelCount);
        }
      }

      // A dirty first Cell is written and awaited, and its file offset becomes the db root
      // pointer.
      if (clbExtraTopLevel.dirty) {
        db.freeCell(clbExtraTopLevel);
        db.writeCell(clbExtraTopLevel);

        db.cellStore.queueWrite(clbExtraTopLevel);

        db.cellStore.waitForWrites();

        metaTrees.unmarkCell(clbExtraTopLevel);

        db.rootPointer = clbExtraTopLevel.fileOffset;
      }
      return true;
    }
    finally {
      db.secondaryLock.unlock();
    }
  }




  /**
   * Returns true when the scan should re-examine its position (merge done, or a Cell read or
   * skipped), having released ipLeft's lock; returns false with ipLeft still locked when no merge
   * is possible.
   */
  boolean mergeCells(Cell ipLeft, Cu seek1, Cu seek2, int cnRight, int treeNum) throws FileCorruptedException, IOException
  {
                // merge ipLeft with the Cell to its right

    if (cnRight == -1) {

      if (trace)
        logLine("finding next cell for merge attempt");
      IndexPosition ipBRightParent = new IndexPosition();

      // No Cell to the right is known. The write lock is swapped for a findCell at this level so
      // that Cell gets read, then everything is released and the write lock retaken.
      db.cellLevels[treeNum].tree.cellPool.unlockWrite("iu.merge.1a", "");

      findCell(seek2, ipBRightParent, treeNum, true, true, true, "iu.merge.1b");


      ipBRightParent.cell.cellLock.unlock();
      db.cellLevels[treeNum].tree.cellPool.unlockRead("iu.merge.1c", "");

      ipLeft.cellLock.unlock();

      db.cellLevels[treeNum].tree.cellPool.lockWrite("iu.merge.1d", "");
      return true;
    }



    Cell cellRight = metaTrees.getCell(cnRight);

    // beginFlush is paired with endFlush in the finally, which also unlocks cellRight on every
    // path.
    db.cellLevels[treeNum].tree.cellPool.beginFlush();

    if (cellRight.cellLock.isHeldExclusively()) {
      logLine("clBNext.lock.isLockedExclusively()");
    }
    cellRight.cellLock.lock();
    try {
      // A Cell on the right that is not in memory is skipped by copying seek2 into seek1, so the
      // scan moves past it.
      if (!cellRight.inMemory) {
        Cu.copyChars(seek1.buf, seek2.buf);
        ipLeft.cellLock.unlock();
        return true;
      }

      if (ipLeft.chain != null) {
        ipLeft.cellLock.unlock();
        return true;
      }

      if (!ipLeft.canMerge(cellRight)) {
        return false;
      }

      if (trace) {
        logLine("can merge");
      }

      if (DorsaVo.noisyIndexUpdate) {
        logLine("merging cell cu="+seek1+" cuNext="+seek2);
      }

      ++bParentFindCount;

      IndexPosition ipRightParent = new IndexPosition();
      BMetaTree aBMetaTree = db.cellLevels[treeNum + 1];

      // The entry for seek2 is looked up one level up. A negative result means that parent Cell
      // must be read first; the lock is released only for -1.
      int plRight = aBMetaTree.find(seek2, ipRightParent, aBMetaTree.tree.root);

      if (plRight < 0) {
                                            // parent Cell not in memory: read it and let the scan try again
        if (plRight == -1) {
          ipRightParent.cell.cellLock.unlock();
        }

        ++readBParentCount;

        if (DorsaVo.noisyIndexUpdate) {
          logLine("dorsavo: reading bcell for merge cell: cu="+ Cu.describeChars(seek1.buf));
        }

        try {
          findCell(seek2, ipRightParent, treeNum + 1, true, true, true, "iu.merge.2");
        }
        finally {
          ipRightParent.cell.cellLock.unlock();
          ipLeft.cellLock.unlock();
          db.cellLevels[treeNum + 1].tree.cellPool.unlockRead("iu.merge.3", "");
        }
        return true;
      }

      // Merging needs a real preceding entry in the parent Cell (offset above 0) and a dirty db;
      // otherwise false is returned.
      if (ipRightParent.offset <= 0 || !db.isDirty()) {
        ipRightParent.cell.cellLock.unlock();
        return false;
      }

      if (DorsaVo.noisyIndexUpdate || trace) {
        logLine("doing merge: cu="+seek1+" cuNext="+seek2);
      }

      // After the merge, the right Cell's entry is removed from this level's tree and from the
      // parent Cell, the right Cell is freed, and both the parent Cell and ipLeft are marked
      // dirty.
      ipLeft.merge(cellRight);

      ++mergeCount;
      if (DorsaVo.noisyIndexUpdate || trace) {
        logLine("merge done: level="+treeNum);
      }

      db.cellLevels[treeNum].tree.deleteCopyOnWrite(seek2);
      if (db.cellLevels[treeNum].tree.cellPool.readDepth() != 0)
        logLine("readDepth != 0");
      ipRightParent.cell.removeItem(seek2);

      if (ipRightParent.cell.hasItem(seek2)) {
        logMessage("merge del ipbp");
      }


      db.freeCell(cellRight);

      metaTrees.updateDirty(ipRightParent.cell, true, false);

      if (DorsaVo.noisyIndexUpdate || trace) {
        logLine("ipBNextParent.cl ="+ipRightParent.cell);
      }

      ipRightParent.cell.cellLock.unlock();

      metaTrees.updateDirty(ipLeft, true, false);
      db.cellLevels[treeNum].tree.cellPool.freeCell(cellRight);
      ipLeft.cellLock.unlock();
      return true;
    }
    finally {
      db.cellLevels[treeNum].tree.cellPool.endFlush();

      cellRight.cellLock.unlock();
    }
  }

  /**
   * While a writer is active, the db section is left so the writer can proceed, writerActive is
   * checked again under writerDoneLock before waiting, and the section is re-entered in the
   * finally. An interrupt only repeats the check.
   */
  private void waitForCommit() {
    if (db.overlappingCommits) {
      while (db.writerActive.get()) {
        try {
          db.leaveSection();
          synchronized (db.writerDoneLock) {
            if (db.writerActive.get()) {
              db.writerDoneLock.wait();
            }
          }
        } catch (InterruptedException e) {
        } finally {
          db.enterSection();
        }
      }
    }
  }

  @Override
  public void close() throws IOException {
    db.close();
  }

  @Override
  public boolean isClosed() {
    return db.isClosed();
  }

  @Override
  public void flush() throws IOException {
    db.flush();
  }


  /**
   * The Cell lock and the read lock are both released, and the dumps printed, before the message
   * is passed to logMessage.
   */
  private void reportValidityError(String s, Cell clB, CopyOnWriteLock lock) {
    if (clB != null) {
      logLine("cl:");
      clB.cellLock.unlock();
      clB.validityTest(0, true);
    }
    logLine("BMetaTree:");
    db.validityTest(false, true, false);
    lock.unlockRead(s, "");
    logMessage(s);
  }

  /**
   * Every check in this class that calls logMessage goes to db.throwFileError rather than only
   * printing.
   */
  private void logMessage(String message) {
    db.throwFileError(message);

  }

  /**
   * Validates each level in turn from level 0, with logging only when verbose.
   */
  void validateAll(boolean verbose, boolean proofreadIndex, boolean deleteOnLose) {
    for (int i = 0; i < db.levelCount; ++i) {
      if (verbose)
        System.out.println("****** BMETATREE["+i+"] ******");
      db.cellLevels[i].validate(0, verbose, i, proofreadIndex, deleteOnLose);
    }
  }

  /**
   * Prefixes each line with the current thread name, so output from concurrent accessors can be
   * told apart.
   */
  final private static void logLine(Object line) {
    System.out.println(Thread.currentThread().getName()+" "+line);
  }

  /**
   * The Object key is handled by deleteSubspaceItems, which returns this accessor.
   */
  @Override
  public ItemOutput deleteSubspace(Object varLengthKey, boolean isDeletingPrefix) throws IOException {
    return this.deleteSubspaceItems(varLengthKey, isDeletingPrefix);
  }
}
