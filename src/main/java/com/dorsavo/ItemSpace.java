package com.dorsavo;

import java.io.IOException;
import java.io.PrintStream;

public abstract class ItemSpace extends ItemOutput {

  private long minimumCasTimeout = DEFAULT_MINIMUM_CAS_TIMEOUT;
  private long maximumCasTimeout = DEFAULT_MAXIMUM_CAS_TIMEOUT;

  /**
   * move returns this when no next or previous item exists in the subspace.
   */
  public static final int FINAL_ITEM = -1;
  public static final int LAZY_MOVE = -2;

  /*
   * Utility move methods
   */
  public boolean next(Cu c, int prefixLen) throws IOException {
    // Only FINAL_ITEM means no item. LAZY_MOVE and any prefix length count as a successful move.
    return move(c, prefixLen, false, true, false) != FINAL_ITEM;
  }
  
  public boolean next(Cu c) throws IOException {
    return next(c, 0);
  }
  
  public boolean first(Cu c, int prefixLen) throws IOException {
    return move(c, prefixLen, true, true, false) != FINAL_ITEM;
  }
  
  public boolean first(Cu c) throws IOException {
    return first(c, 0);
  }
  
  public boolean previous(Cu c, int prefixLen) throws IOException {
    return move(c, prefixLen, false, false, false) != FINAL_ITEM;
  }
  
  public boolean previous(Cu c) throws IOException {
    return previous(c, 0);
  }
  
  public boolean last(Cu c, int prefixLen) throws IOException {
    return move(c, prefixLen, true, false, false) != FINAL_ITEM;
  }
  
  public boolean last(Cu c) throws IOException {
    return last(c, 0);
  }
  
  public boolean exists(Cu key) throws IOException {
    try (Cu c = Cu.alloc(key)) {
      int kLen = c.length();
      
      // Locate the key
      int prefixLen = move(c, kLen, true, true, true);
      
      // Locating may stop beyond the key, at an item with the key as a prefix. Only an unchanged
      // length means an exact match. Negative results, LAZY_MOVE included, count as absent.
      if (prefixLen >= 0 && c.length() == kLen) {
        // Found the key exactly
        return true;
      }
      else
        return false;
    }
  }
  
  public boolean exists(Object k) throws IOException {
    try (Cu c = Cu.alloc(k)) {
      return exists(c);
    }
  }
  
  public boolean exists(Object... k) throws IOException {
    try (Cu c = Cu.alloc(k)) {
      return exists(c);
    }
  }
  
  /**
   * @param c The search cursor.
   * @param prefixLen The length of the maximum prefix of the keys in the subspace.
   * @param inclusive True if the item at c itself may be the result.
   * @param forward True if we would like to iterate forward in the subspace.
   * @param locate the method should perform a locate operation.
   * @return -1 if there is no next/previous item in the subspace.
   *         Otherwise returns a number >= prefix len indicating the length of the key which is the prefix
   *         of both next and current, indicating signicance of leading fields in key comparison, or
   *         LAZY_MOVE (-2) if move is being performed lazily.
   * @throws IOException if an I/O exception occurs.
   */
  public abstract int move(Cu c, int prefixLen, boolean inclusive, boolean forward,
                           boolean locate) throws IOException;

  //////////////////////////////////////////////////////////////
  // Updates, etc. (wrappers around insert, delete)
  //////////////////////////////////////////////////////////////
  
  @Override
  public void update(Cu c, int prefixLength) throws IOException {
    update(c, prefixLength, false);
  }
  
  @Override
  public void update(Cu c, int prefixLength, boolean isDeletingPrefix) throws IOException {
    // The new item lies inside the subspace of its own first prefixLength bytes. The subspace is deleted
    // before inserting, because inserting first would have the delete remove the new item.
    try (Cu oldb = Cu.alloc(c)) {
      oldb.setLength(prefixLength);
      // isDeletingPrefix is passed on to deleteSubspace, so the prefix item itself is deleted only
      // when it is true.
      deleteSubspace(oldb, isDeletingPrefix);
      insert(c);
    }
  }
  
