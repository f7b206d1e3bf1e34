package com.dorsavo;

// MetaTree mapping Items to the BCells that hold them

class BMetaTree
{

  /**
   * Builds the empty MetaTree, then adds the Item for the initial BCell info with no Cell
   * attached.
   */
  BMetaTree(CellSpace cellSpace, Cell cLInitial, Cu cuInitialBCellInfo, CircularLog clog, int level) {

    this(cellSpace, cLInitial, clog, level);

    // now insert the initial Item
    tree.insertSplittingRoot(cuInitialBCellInfo, null);
  }

  /**
   * cLInitial must be simple-empty or this fails; it becomes the BCell under the empty cursor, and
   * the full cursor gets a MetaItem with no Cell.
   */
  BMetaTree(CellSpace cellSpace, Cell cLInitial, CircularLog clog, int level) {

    this.cellSpace=cellSpace;

    if(!cLInitial.isSimpleEmpty()) fail("bad initialBCell");

    tree=new MetaTree(cellSpace, clog, level);

    // Marked in memory and unlinked from any ring before the MetaTree refers to it.
    cLInitial.inMemory=true;
    cLInitial.unlink();

    tree.insertSplittingRoot(Cu.emptyCursor, cLInitial);


    // insert the ZeroItem as MetaItem for next higher Level
    tree.insertSplittingRoot(Cu.fullCursor, null);
  }

  static long limit=2000000;

  /**
   * Returns the number of the cell to lock, -2 when the MetaItem holds no cell number, or -1 when
   * the BCell is not in memory or under io; on -1, cellLock of the BCell is still held.
   */
  int find(Cu cu, IndexPosition ip, Cell cell)
  {
  	try
  	{

    // find the MetaItem in MetaTree

    if(!tree.findPrevious(cu, cell, ip, true)) {
      // The zero Item is always present after construction, so nothing can sort before it.
      ip.cell.validityTest(0, true);
      fail("before zero Item: ip="+ip);
    }

    if(ip.cell.bCell) fail("BMT.find: ip.cl.isBCell");

    if(ip.cell.pending) fail("BMT.find: if");

    int n=ip.cell.getNumberBefore(ip.offset);

    if(n==-1) return -2;

	  // get the BCell
	  if(com.dorsavo.DorsaVo.useCircularLog && n>=this.cellSpace.getCellCount()) {
        tree.log.dumpForBug(n, this.cellSpace.getCellCount(), ip, tree); }

	  final Cell clB=this.cellSpace.getCell(n);

	  ip.assign(clB, 0);

	  // Taken before the checks below; failWithCell releases it before throwing.
	  clB.cellLock.lock();

      if(clB.pending) failWithCell("BMT.find: clB.isFree", clB);

	  if(!clB.bCell) failWithCell("BMT.find: !clB.isBCell", clB);

      // Resets the clock tag so this BCell is not chosen for eviction soon.
      cellSpace.unmarkCell(clB);
                                                           
	  if(!clB.inMemory || clB.reading || clB.writing) return -1;

      final int pb= clB.findPosition(cu);

      // findPosition packs the offset in the low 16 bits and the cell number to lock above them,
      // e.g. 0x00030005 gives offset 5 and cell 3.
      ip.offset=pb&0xFFFF;
      int toLock= pb>>16;

      // At the end of a chained BCell the position continues in its single chained Cell, which
      // must not chain further.
      if(ip.offset==clB.end && clB.chain!=null) {

        final Cell clBNext=clB.chain;

        if(clBNext.chain!=null) failWithCell("clBNext.clNextInChain != null", clB);


        cellSpace.unmarkCell(clBNext);
        final int pB=clBNext.findPosition(cu);
        ip.assign(clBNext, pB&0xFFFF);

        // nested locking: lock clNext before we unlock cl
        toLock=pB>>16;

        // Lock the next Cell before releasing this one so the position is never unprotected.
        clBNext.cellLock.lock();
        clB.cellLock.unlock();
      }

      // number of the cell to lock
      return toLock;

    }
    catch(RuntimeException x) {
      // Dump the tree state for diagnosis, then rethrow the original exception.
      try {
        validate(0, true, 0, true, false);
      }
      catch(Exception y) { y.printStackTrace();}
      throw x;
    }

  }  // find()

