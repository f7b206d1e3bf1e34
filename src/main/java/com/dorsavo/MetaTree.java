/*
 * Maintains a B-tree-like index of variable-length keys kept in numbered Cells from a CellSpace,
 * where level 0 cells are leaves holding items and higher cells hold separator keys with child
 * numbers. Every lookup descends from a starting cell by calling findPosition, whose packed result
 * gives a match length and an offset, and then picks a child with getNumberBefore. Updates come in
 * two styles: in-place methods edit cells directly, while copy-on-write methods copy each cell on
 * the path, hand the originals to the CopyOnWriteLock pool and then replace the volatile root.
 * After a leaf split, the split prefix length is left in a field that the level-1 caller reads
 * right away to shorten the new separator key.
 */
package com.dorsavo;

class MetaTree implements CopyOnWriteLock.LockListener
{
	/**
	 * Resolves cell numbers to Cells and allocates and frees them; every child link in a branch is
	 * a number looked up here.
	 */
	private CellSpace cellStore;
	/**
	 * Volatile, so a root replaced by the copy-on-write paths is seen by later lookups on other
	 * threads; a descent that has already read the old root keeps its reference.
	 */
	volatile Cell root;
	static int nmtInstances=0;
	/**
	 * Receives the cells replaced during copy-on-write updates and is write-locked by dispose;
	 * this tree is registered as its LockListener.
	 */
	CopyOnWriteLock cellPool;
	/**
	 * Non-null only between a beforeWrite that received a chain head and the next afterWrite.
	 */
	volatile Cell chainHead;
	/**
	 * Incremented on entry to and exit from deleteCopyOnWrite; the exit check detects any other
	 * increment in between.
	 */
	PortableAtomicInteger reentrancyCounter = PortableAtomicInteger.getAtomicInteger(true);
	/**
	 * Counts the cells allocated by the copy-on-write insert path; because it is static, all trees
	 * share it.
	 */
	static volatile int cellsCreated = 0;
	CircularLog log;
	int initialLevel;
	static volatile int nFind = 0;
	/**
	 * Split prefix length returned by the latest insertSplitting call; after a leaf split, the
	 * level-1 caller cuts the new separator to this length plus one. Methods that declare a local
	 * prefixLen reach this field as this.prefixLen.
	 */
	int prefixLen;
	/**
	 * Starts with an empty leaf root at level 0 and passes this tree to the new CopyOnWriteLock,
	 * which calls back beforeWrite and afterWrite.
	 */
	MetaTree(CellSpace csCellStore, CircularLog clog, int initialLevel)
	{
		nmtInstances++;
		cellStore = csCellStore;
		root = cellStore.allocateCell(2,0);
		root.unlink();
		root.initEmpty();
		this.initialLevel = initialLevel;
		cellPool = new CopyOnWriteLock(csCellStore, clog, initialLevel, this);
		log = clog;
	}

	/**
	 * Descends like find but starts at clStart instead of root. It records clStart's modCount
	 * before the walk and throws if that count has changed by the time a leaf is reached, so a
	 * lookup that overlaps a change to the starting cell is reported.
	 */
	boolean findFrom(Cu cursor, IndexPosition pos, Cell clStart)
	{//Returns true if the leaf Cell holds an item equal to the Cursor.
	//findPosition() packs the common prefix length into the high 16 bits and the offset into the low 16 bits.
		nFind++;
		Cell cl = clStart;
		long modCount = cl.modCount;
		int prefixLen;
		int offset;
		while(true)
		{
			offset = cl.findPosition(cursor);
			// For a packed value 0x00030010 this gives prefixLen 3 and, after the mask, offset 16.
			prefixLen = offset >> 16;
			offset &= 0xffff;

			if(cl.level==0)
			{
				if(clStart.modCount!=modCount)
				{
					fail("concurrent modification during mt.find: "+this);
				}
				break;
			}
			// An exact match with a branch separator means the key lives in the subtree to the
			// right of that separator, so the offset moves past it before getNumberBefore picks
			// the child.
			if(prefixLen==cursor.buf[0])
			{
				offset = cl.nextOff(offset);
			}
			// getNumberBefore(offset) yields the child linked just before the entry at offset.
			cl = cellStore.getCell(cl.getNumberBefore(offset));
		}
		// pos is set even without a match and then holds the leaf offset that findPosition chose
		// for the cursor.
		pos.assign(cl, offset);
		return prefixLen==cursor.buf[0];
	}
	/**
	 * Reads root once at the start, so a root replaced during the descent does not affect this
	 * walk.
	 */
	boolean find(Cu cursor, IndexPosition pos)
	{//Returns true if the leaf Cell holds an item equal to the Cursor.
		Cell cl = root;
		int prefixLen;
		int offset;
		while(true)
		{
			offset = cl.findPosition(cursor);
			prefixLen = offset >> 16;
			offset &= 0xffff;

			if(cl.level==0)
			{
				break;
			}
			if(prefixLen==cursor.buf[0])
			{
				offset = cl.nextOff(offset);
			}
			cl = cellStore.getCell(cl.getNumberBefore(offset));
		}
		pos.assign(cl, offset);
		return prefixLen==cursor.buf[0];
	}