  @Override
  public boolean compareAndSet(Cu candidate, Cu newValue, boolean isNew, boolean candidateExistsAfter,
                               boolean addNew, final long timeout) throws IOException, InterruptedException {
    this.lock.lock();
    try {
      boolean timedOut = false;
      long localTimeOut = timeout;
      while (true) {
        // The call succeeds when the candidate's existence equals isNew. The candidate then moves
        // to candidateExistsAfter, newValue is inserted or deleted, and all waiters are woken, all
        // under the lock.
        boolean candidateIsNew = exists(candidate);
        if (candidateIsNew == isNew) {

          if (isNew != candidateExistsAfter) {
            if (candidateExistsAfter)
              insert(candidate);
            else
              delete(candidate);
          }

          if (newValue != null) {
            if (addNew)
              insert(newValue);
            else
              delete(newValue);
          }

          this.condition.signalAll();

          return true;
        }
        else {

          if (!timedOut) {
            // The first failed check fixes the wait budget. The caller's timeout is capped by the
            // maximum getter, then raised to at least the minimum getter. With the defaults 0 and
            // Long.MAX_VALUE the budget equals the timeout: 5000 stays 5000.
            long maximumTimeOut = Math.min(getCompareAndSetMaximumNanoSecondTimeOut(), timeout);
            long minimumTimeOut = Math.max(getCompareAndSetMinimumNanoSecondTimeOut(), maximumTimeOut);
            localTimeOut = minimumTimeOut;
            timedOut = true;
          }

          // awaitNanos returns the nanoseconds still left, so the loop re-checks with a shrinking
          // budget. A result of zero or less ends the call with false, so a timeout of 0 gives
          // exactly one check.
          localTimeOut = this.condition.awaitNanos(localTimeOut);

          if (localTimeOut > 0L)
            continue;
          else
            return false;
        }
      }
    }
    finally {
      this.lock.unlock();
    }
  }

  @Override
  public long getCompareAndSetMinimumNanoSecondTimeOut() throws IOException {
    return DEFAULT_MINIMUM_CAS_TIMEOUT;
  }

  @Override
  public long getCompareAndSetMaximumNanoSecondTimeOut() throws IOException {
    return DEFAULT_MAXIMUM_CAS_TIMEOUT;
  }
    
  @Override
  public void deleteSubspace(Cu parent, boolean isDeletingPrefix) throws IOException {
    try (Cu c2 = Cu.alloc(parent)) {
      if (isDeletingPrefix)
        delete(parent);
      
      int parentLen = parent.length();
      // c2 is a copy, so parent keeps its value. Each next continues from the item just deleted,
      // within parentLen.
      while (next(c2, parentLen))
        delete(c2);
    }
  }
  
  public abstract long getMaxDiff(Cu left, Cu right) throws IOException;
  
  public abstract long getMinDiff(Cu left, Cu right) throws IOException;
  
  public boolean isEmpty(Object subspace, boolean isRightAligned) throws IOException {
    try (Cu c = Cu.alloc(subspace)) {
      // The prefix is the whole subspace key, so only items strictly under it count.
      return isRightAligned ? !first(c, c.length()) : !next(c, c.length());
    }
  }
  
  /**
   * @return the maxItemLength for the ItemSpace
   */
  public abstract int getMaxItemLength();
  
  @Override
  public void close() throws IOException {
    // Nothing happens by default.
  }
  
  @Override
  public boolean isClosed() {
    // Not closed by default.
    return false;
  }
  
  public void dispose() {
    // Nothing happens by default.
  }

  public boolean isWriteable() {
    return true;
  }
  
  //////////////////////////////////////////////////////////////
  // CopyFrom variants
  //////////////////////////////////////////////////////////////
  
  public ItemSpace copyFrom(ItemSpace source) throws IOException {
    Cu c = Cu.alloc();
    try {
      // Items found only in this are dropped before the copy.
      clear();
      while (source.next(c))
        insert(c);
    }
    finally {
      c.dispose();
    }
    
    return this;
  }
  