  // insert (c, fileOff) into the BCell at ip
  boolean insert(Cu c, long fileOff, IndexPosition ip, int offset)
  {
    // Caller must hold cell.cellLock exclusively; returns false without inserting if a concurrent
    // split moved the position to another BCell.
    final char[] ch=c.buf;
    final Cell cell=ip.cell;
    final int pb=ip.offset;

    if(!cell.cellLock.isHeldExclusively()) fail("not already locked");

    cellSpace.updateDirty(cell, true, false);

    cellSpace.unmarkCell(cell);

    if(ip.offset==cell.end) {
      /* test if cu hasn't left Cell with concurrent split */
      IndexPosition ipTemp=new IndexPosition();
      tree.cellPool.lockWrite("bmt.insert.1", "");
      try {
        // Only an end-of-Cell position can be stale, so only then is the MetaTree searched again.
        tree.findPrevious(c, tree.root, ipTemp, true);
        if(ipTemp.cell.getNumberBefore(ipTemp.offset)!=ip.cell.cellNum)
          return false;
      }
      finally {
        tree.cellPool.unlockWrite("bmt.insert.1", "");
      }
    }

    // Fits without splitting.
    if(cell.insertAt(c, null, fileOff, offset, pb)) return true;


	// insert (c, fileOff) causes split

    final int cellLevel=cell.level;
    // A fileOffset of -1 means the new BCell has no place in the file yet.
    final Cell cellCopy= cellSpace.allocateCell(cell.getDataLen(), cellLevel, -1);
	// This lock is still held when insert returns.
	cellCopy.cellLock.lock();

    final int splitPos=cell.insertSplitting(c, null, fileOff, cellCopy);

    // lock cell and cellCopy for writing while the MetaTree is updated
    tree.cellPool.lockWriteCells(cell, cellCopy, "bmt.insert.2", "");

    try {

      final Cu cuTemp=Cu.alloc();

      // The first Item of the new Cell becomes the key of its MetaItem.
      cellCopy.extractPayload(cuTemp);

      // assert (cuTemp contains the split position of split Cell)
      if(cellLevel==0) {
        // At level 0 the first char must exceed splitPos; e.g. splitPos 3 sets it to 4.
        if(splitPos>=cuTemp.buf[0]) fail("splitPL >= cuTemp[0]");
        cuTemp.buf[0]=(char)(splitPos+1);
      }


      // insert in meta tree:
      tree.insertItem(cuTemp, cellCopy);
      cuTemp.dispose();

      cellSpace.updateDirty(cellCopy, true, false);

      cellSpace.unmarkCell(cellCopy);

      // Set only after the MetaTree refers to cellCopy.
      cellCopy.inMemory=true;

    }

    finally {
      tree.cellPool.unlockWrite("bmt.insert.2", "");
    }

    return true;
  }

  Cell findFirstCell(Cell cellUpperBound) {
    final IndexPosition ip=new IndexPosition();

    tree.findFrom(Cu.emptyCursor, ip, cellUpperBound);

    // The empty cursor must land on the zero Item at the start of its Cell.
    if(ip.offset!=0) fail("bad find of zeroItem");

    if(!ip.cell.isConsistent()) return null;

    final int cn=ip.getLength();

    if(cn==-1) return null;

    ip.refreshOffset();

    if(ip.getLength()!=-1) fail("got an Infinity Cell");

    return cellSpace.getCell(cn);
  }


  /**
   * Frees every BCell under the MetaTree write lock, skipping MetaItems without a cell number, and
   * disposes the MetaTree afterwards.
   */
  void dispose() {

    // free the BCells and dispose the MetaTree
    tree.cellPool.lockWrite("bmt.dispose", "");
    try {
      final IndexPosition ip=new IndexPosition();
      final Cu cu=Cu.alloc();

      while(tree.seekAtLeast(cu, 0, tree.root, ip, true)!=-1) {
        final int cn=ip.getLength();
        if(cn!=-1) {
          final Cell cl=cellSpace.getCell(cn);
          cellSpace.freeCell(cl);
        }
      }
      cu.dispose();
    }
    finally {
      tree.cellPool.unlockWrite("bmt.dispose", "");
    }

    tree.dispose(true);
  }


  void validate(int level, boolean showDetail, int expectedLevel,
                boolean validateBCells, boolean detailedBCellTest) {
    this.validate(level, showDetail, expectedLevel, validateBCells, detailedBCellTest, true);
  }