	/**
	 * Does the same descent as find but returns only the leaf; insertFromPacket uses it to choose
	 * the leaf it writes into. A root that is already a leaf is returned as is.
	 */
	private Cell findLeaf(Cu cursor)
	{
		Cell cl = root;
		while(cl.level!=0)
		{
			int offset = cl.findPosition(cursor);
			int prefixLen = offset >> 16;
			offset &= 0xffff;

			if(prefixLen==cursor.buf[0])
			{
				offset = cl.nextOff(offset);
			}
			cl = cellStore.getCell(cl.getNumberBefore(offset));
		}
		return cl;
	}

	int seekAtLeast(Cu cursor, int minimumPrefixLen, Cell cl, IndexPosition pos, boolean exclude)
	{//Returns the common prefix length of the item read into cursor, or -1 if no item has at least minimumPrefixLen.
		int m = cl.findPosition(cursor);
		int c = m>>16;
		int offset = m & 0xffff;
		int prefixLen;
		if(cl.level==0)
		{
			// With exclude set, an exact match is skipped, so the search starts at the first item
			// strictly after the cursor.
			if(exclude && c==cursor.buf[0])
			{
				offset = cl.nextOff(offset);
			}
			pos.cell = cl;
			pos.offset = offset;
			// An offset equal to end means the cursor sorts after every item in this leaf;
			// returning -1 tells the parent to try the next subtree.
			if(offset<cl.end)
			{
				// An item sharing 2 leading key units with the cursor passes a minimumPrefixLen of
				// 2 and 2 is returned; an item sharing only 1 gives -1.
				prefixLen = cl.commonPrefixLen(cursor, offset);
				if(prefixLen >= minimumPrefixLen)
				{
					// readItem overwrites the cursor with the found item, so the caller's search
					// key is replaced.
					cl.readItem(cursor, offset);
					return prefixLen;
				}
			}
			return -1;
		}
		if(c==cursor.buf[0])
		{
			offset = cl.nextOff(offset);
		}
		prefixLen = seekAtLeast(cursor, minimumPrefixLen, cellStore.getCell(cl.getNumberBefore(offset)), pos, exclude);
		// A result of -1 means the child's subtree held no qualifying item at or after the cursor;
		// the smallest remaining candidate is the first item of the next subtree to the right, if
		// this branch has one.
		if(prefixLen==-1)
		{
			// No entry follows, so the next subtree sits under a different ancestor; returning -1
			// lets the level above try its own next subtree.
			if(offset==cl.end)
			{
				return -1;
			}
			//descend to the first leaf of the next subtree
			while(cl.level>0)
			{
				// getNumber(offset) is the child for the entry at offset, and offset 0 at each
				// lower level walks down to the leftmost leaf.
				cl = cellStore.getCell(cl.getNumber(offset));
				offset = 0;
			}
			pos.cell = cl;
			pos.offset = offset;
			// Only this first item is tested: items sort upward from here and can share no longer
			// a prefix with the cursor, so if it fails, no later item passes.
			prefixLen = cl.commonPrefixLen(cursor, offset);
			if(prefixLen >= minimumPrefixLen)
			{
				cl.readItem(cursor, offset);
				return prefixLen;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return prefixLen;
		}
	}
	/**
	 * Sets pos just after the last item that sorts before the cursor (or equals it, when
	 * inclusive) and returns true if such an item exists.
	 */
	boolean findPrevious(Cu cursor, Cell cl, IndexPosition pos, boolean inclusive)
	{
		int m = cl.findPosition(cursor);
		int c = m>>16;
		int offset = m & 0xffff;
		if(cl.level==0)
		{
			if(inclusive && c==cursor.buf[0])
			{
				offset = cl.nextOff(offset);
			}
			pos.cell = cl;
			pos.offset = offset;
			return offset>0 && cl.end!=0;
		}
		if(c==cursor.buf[0])
		{
			offset = cl.nextOff(offset);
		}
		boolean b = findPrevious(cursor, cellStore.getCell(cl.getNumberBefore(offset)), pos, inclusive);
		if(b)
		{
			return true;
		}
		// The child was reached through the first entry, so nothing lies to its left in this
		// branch; the level above must look further left.
		if(offset==0)
		{
			return false;
		}
		// Stepping back one entry makes getNumberBefore pick the sibling subtree left of the one
		// just searched; a result of 0 means there is no such sibling.
		offset = cl.prevOff(offset);
		if(offset==0)
		{
			return false;
		}
		//descend to the end of the last non-empty leaf before the subtree
		while(cl.level>0)
		{
			if(offset==0)
			{
				fail("fjl");
			}
			// A single empty child is skipped by stepping back one more entry; lower levels use
			// cl.end as the offset, so getNumberBefore takes the rightmost child and pos ends
			// after the last item.
			if(cellStore.getCell(cl.getNumberBefore(offset)).end==0)
			{
				offset = cl.prevOff(offset);
			}
			cl = cellStore.getCell(cl.getNumberBefore(offset));
			offset = cl.end;
		}
		pos.cell = cl;
		pos.offset = offset;
		return true;
	}

	/**
	 * Delegates to the copy-on-write insert.
	 */
	void insertItem(Cu cursor, Cell cellInsert)
	{
		insert(cursor, cellInsert);
	}
	/**
	 * In-place counterpart of insert: cells along the path are edited directly and nothing is
	 * copied. If the old root splits, a new root one level higher gets two entries, keyed by the
	 * payloads of the old root and its new right sibling, and becomes the root.
	 */
	void insertSplittingRoot(final Cu cursor, final Cell cl)
	{
		if(DorsaVo.expiryChecked)
		{
			DorsaVo.checkTrialExpiry();
		}
		Cell clRightChild = insertSplit(cursor, cl, root);
		if(clRightChild==null)
		{
			return;
		}
		final Cell clParent = cellStore.allocateCell(2,root.level + 1);
		root.insertAfter(clParent);
		clParent.insertAfter(root);
		Cu cursort = Cu.alloc();
		root.extractPayload(cursort);
		if(!clParent.insert(cursort, root, 0))
		{
			fail("false on insert into clNewRoot");
		}
		clRightChild.extractPayload(cursort);
		if(!clParent.insert(cursort, clRightChild, 0))
		{
			fail("false on insert into clNewRoot");
		}
		cursort.dispose();
		root = clParent;
	}
	private Cell insertSplit(Cu cursor, Cell clInsert, Cell cl)
	{//Inserts clInsert below cl. Returns the new right sibling of cl if cl was split, otherwise null.
		int level = cl.level;
		if(level==0)
		{
			// insert returns false when the item does not fit; the leaf is then split into a fresh
			// cell of the same data length linked after it, and the split prefix length is kept in
			// the field for the parent.
			if(cl.insert(cursor, clInsert, 0))
			{
				return null;
			}
			
			final Cell clRightChild = cellStore.allocateCell(cl.getDataLen(),cl.level);
			cl.insertAfter(clRightChild);
			prefixLen = cl.insertSplitting(cursor, clInsert, 0, clRightChild);
			return clRightChild;
		}
		int dummy = cl.findPosition(cursor);
		int prefixLen = dummy >> 16;
		int offset = dummy & 0xffff;
		if(prefixLen==cursor.buf[0])
		{
			offset = cl.nextOff(offset);
		}
		// Offset 0 would make getNumberBefore refer to no child, so a branch lookup is required to
		// land past the first entry.
		if(offset==0)
		{
			fail("off==0 after find in branch Cell");
		}
		Cell clChild = cellStore.getCell(cl.getNumberBefore(offset));
		Cell clRightChild = insertSplit(cursor, clInsert, clChild);
		if(clRightChild==null)
		{
			return null;
		}
		Cu cuTemp = Cu.alloc();
		try
		{
			// The first payload of the new right cell becomes the separator entry added to this
			// branch.
			clRightChild.extractPayload(cuTemp);
				// At level 1 the children are leaves, so the separator is cut to this.prefixLen+1
				// key units; with a split prefix length of 3, the first 4 are kept. A prefix
				// length at or beyond the key length cannot be cut this way, and the three cells
				// are dumped before failing.
				if(level==1)
				{
					if(this.prefixLen>=cuTemp.length())
					{
						print("MetaTree.insert1(): splitPrefixLen>=cuTemp[0]");
						print("cuTemp="+cuTemp);
						print("off="+offset+" prefixLen="+prefixLen+" splitPrefixLen="+this.prefixLen);
						print("clChild:");
						clChild.validityTest(0, true);
						print("clRightChild:");
						clRightChild.validityTest(0, true);
						print("cl:");
						cl.validityTest(0, true);
						fail("Cell validity Error!");
					}

					cuTemp.setLength(this.prefixLen+1);
				}
			if(cl.insert(cuTemp, clRightChild, 0))
			{
				return null;
			}
			// The branch itself is full, so it is split into a new unlinked cell. this.prefixLen
			// is overwritten here but is read again only after a leaf split.
			Cell clSplit = cellStore.allocateCell(cl.getDataLen(),cl.level);
			clSplit.unlink();
			this.prefixLen = cl.insertSplitting(cuTemp, clRightChild, 0, clSplit);
			return clSplit;
		}
		finally
		{
			// cuTemp is disposed on every exit, including the early return after a successful
			// insert.
			cuTemp.dispose();
		}
	}
	/**
	 * Copy-on-write insert; the new root is published by a single assignment after insertAndGrow
	 * returns.
	 */
	void insert(Cu cursor, Cell cl)
	{
		root = insertAndGrow(cursor, cl, root);
	}
	synchronized Cell insertAndGrow(Cu cursor, Cell cl, Cell clRoot)
	{//returns the new root Cell.
			if(DorsaVo.expiryChecked)
			{
				DorsaVo.checkTrialExpiry();
			}
			// The root is never edited: a copy receives the change, and insertIntoChild hands the
			// original to the pool.
			Cell clRewrittenRoot = cellStore.allocateCell(clRoot.getDataLen(),clRoot.level);
			clRewrittenRoot.unlink();
			cellsCreated++;
			clRewrittenRoot.copyFrom(clRoot);
			Cell clRightChild = insertIntoChild(cursor, cl, clRoot, clRewrittenRoot, clRoot.modCount);
			if(clRightChild==null)
			{
				return clRewrittenRoot;
			}

			final Cell clNewRoot = cellStore.allocateCell(2,clRoot.level + 1);
			clNewRoot.unlink();
			cellsCreated++;

			// Because it is keyed by the empty cursor, the first entry of the new root sorts
			// before any key, so every key below the right child's first payload maps to the
			// rewritten root.
			if(!clNewRoot.insert(Cu.emptyCursor, clRewrittenRoot, 0))
			{
				fail("false on insert into clNewRoot");
			}

			Cu cursort = Cu.alloc();
			clRightChild.extractPayload(cursort);
			if(!clNewRoot.insert(cursort, clRightChild, 0))
			{
				fail("false on insert into clNewRoot");
			}
			cursort.dispose();
			return clNewRoot;
	}
	/**
	 * The original cl goes to the pool first but is still read below through findPosition and
	 * getNumberBefore, so this relies on the pool not recycling it before the call returns.
	 */
	private Cell insertIntoChild(Cu cursor, Cell clInsert, Cell cl, Cell clCopy, long modCount)
	{//Inserts clInsert into clCopy, the rewritten copy of cl.
	//Returns the new right sibling of clCopy if clCopy was split, otherwise null.
		cellPool.freeCell(cl);
		final int level = cl.level;
		if(level==0)
		{//cl is a leaf packet.
			if(clCopy.insert(cursor, clInsert, 0))
			{
				return null;
			}
			final Cell clRightChildCopy = cellStore.allocateCell(2,cl.level);
			clRightChildCopy.unlink();
			cellsCreated++;
			prefixLen = clCopy.insertSplitting(cursor, clInsert, 0, clRightChildCopy);
			return clRightChildCopy;
		}
		int dummy = cl.findPosition(cursor);
		int prefixLen = dummy >> 16;
		int offset = dummy & 0xffff;
		if(prefixLen==cursor.buf[0])
		{
			offset = cl.nextOff(offset);
		}
		if(offset==0)
		{
			fail("off==0 after find in branch Cell");
		}
		Cell child = cellStore.getCell(cl.getNumberBefore(offset));
		// Each branch on the path gets a fresh copy of the child it descends into, and the copy's
		// number replaces the old child number in clCopy, so the new path is reachable only from
		// the new root.
		Cell childCopy2 = cellStore.allocateCell(child.getDataLen(),child.level);
		childCopy2.unlink();
		cellsCreated++;
		childCopy2.copyFrom(child);
		Cell clRightChildCopy2 = insertIntoChild(cursor, clInsert, child, childCopy2, modCount);

		clCopy.setNumberBefore(offset, childCopy2.cellNum);
		if(clRightChildCopy2==null)
		{
			return null;
		}
		Cu cuTemp = Cu.alloc();
		clRightChildCopy2.extractPayload(cuTemp);
			// Same level-1 truncation as in insertSplit, using the prefix length left by the leaf
			// split one call deeper.
			if(level==1)
			{
				if(this.prefixLen>=cuTemp.length())
				{
					print("MetaTree.insert1(): splitPrefixLen>=cuTemp[0]");
					print("cuTemp="+cuTemp);
					print("off="+offset+" prefixLen="+prefixLen+" splitPrefixLen="+this.prefixLen);
					print("clChild:");
					child.validityTest(0, true);
					print("clChildRight:");
					clRightChildCopy2.validityTest(0, true);
					print("cl:");
					cl.validityTest(0, true);
					fail("Cell validity Error!");
				}

				cuTemp.setLength(this.prefixLen+1);
			}
		// If the separator fits, only the path was copied; otherwise clCopy splits into clR2,
		// which the caller adds in the same way.
		if(clCopy.insert(cuTemp, clRightChildCopy2, 0))
		{
			cuTemp.dispose();
			return null;
		}

		final Cell clR2 = cellStore.allocateCell(2,cl.level);
		clR2.unlink();
		cellsCreated++;
		this.prefixLen = clCopy.insertSplitting(cuTemp, clRightChildCopy2, 0, clR2);
		cuTemp.dispose();
		return clR2;
	}

	/**
	 * Decodes one item key from the packet into cursor and lets the leaf that would hold it insert
	 * the packed data in place, with no split handling here. A decode failure, an empty key and a
	 * leaf result of 0 are all reported as -1; other leaf results are returned unchanged.
	 */
	int insertFromPacket(Cu cursor, Cu previousItem, byte[] data, int dataOff, int dataLen)
	{
		if(ItemPacket.getCu(data, dataOff, dataLen, cursor)==-1)
		{
			return -1;
		}
		if(cursor.length()==0)
		{
			return -1;
		}
		Cell clLeaf = findLeaf(cursor);
		int ret = clLeaf.insertFromPacket(cursor, previousItem, data, dataOff, dataLen);
		if(ret==0)
		{
			ret = -1;
		}
		return ret;
	}

	/**
	 * In-place removal. A branch root left empty after merges is replaced by its child at entry 0,
	 * which lowers the height by one, and the old root is freed straight to the cell store.
	 */
	void removeItem(Cu cursor)
	{
		removeRecursive(cursor, root, null);
		if(root.level>0 && root.isEmptyCell())
		{
			final Cell clRootChild = cellStore.getCell(root.getNumber(0));
			cellStore.freeCell(root);
			root = clRootChild;
		}

	}

	/**
	 * Returns true when cl absorbed clRightSibling, telling the parent to drop the entry at off
	 * that pointed to the sibling. Each level passes down the child to the right of the one it
	 * descends into, or null when that child is last, so merges only pull from the right.
	 */
	private boolean removeRecursive(Cu cursor, Cell cl, Cell clRightSibling)
	{
		if(cl.level==0)
		{
			cl.removeItem(cursor);
		}
		else
		{
			int dummy = cl.findPosition(cursor);
			int prefixLen = dummy >> 16;
			int off = dummy & 0xffff;
			if(prefixLen==cursor.buf[0])
			{
				off = cl.nextOff(off);
			}
			if(off==0)
			{
				fail("off==0 after find() in branchCell");
			}
			Cell clRightChild = null;
			if(!cl.isEnd(off))
			{
				clRightChild = cellStore.getCell(cl.getNumber(off));
			}

			Cell clChild = cellStore.getCell(cl.getNumberBefore(off));
			if(removeRecursive(cursor, clChild, clRightChild))
			{
				cl.deleteAt(off);
			}
		}
		if(clRightSibling==null)
		{
			return false;
		}
		if(cl.merge(clRightSibling))
		{
			cellStore.freeCell(clRightSibling);
			return true;
		}
		return false;
	}

	void deleteCopyOnWrite(Cu cursor)
	{
		// incrementAndGet returns the value after entry, and getAndIncrement at exit must return
		// that same value. Example: entry yields 5 and exit reads 5, leaving 6; a nested call
		// would push the counter to 7 first, and the exit check fails.
		int refCount = reentrancyCounter.incrementAndGet();
		try
		{
			final Cell clTop = deleteRecursive(cursor, root, null);
			if(clTop==null)
			{
				return;
			}
			// A branch top left empty passes the root role to its child at entry 0, and the top
			// copy goes to the pool.
			if(clTop.level>0 && clTop.isEmptyCell())
			{
				final int rootNum = clTop.getNumber(0);
				root = cellStore.getCell(rootNum);
				cellPool.freeCell(clTop);
			}
			else if(clTop.level==0)
			{
				root = clTop;
			}
			else
			{
				root = clTop;
			}
		}
		finally
		{
			if(refCount!=reentrancyCounter.getAndIncrement())
			{
				fail("reentrant deleteCopyOnWrite()");
			}
		}
	}

	/**
	 * Returns a replacement copy of cl with the key removed, or null when the key is absent; null
	 * travels up, so no level copies anything. Originals replaced by copies, and siblings merged
	 * away, go to the pool.
	 */
	private Cell deleteRecursive(Cu cursor, Cell cl, Cell clRightSibling)
	{
		Cell clRightChild = null;
		Cell clChild;
		if(cl.level==0)
		{
			int dummy = cl.findPosition(cursor);
			int prefixLen = dummy >> 16;
			int offset = dummy & 0xffff;
			// Only an exact match is deleted, which requires the matched length to equal the full
			// cursor length.
			if(prefixLen!=cursor.length())
			{
				return null;
			}
			Cell clCopy = cellStore.allocateCell(cl.getDataLen(), cl.level);
			clCopy.copyFrom(cl);
			clCopy.unlink();
			cellPool.freeCell(cl);
			clCopy.deleteAt(offset);
			return clCopy;
		}

		int dummy = cl.findPosition(cursor);
		int prefixLen = dummy >> 16;
		int offset = dummy & 0xffff;
		if(prefixLen==cursor.length())
		{
			offset = cl.nextOff(offset);
		}
		if(offset==0)
		{
			fail("off==0 after find() in branchCell");
		}
		if(!cl.isEnd(offset))
		{
			clRightChild = cellStore.getCell(cl.getNumber(offset));
			// Each child must be exactly one level below cl; on a mismatch the whole tree is
			// dumped before failing.
			if(clRightChild.level!=cl.level-1)
			{
				this.checkValidity(0, true);
				fail("clRightChild.level != cl.level - 1: clRightChild="+clRightChild+" cl="+cl);
			}
		}
		clChild = cellStore.getCell(cl.getNumberBefore(offset));
		if(clChild.level!=cl.level-1)
		{
			this.checkValidity(0, true);
			fail("clChild.level != cl.level - 1: clChild="+clChild+" cl="+cl);
		}

		clChild = deleteRecursive(cursor, clChild, clRightChild);
		if(clChild==null)
		{
			return null;
		}

		//clChild is not null, so it will be added to the new copy of this Cell.
		Cell clCopy = cellStore.allocateCell(cl.getDataLen(), cl.level);
		clCopy.unlink();
		clCopy.copyFrom(cl);
		// The original right sibling is merged into the new child copy; on success, the entry at
		// offset that pointed to the sibling is removed.
		if(clRightChild!=null && clChild.merge(clRightChild))
		{
			clCopy.deleteAt(offset);
			cellPool.freeCell(clRightChild);
		}
		// A child left with no items is dropped by deleting the entry before offset, which
		// referenced it.
		if(clChild.hasNoItems())
		{
			clCopy.deleteAt(clCopy.prevOff(offset));
			cellPool.freeCell(clChild);
		}
		// The copy points at the new child in place of the old one, and only then is the original
		// branch released.
		clCopy.setNumberBefore(offset, clChild.cellNum);
		cellPool.freeCell(cl);
		return clCopy;
	}

	/**
	 * Takes the pool's write lock and freezes reads, frees every cell below root, and then either
	 * resets root to an empty leaf for reuse or frees it as well. The write lock is released even
	 * if freeing throws.
	 */
	void dispose(boolean disposeRoot)
	{
		cellPool.lockWrite("mt.dispose","");
		try
		{
		cellPool.freezeReads("mt.dispose","");
			disposeSubtree(root);
			if(!disposeRoot)
			{
				root.init(2, 0);
				root.unlink();
				root.initEmpty();
			}
			else
			{
				cellStore.freeCell(root);
			}
		}
		finally
		{
			cellPool.unlockWrite("mt.dispose","");
		}


	}
	/**
	 * Works post-order: each child's subtree is freed before the child itself, and cl is left for
	 * the caller to free or reset.
	 */
	private void disposeSubtree(Cell cl)
	{
		if(cl.level>0)
		{
			for(int offset=0;offset<cl.getEnd();offset = cl.nextOff(offset))
			{
				Cell clChild = cellStore.getCell(cl.getNumber(offset));
				disposeSubtree(clChild);
				cellStore.freeCell(clChild);
			}
		}
	}

	/**
	 * Lock callback that records at most one chain at a time by pointing the new head's chain
	 * field at the bottom cell. Recording a second chain before afterWrite has cleared the first
	 * prints the current chain and fails; a null head records nothing.
	 */
	@Override
	public void beforeWrite(Cell clNewChainHead, Cell clBottomCell)
	{
		if(chainHead!=null)
		{
checkValidity(0,true);
print("clChainHead: "+chainHead);
Cell c = chainHead;
while(c!=null)
{
	print("\tclNextInChain="+c);
	c = c.chain;
}
			fail("clChainHead != null");
		}
		if(clNewChainHead!=null)
		{
			if(clNewChainHead.chain!=null)
			{
				fail("clNewChainHead.clNextInChain != null");
			}
			chainHead = clNewChainHead;
			chainHead.chain = clBottomCell;
		}
	}

	/**
	 * Clears the chain recorded by beforeWrite, if any, so the next beforeWrite can record
	 * another.
	 */
	@Override
	public void afterWrite()
	{
		if(chainHead!=null)
		{
			Cell clChainBottom = chainHead.chain;
			chainHead.chain = null;
			chainHead = null;
			// The bottom Cell's cellLock is shut down only after the chain is detached.
			clChainBottom.cellLock.shutdown();
		}
	}

	/**
	 * Checks the whole tree from the root, bounded by the empty and full cursors so that any key
	 * is in range; normativeOutput makes each cell print itself.
	 */
	void checkValidity(int offset, boolean normativeOutput)
	{
		if(normativeOutput)
		{
			printIndented(offset, "MetaTree validity test. root="+root);
		}
		checkCell(offset+1, normativeOutput, root, root.level, Cu.emptyCursor, Cu.fullCursor, true);
	}

	/**
	 * Set when a cell's last item reaches its upper bound; the next checkCell call prints the cell
	 * it was given and fails, so the report appears after the following cell.
	 */
	static boolean eim = false;
	/**
	 * cursor and cursor2 are the lower and upper key bounds taken from the parent entry. A
	 * branch's first key must equal the lower bound, and every last item must be below the upper
	 * bound unless it is the full cursor.
	 */
	private void checkCell(int offset, boolean normativeOutput, Cell cl, int level, Cu cursor, Cu cursor2, boolean first)
	{
		try
		{
			// A failed detailed test only prints the cell and the stack trace, so checking
			// continues with the structural tests below.
			cl.validityTestDetailed(offset+1, false, first);
		}
		catch(RuntimeException e)
		{
			cl.validityTest(offset+1, true);
			printIndented(offset, "Cell validity exception\n"+cl);
			e.printStackTrace();
		}
		int clLevel = cl.level;
		if(normativeOutput)
		{
			cl.validityTestDetailed(offset, true, first);
		}

		if(eim)
		{
			cl.validityTest(offset, true);
			printIndented(offset, "Above is the Cell following the bad Cell.");
			printIndented(offset, "cuMin="+cursor);
			printIndented(offset, "cuMax="+cursor2);
			fail("");
		}

		if(clLevel!=level)
		{
			fail("bad level");
		}
		cl.getDataLen();
		if(cl.hasNoItems())
		{
			if(clLevel>0)
				fail("empty branch Cell");
		}
		else
		{
			Cu firstItem = Cu.alloc();
			cl.extractPayload(firstItem);
			int diff = firstItem.compare(cursor);
			firstItem.dispose();
			if(diff<0)
				fail("firstItem<min");
			if(clLevel>0 && diff!=0)
				fail("firstItem in branchCell!=min");
			Cu lastItem = Cu.alloc();
			cl.readLast(lastItem);
			diff = lastItem.compare(cursor2);
			if(diff>=0 && !lastItem.equals(Cu.fullCursor))
			{
				cl.validityTest(offset, true);
				print("Cell above has lastItem>=cuMax:");
				printIndented(offset, "cuMin="+cursor);
				printIndented(offset, "cuMax="+cursor2);
				eim = true;
			}
			lastItem.dispose();
		}
		Cu cuMin = Cu.alloc();
		Cu cuMax = Cu.alloc();

		int i = 0;
		int pt = 0;
		// For entry pt, the child's bounds are pt's key and the next entry's key; the last child
		// takes this cell's upper bound.
		while(pt<cl.getEnd())
		{
			if(clLevel>0)
			{
				cl.expandItem(cuMin, pt);
				if(cl.nextOff(pt)<cl.getEnd())
				{
					cl.expandItem(cuMax, cl.nextOff(pt));
				}
				else
				{
					cuMax.copyFrom(cursor2);
				}
				int sk = cl.getNumber(pt);
				Cell ce = cellStore.getCell(sk);
				checkCell(offset+1, normativeOutput, ce, clLevel-1, cuMin, cuMax, first);
			}
			pt = cl.nextOff(pt);
			i++;
		}
		cuMax.dispose();
		cuMin.dispose();
		// The entry walk must land exactly on end; anything else means an entry runs past the cell
		// data.
		if(pt!=cl.getEnd())
		{
			fail("bad end");
		}
		// A branch whose only entry points to an empty cell is rejected with a plain
		// RuntimeException instead of fail.
		if(cl.level>0 && i==1 && cellStore.getCell(cl.getNumber(0)).hasNoItems())
		{
			throw new RuntimeException("Empty Cell pointed at by a branch Cell");
		}
	}
	private static void fail(String s)
	{
		throw new RuntimeException("metaTree: "+s);
	}
	@Override
	public String toString()
	{
		return "MetaTree["+root.toString()+"]";
	}

	/**
	 * Indents four spaces per level. The class lock is held across the indent and the line, and
	 * print takes the same lock, so lines printed from different threads do not interleave.
	 */
	private static synchronized void printIndented(int levels, Object x)
	{
		for(int i=levels; i>0; i--)
		{
			System.out.print("    ");
		}
		print(x);
	}

	static synchronized void print(Object x)
	{
		System.out.println(x);
	}
}