  public ItemSpace copyFrom(Object destination, ItemSpace source, Object sourceSubspace,
                            boolean clearDestination) throws IOException {
    try (Cu destSubspace = Cu.alloc(destination); Cu srcSubspace = Cu.alloc(sourceSubspace)) {
    
      int destSubspaceLen = destSubspace.length();
      int srcSubspaceLen = srcSubspace.length();
      // The destination subspace is emptied whatever clearDestination says. That flag only decides
      // whether the destination prefix item is inserted.
      deleteSubspace(destSubspace);
      
      // If the source subspace itself exists as an item, insert the destination subspace as well.
      if (clearDestination && source.exists(srcSubspace))
        insert(destSubspace);
      
      // Copy all of the items from the source subspace, into the destination
      while (source.next(srcSubspace, srcSubspaceLen)) {
        // For each item the key is reset to the destination prefix, then the source suffix is
        // added. Prefix A, source prefix B, item B x: A x.
        destSubspace.setLength(destSubspaceLen).append(srcSubspace, srcSubspaceLen);
        insert(destSubspace);
      }
      
      return this;
    }
  }
  
  public ItemSpace copyFrom(Object destination, ItemSpace source, Object sourceSubspace, boolean clearDestination,
                            boolean checkIfWithinSelf) throws IOException {
    
    // Throw an exception if the subspaces overlap.
    try (Cu destSubspace = Cu.alloc(destination); Cu srcSubspace = Cu.alloc(sourceSubspace)) {
      
      // Overlapping prefixes are refused, because copying would write into, or delete, the range
      // being read. Equal prefixes are each a prefix of the other.
      if (checkIfWithinSelf
          // Is the source a prefix of the destination?
          && (srcSubspace.isPrefixOf(destSubspace))) {
        throw new IOException("CopyFrom: source is a prefix of destination");
      }
      else if (checkIfWithinSelf
               // Is the destination a prefix of the source?
               && (destSubspace.isPrefixOf(srcSubspace))) {
        throw new IOException("CopyFrom: destination is a prefix of source");
      }
      
      // clearDestination is passed on as given.
      return copyFrom(destination, source, sourceSubspace, clearDestination);
    }
  }

  //////////////////////////////////////////////////////////////
  // Intersection variants
  //////////////////////////////////////////////////////////////

  /**
   * Like {@link #intersect(Object, ItemSpace, Object)} for the whole spaces.
   */
  public ItemSpace intersect(ItemSpace src) throws IOException {
    return intersect(null, src, null);
  }

  /**
   * @param destination original dest whose items are intersected with src's contents.
   * @return destination
   * @throws IOException
   */
  public ItemSpace intersectInto(ItemSpace destination) throws IOException {
    return destination.intersect(this);
  }