  /**
   * Checks each BCell's level and that its Items lie between its MetaItem (equal to it above level
   * 0) and the next MetaItem.
   */
  void validate(int level,
                boolean showDetail,
                int expectedLevel,
                boolean validateBCells,
                boolean detailedBCellTest,
                boolean isRoot) {

    if(showDetail) printIndented(level, "BMetaTree validity test.");

    tree.checkValidity(level+1, showDetail);

    if(showDetail) printIndented(level+1, "BCells test:");

    // traverse all MetaItems and validate their BCells

    final IndexPosition ip=new IndexPosition();
    final Cu cu=Cu.alloc();
    int nMetaItems=0, nNull=0, nMetaEmpty=0, nBCellsInMem=0, nBCellsDirty=0;

    final Cu cuLast=Cu.alloc(), cuNextMeta=Cu.alloc();

    try {
      while(tree.seekAtLeast(cu, 0, tree.root, ip, true)!=-1) {
        nMetaItems++;
 	    		final int cn=ip.getLength();
	    		if(cn==-1) nNull++;
	    		else {
	    			final Cell cl=cellSpace.getCell(cn);
	    			if(cl.hasNoItems()) nMetaEmpty++;
	    			if(cl.inMemory) nBCellsInMem++;
	    			if(cl.dirty) nBCellsDirty++;

	    			if(cl.level!=expectedLevel) {
                cl.validityTest(level+2, true);
	    				fail("bad BCell level expectedLevel = "+expectedLevel);
            }


	    			if(!validateBCells) continue;

              // With showDetail a failing Cell is printed and the walk continues; otherwise the
              // exception propagates.
              try { cl.validityTest(level+2, detailedBCellTest); }
	    				catch(RuntimeException x) {
	    					if(!showDetail) throw x;
                try { cl.validityTest(level+2, true); } catch(Exception y) { }
	    					print("Exception for above cell:");
	    					x.printStackTrace();
	    				}

	    			// test the SAR condition between MetaItem and (last Item|nextMeta Item) of corresponding BCell

	    			if(!cl.hasNoItems()) {

                cl.extractPayload(cuLast);
                ip.putValue(cuNextMeta);

                final int cmp = Cu.compareChars(cuLast.buf, cuNextMeta.buf);

                if (expectedLevel > 0 && cmp!=0) fail("FirstItem != LMPI in BBranchCell");
                  if (cmp < 0) fail("BCellFirstItem<LMPI");

	    			// test RMPI
	    			IndexPosition ipBLast=new IndexPosition(cl, cl.getEnd());

              ipBLast.relocateOffset();

	    			ipBLast.putValue(cuLast);

                  cuNextMeta.copyFrom(cuLast);

                  final IndexPosition ipMetaNext=new IndexPosition();

                  // Seeks from a copy of the BCell's last Item to find the next MetaItem above it.
                  if(tree.seekAtLeast(cuNextMeta, 0, tree.root, ipMetaNext, false)==-1)
                    fail("BCell has no RMPI");

                  if(Cu.compareChars(cuLast.buf, cuNextMeta.buf)>0) {
                    print("mtree");
                    tree.checkValidity(0, true);
                    print("clB");
                    cl.validityTest(0, true);
                    print("ipBLast="+ipBLast);
                    print("ipMetaNext="+ipMetaNext);
                    print("cuLast="+cuLast); for(int i=0; i<cuLast.length(); i++) System.out.print("<"+Integer.toHexString(cuLast.charAt(i))+">"); print("");
                    print("cuNextMeta="+cuNextMeta); for(int i=0; i<cuNextMeta.length(); i++) System.out.print("<"+Integer.toHexString(cuNextMeta.charAt(i))+">"); print("");

                    fail("BCellLastItem>RMPI last=" + ipBLast);
                  }

            }
        }
      }

      if(showDetail) {
        printIndented(level+1, "MetaItems in BMetaTree: "+nMetaItems);
        printIndented(level+1, "MetaItems with NULL_CELLNUM in BMetaTree: "+nNull);
        printIndented(level+1, "Empty MetaItems in BMetaTree: "+nMetaEmpty);
      }
    }
    finally {

      cu.dispose();
      cuLast.dispose();
      cuNextMeta.dispose();

    }
  }

  @Override public String toString() { return "BMetaTree["+tree.toString()+"]"; }

  /**
   * Validates and releases cl.cellLock before throwing, so the caller's lock is not left held.
   */
  private void failWithCell(String s, Cell cl) {
    if(cl!=null) {
      this.validate(0, true, cl.level, true, false);
      cl.cellLock.unlock(); }
    fail(s);
  }

  private static void fail(String s) { throw new RuntimeException(s); }
  static void printIndented(int level, Object s) { for(int i=level; i>0; i-- ) System.out.print("    "); print(s); }
  private static void print(Object s) { System.out.println(s); }

  MetaTree tree;

  private CellSpace cellSpace;
}