  /**
   * Removes from destSubspace of this every item whose suffix is not present in srcSubspace of src.
   *  @see #intersect(Object, ItemSpace, Object, boolean)
   */
  public ItemSpace intersect(Object destSubspace, ItemSpace src, Object srcSubspace)
      throws IOException {

    try (Cu destScursor = Cu.alloc(destSubspace); Cu srcScursor = Cu.alloc(srcSubspace);
         Cu itemToDelete = Cu.alloc(destSubspace)) {
      int destSubspaceLen = destScursor.length();
      int srcSubspaceLen = srcScursor.length();

      // The algorithm walks both subspaces in order:
      //   - If the dest item is smaller, delete it and advance dest
      //   - If the items are equal, advance both
      //   - If the dest item is larger, delete the src item from dest and advance src
      //
      //   - Once src is exhausted, delete all remaining dest items as they shouldn't exist in the intersection


      // The source subspace must contain something or else the entire contents of this should be cleared.
      if (!src.next(srcScursor, srcSubspaceLen)) {
        // An empty source leaves an empty intersection.
        deleteSubspace(destSubspace);
        return this;
      }

      else if (!next(destScursor, destSubspaceLen))
        // If the destination is empty, nothing happens and the resulting subspace remains empty.
        return this;


      // On entry to each pass both cursors hold a current item inside their subspaces. Keys are
      // compared only after their prefixes.
      while (true) {
        // Compare the keys after their subspace prefixes.
        int prefixLen = destScursor.compare(destSubspaceLen, srcScursor, srcSubspaceLen);

        // If destScursor is less than srcScursor, then that means that the item should be deleted.
        if (prefixLen < 0) {

          // Delete the original item and advance
          delete(destScursor);

          // If there are no more items at dest, our intersection is complete.
          if (!next(destScursor, destSubspaceLen))
            return this;

          // If there are more items, continue performing the operation.
          continue;
        }

          // If the keys are equal, then the item exists in both spaces.
        else if (prefixLen == 0) {

          // Advance dest and src
          if (!next(destScursor, destSubspaceLen))
            return this; // Operation already complete (no more items in destination)

          // If no more items exist on src, then clear the remainder of the destination subspace (none of them will
          // be within the intersection).
          if (!src.next(srcScursor, srcSubspaceLen)) {
            // Delete the last destScursor
            delete(destScursor);

            // No items reside @ src, so intersection is empty.
            while (next(destScursor, destSubspaceLen))
              delete(destScursor);

            return this;
          }

          // More items exist in the source subspace to continue the intersection.
          continue;
        }
        else {

          // Delete the requested item from the destination
          itemToDelete.setLength(destSubspaceLen).append(srcScursor, srcSubspaceLen);
          delete(itemToDelete);

          // If the source is exhausted, delete the remaining destination items.
          if (!src.next(srcScursor, srcSubspaceLen)) {
            // The current dest item has no src item left to match, so it goes, followed by the
            // rest of the dest subspace.
            delete(destScursor);

            while (next(destScursor, destSubspaceLen))
              delete(destScursor);

            return this;
          }

          // Continue processing
          continue;
        }
        // Unreachable
      }
    }
  }

  /**
   * Like {@link #intersect(Object, ItemSpace, Object)} except that src is modified instead of this. This is
   * equivalent to calling
   *
   * @return src.intersect(srcSubspace, this, destSubspace)
   */
  public ItemSpace intersectInto(Object destSubspace, ItemSpace src, Object srcSubspace) throws IOException {
    return src.intersect(srcSubspace, this, destSubspace);
  }

  /**
   * Like {@link #intersect(Object, ItemSpace, Object)}, optionally ensuring that the src and destination
   * don't overlap.
   *
   * @return this
   */
  public ItemSpace intersect(Object destSubspace, ItemSpace src, Object srcSubspace, boolean throwExceptionIfWithinSelf)
      throws IOException {
    // Throw an exception if the subspaces overlap.
    try (Cu destCursor = Cu.alloc(destSubspace); Cu srcCursor = Cu.alloc(srcSubspace)) {

      if (throwExceptionIfWithinSelf
          // Is the source a prefix of the destination?
          && (srcCursor.isPrefixOf(destCursor))) {
        throw new IOException("ItemSpace intersection: source is a prefix of destination");
      }
      else if (throwExceptionIfWithinSelf
               // Is the destination a prefix of the source?
               && (destCursor.isPrefixOf(srcCursor))) {
        throw new IOException("ItemSpace Intersection: destination is a prefix of source");
      }

      return intersect(destSubspace, src, srcSubspace);
    }
  }

  //////////////////////////////////////////////////////////////
  // Equals variants
  //////////////////////////////////////////////////////////////
  
  public boolean equals(Object o1, ItemSpace s2, Object o2) throws IOException {
    try (Cu s1c = Cu.alloc(o1); Cu s2c = Cu.alloc(o2)) {
      int s1Len = s1c.length(), s2Len = s2c.length();
      while (this.next(s1c, s1Len)) {
        // Items are compared after their subspace prefixes, in lockstep. A mismatch, or s2 running
        // out first, means unequal.
        if (!s2.next(s2c, s2Len) || s1c.compare(s1Len, s2c, s2Len) != 0)
          return false;
      }

      // Once this side is exhausted, s2 must be exhausted as well.
      return !s2.next(s2c, s2Len);
    }
  }
  
  @Override
  public boolean equals(Object other) {
    try {
      if (!(other instanceof ItemSpace)) {
        return false;
      }
      return equals(null, (ItemSpace) other, null);
    } catch (IOException ex) {
      // Object.equals cannot throw checked exceptions, so I/O failures surface unchecked.
      throw new RuntimeException(ex);
    }
  }
  
  //////////////////////////////////////////////////////////////
  // Difference variants
  //////////////////////////////////////////////////////////////

  /**
   * Like {@link #difference(Object, ItemSpace, Object)} for the whole spaces.
   */
  public ItemSpace difference(ItemSpace src) throws IOException {
    return difference(null, src, null);
  }
  
  public ItemSpace differenceInto(ItemSpace destination) throws IOException {
    return destination.difference(this);
  }
  
  public ItemSpace differenceInto(Object destSubspace, ItemSpace src, Object srcSubspace) throws IOException {
    return src.difference(srcSubspace, this, destSubspace);
  }
  
  public ItemSpace difference(Object destSubspace, ItemSpace src, Object srcSubspace) throws IOException {
    try (Cu srcScursor = Cu.alloc(srcSubspace); Cu destScursor = Cu.alloc(destSubspace)) {
      
      int srcSubspaceLen = srcScursor.length();
      int destSubspaceLen = destScursor.length();
      while (src.next(srcScursor, srcSubspaceLen)) {
        
        // Set the dest key to the correct subspace and delete the item.
        destScursor.setLength(destSubspaceLen).append(srcScursor, srcSubspaceLen);
        this.delete(destScursor);
      }
    }
    return this;
  }

  /**
   * Like {@link #difference(Object, ItemSpace, Object)} except that this method optionally ensures that the
   * subspaces don't overlap.
   */
  public ItemSpace difference(Object destSubspace, ItemSpace src, Object srcSubspace, boolean checkIfWithinSelf)
      throws IOException {
    
    // Throw an exception if the subspaces overlap.
    try (Cu destCursor = Cu.alloc(destSubspace); Cu srcCursor = Cu.alloc(srcSubspace)) {

      if (checkIfWithinSelf
          // Is the source a prefix of the destination?
          && (srcCursor.isPrefixOf(destCursor))) {
        throw new IOException("ItemSpace difference: source is a prefix of destination");
      }
      else if (checkIfWithinSelf
               // Is the destination a prefix of the source?
               && (destCursor.isPrefixOf(srcCursor))) {
        throw new IOException("ItemSpace difference: destination is a prefix of source");
      }
  
      return difference(destSubspace, src, srcSubspace);
    }
  }
  
  //////////////////////////////////////////////////////////////
  // Union variants
  //////////////////////////////////////////////////////////////

  /**
   * Like {@link #union(Object, ItemSpace, Object)} for the whole spaces.
   */
  public ItemSpace union(ItemSpace src) throws IOException {
    return src.unionInto(null, this, null);
  }

  /**
   * Like {@link #unionInto(Object, ItemSpace, Object)} for the whole spaces. Inserts all items of this
   * into destination and returns this.
   */
  public ItemSpace unionInto(ItemSpace destination) throws IOException {
    unionInto(null, destination, null);
    return this;
  }
  
  public ItemSpace union(Object destSubspace, ItemSpace src, Object srcSubspace) throws IOException {
    // Returns src, since unionInto returns its own receiver.
    return src.unionInto(srcSubspace, this, destSubspace);
  }

  /**
   * Like {@link #union(Object, ItemSpace, Object)}, except that this is put into destination, rather than
   * vice-versa. That means this.unionInto(thisSubspace,destination,destinationSubspace) is
   * equivalent to destination.union(destinationSubspace,this,thisSubspace).
   */
  public ItemSpace unionInto(Object srcSubspace, ItemSpace dest, Object destSubspace) throws IOException {
    try (Cu srcScursor = Cu.alloc(srcSubspace); Cu destScursor = Cu.alloc(destSubspace)) {
      int srcSubspaceLen = srcScursor.length(), destSubspaceLen = destScursor.length();
      while (this.next(srcScursor, srcSubspaceLen)) {
        // Resetting the length drops the previous item's suffix before the new one is added.
        destScursor.setLength(destSubspaceLen);
        destScursor.append(srcScursor, srcSubspaceLen);
        dest.insert(destScursor);
      }
    }
    return this;
  }
  
  public ItemSpace union(Object destSubspace, ItemSpace src, Object srcSubspace, boolean checkIfWithinSelf)
      throws IOException {

    // Throw an exception if the subspaces overlap.
    try (Cu destCursor = Cu.alloc(destSubspace); Cu srcCursor = Cu.alloc(srcSubspace)) {

      if (checkIfWithinSelf
          // Is the source a prefix of the destination?
          && srcCursor.isPrefixOf(destCursor)) {
        throw new IOException("ItemSpace union: source is a prefix of destination");
      }
      else if (checkIfWithinSelf
               // Is the destination a prefix of the source?
               && (destCursor.isPrefixOf(srcCursor))) {
        throw new IOException("ItemSpace union: destination is a prefix of source");
      }
      
      return union(destSubspace, src, srcSubspace);
    }
  }
  
  //////////////////////////////////////////////////////////////
  // Invert variants
  //////////////////////////////////////////////////////////////
    
  public void invert(ItemOutput invertView, EntityClass origVc, Attribute origAttr,
                     EntityClass invertedVc, Attribute invertedAttr, boolean invertArrays) throws IOException {
    
    // For each entity in origVc having origAttr, insert the inverted reference into invertView.
    try (Cu c = Cu.alloc(origVc); Cu c2 = Cu.alloc(invertedVc)) {
      int origVcLen = c.length(), invertedVcLen = c2.length();
      
      long origAttrId = origAttr.getId();
      while (this.next(c, origVcLen)) {
        // origVidLen is the end of the entity id that follows the class prefix. Items with no id,
        // or with nothing after the id, carry no attribute and are skipped.
        int origVidLen = c.skipComposite(origVcLen);
        
        if (origVidLen == origVcLen || origVidLen == c.length()) {
          // We only care about items with an instance ID.
          continue;
        }
        
        // Type code 1 is an attribute
        if (c.typeAt(origVidLen) != 1 || c.attributeAt(origVidLen).getId() != origAttrId) {
          
          // Seek straight to origAttr under this entity. If nothing lies under it, the cursor is
          // placed after all of the entity's attributes, so the outer next goes on to the next
          // entity.
          c.setLength(origVidLen).append(origAttr);
          if (!this.next(c, c.length())) {
            
            c.setLength(origVidLen).appendAfterAttributes();
            continue; //There was no matching attribute and array, so nothing to do.
            
          }
          
        }
        
        int origAttrsLen = c.skipAttribute(origVidLen);
        
        while (true) {
          int arrayIndLen = c.skipComposite(origAttrsLen);
          
          if (arrayIndLen != origAttrsLen) {
            
            // Builds invertedVc, the composite value, invertedAttr, then the original entity id.
            // For an item [origVc, 7, origAttr, X] this gives [invertedVc, X, invertedAttr, 7].
            c2.setLength(invertedVcLen).append(c, origAttrsLen, arrayIndLen).append(invertedAttr).append(c,
                origVcLen, origVidLen);
            
            invertView.insert(c2);
            
            if (invertArrays) {
              // The cursor jumps past everything under this value, and the next value under
              // origAttr is sought. Without invertArrays only the first value is inverted.
              c.setLength(arrayIndLen).appendAfterAttributes();
              if (this.next(c, origAttrsLen))
                //Found another array
                continue;
            }
          }
          
          // The cursor is placed after the entity's attributes so that each entity is handled
          // once.
          c.setLength(origVidLen).appendAfterAttributes();
          break;
        }
      }
    }
  }
  
  //////////////////////////////////////////////////////////////
  // Object adapter for TxRPC//
  //////////////////////////////////////////////////////////////
    
  public int nextItems(Cu itemRange, int prefixLen, byte[] buff, int buffOffset, int length)
      throws IOException {
    if (buffOffset + length > buff.length)
      throw new IllegalArgumentException("offset + length > buff.length");
    
    // With less than one maximum packet of room nothing could ever be written, and the -1 result
    // would wrongly signal the end of items.
    if (length < ItemPacket.MAX_PACKET_LENGTH_BYTES)
      throw new IllegalArgumentException("length < ItemPacket.MAX_PACKET_LENGTH_BYTES: length=" + length);
    
    int off = buffOffset;
    int bufLimit = buffOffset + length;
    
    // Room for a maximum-size packet is checked before each item is read, so a packet never runs
    // past bufLimit.
    while (off + ItemPacket.MAX_PACKET_LENGTH_BYTES <= bufLimit) {
      
      // Does the requested item exist?
      if (!next(itemRange, prefixLen)) {
        break;
      }
      
      // writeInsertPacket returns the offset after the written packet.
      off = ItemPacket.writeInsertPacket(itemRange, buff, off);
    }
    
    // Returns the number of bytes written, or -1 only when no item was left. itemRange keeps the
    // position for the next call.
    return off == buffOffset ? -1 : off - buffOffset;
  }
  
  void writeFrom(ItemSpace items, int maxItemLength) throws IOException {
    try (Cu c = Cu.alloc()) {
      byte[] buff = new byte[maxItemLength > ItemPacket.MAX_PACKET_LENGTH_BYTES ? maxItemLength
              : ItemPacket.MAX_PACKET_LENGTH_BYTES];
      
      // Read until the source has nothing more to read.
      int read;
      // The same cursor is passed on each call, so each batch resumes after the last item of the
      // one before.
      while ((read = items.nextItems(c, 0, buff, 0, buff.length)) != -1) {
        // Write what the ItemSpace wrote.
        writeItems(buff, 0, read);
      }
    }
  }
  
  public ItemSpaceTransactionManager getTransactionManager() {
    return new ItemSpaceTransactionManager() {
      @Override
      public ItemSpace getTransactionalItemSpace() throws IOException {
        return null;
      }
      
      @Override
      public ItemSpace getNewTransactionalItemSpace() throws IOException {
        return null;
      }
      
      @Override
      public void setTransactionIsolationLevel(TransactionIsolationLevel level) {
        throw new RuntimeException("setTransactionIsolationLevel called on Non-transactional ItemSpace");
      }
      
      @Override
      public TransactionIsolationLevel getTransactionIsolationLevel() {
        return TransactionIsolationLevel.SERIALIZABLE;
      }
      
      @Override
      public void commit() {
        throw new IllegalStateException("Not a transactional ItemSpace");
      }
      
      @Override
      public void commit(boolean retryOnDBBusy) {
        throw new IllegalStateException("Not a transactional ItemSpace");
      }
      
      @Override
      public void begin() {
        throw new IllegalStateException("Not a transactional ItemSpace");
      }
      
      @Override
      public void rollback() {
        throw new IllegalStateException("Not a transactional ItemSpace");
      }
      
      @Override
      public Status getStatus() {
        return Status.NO_TRANSACTION;
      }
      
      @Override
      public void dumpDelta(PrintStream out) {
      }
      
      @Override
      public void dumpLocks(PrintStream out) {
      }
      
      @Override
      public void checkConsistency(PrintStream out) {
      }
    };
  }
  
  /**
   * Together these defaults leave a compare-and-set timeout unclamped.
   */
  public static final long DEFAULT_MINIMUM_CAS_TIMEOUT = 0L;
  public static final long DEFAULT_MAXIMUM_CAS_TIMEOUT = Long.MAX_VALUE;
  
  public static final int MAX_TO_STRING_LINES = 100;
  
  @Override
  public String toString() {
    
    Cu c = Cu.alloc().append('\0').append('\0');
    StringBuffer sb = new StringBuffer();
    
    int numLines = 0;
    
    try {
      
      while (this.next(c)) {
        // The counter is checked before appending, so at most MAX_TO_STRING_LINES items are
        // printed, followed by a notice.
        if (numLines++ >= MAX_TO_STRING_LINES) {
          sb.append("ItemSpace.toString() truncated: over " + MAX_TO_STRING_LINES + " Items..\n");
          break;
        }
        sb.append(c.toString());
        sb.append("\n");
      }
    }
    catch (IOException ie) {
      // toString cannot throw checked exceptions, so the failure text is put into the output.
      sb.append(ie.getMessage()).append("\n");
    }
    finally {
      c.dispose();
    }
    
    return sb.toString();
  }
}
