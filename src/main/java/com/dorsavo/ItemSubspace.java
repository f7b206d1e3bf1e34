/*
 * Presents a parent ItemSpace as a space of shorter items by prepending a stored prefix Cu to
 * every item passed in. Each item operation checks the prefix, builds the prefixed item in a
 * temporary Cu released by try-with-resources or finally, and delegates to the parent; move also
 * strips the prefix back off the result. The subspace owns its prefix: dispose releases it and
 * sets it to null, after which the item operations throw until setCuPrefix or setPrefix allocates
 * a new one. As an ItemHolder, its item is its prefix.
 */
package com.dorsavo;

import java.io.IOException;

public class ItemSubspace extends ItemSpace implements ItemHolder {

  /**
   * Parent space that every item operation, close, isClosed and isWriteable delegate to.
   */
  ItemSpace spSuper;
  /**
   * Null when null was passed to a constructor or after dispose.
   */
  Cu cuPrefix;

  public ItemSubspace(ItemSpace spSuper, Cu cuPrefix, int prefixLength) {
    this(spSuper, cuPrefix, prefixLength, true);
  }

  /**
   * Keeps a Cu allocated from cuPrefix and prefixLength rather than the argument itself. When trim
   * is true, as in the shorter constructor, that Cu is trimmed to its length. A trimmed prefix is
   * later replaced rather than overwritten by setCuPrefix or setPrefix.
   */
  public ItemSubspace(ItemSpace spSuper, Cu cuPrefix, int prefixLength, boolean trim) {
    this.spSuper = spSuper;
    this.cuPrefix = cuPrefix == null? null : Cu.alloc(cuPrefix, prefixLength);
    if(trim && cuPrefix != null)
      this.cuPrefix.trimToLength();
  }

  public ItemSubspace(ItemSpace spSuper, Object prefix) {
    this(spSuper, prefix, true);
  }

  /**
   * The prefix object is appended into an empty Cu, so it takes whatever encoding Cu.append gives
   * that object.
   */
  public ItemSubspace(ItemSpace spSuper, Object prefix, boolean trim) {
    this.spSuper = spSuper;
    this.cuPrefix = prefix == null? null : Cu.alloc().append(prefix);
    if(trim && cuPrefix != null)
      cuPrefix.trimToLength();
  }

  /**
   * Disposes the prefix before closing the parent, so closing a subspace also closes the space it
   * wraps.
   */
  @Override public synchronized void close() throws IOException {
    dispose();
    if(spSuper != null)
      spSuper.close();
  }
  
  /**
   * Reports the parent's state, so a disposed subspace over an open parent still reports false.
   */
  @Override public boolean isClosed() {
    return spSuper.isClosed();
  }

  @Override public boolean isWriteable() {
    return spSuper.isWriteable();
  }
  
  @Override public synchronized void dispose() {
    Cu.dispose(cuPrefix);
    cuPrefix = null;
  }
  
  @Override public int move(Cu cuTarget, int prefixLength, boolean inclusive,
      boolean forward, boolean locate) throws IOException {
    // Every item operation starts with this check, so calls after dispose throw here instead of
    // reaching the parent.
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    // An empty prefix adds nothing, so the call goes straight to the parent without a temporary
    // Cu.
    if(cuPrefix.length() == 0)
      return spSuper.move(cuTarget, prefixLength, inclusive,
          forward, locate);
    try(Cu cuAdjustedTarget = Cu.alloc(cuPrefix).append(cuTarget)) {
      final int cuPrefixLength = cuPrefix.length();
      // prefixLength is an offset in the subspace item, so it is shifted past the prefix. With prefix
      // length 5 and a prefixLength of 2, the super space sees 7.
      int match = spSuper.move(cuAdjustedTarget, cuPrefixLength+prefixLength,
          inclusive, forward, locate);
      // A result of -1 leaves cuTarget unchanged; any other result copies the found item back.
      // Every result except -2 is also shifted back by the prefix length, so with prefix length 5
      // a parent result of 9 becomes 4.
      if(match != -1) {
        // Copies from offset cuPrefixLength on, so the caller sees the found item without the
        // prefix.
        cuTarget.copyFrom(cuAdjustedTarget, cuPrefixLength);
        if(match != -2)
          match -= cuPrefixLength;
      }
      return match;
    }
  }

  @Override public boolean exists(Cu itemTarget) throws IOException {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    if(cuPrefix.length() == 0)
      return spSuper.exists(itemTarget);
    try(Cu cuAdjustedTarget = Cu.alloc(cuPrefix).append(itemTarget)) {
      return spSuper.exists(cuAdjustedTarget);
    }
  }

  @Override public void insert(Cu itemTarget) throws IOException {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    if(cuPrefix.length() == 0)
      spSuper.insert(itemTarget);
    else {
      try(Cu cuAdjustedTarget = Cu.alloc(cuPrefix).append(itemTarget)) {
        spSuper.insert(cuAdjustedTarget);
      }
    }
  }

  @Override public boolean compareAndSet(Cu itemExpected, Cu itemGot,
      boolean expectExists, boolean hasLowerExclusive, boolean hasUpperExclusive, long diffLimit)
          throws IOException, InterruptedException {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    if(cuPrefix.length() == 0)
      return spSuper.compareAndSet(itemExpected, itemGot, expectExists, hasLowerExclusive, hasUpperExclusive, diffLimit);
    // Both the expected and the new item get the prefix, while the flags and diffLimit pass
    // through unchanged. The nested blocks release both temporaries even if the parent throws.
    try(Cu cuAdjustedExpected = Cu.alloc(cuPrefix).append(itemExpected)) {
      try(Cu cuAdjustedUpdated = Cu.alloc(cuPrefix).append(itemGot)) {
        return spSuper.compareAndSet(cuAdjustedExpected, cuAdjustedUpdated, expectExists, hasLowerExclusive, hasUpperExclusive, diffLimit);
      }
    }
  }
  
  @Override public void delete(Cu itemTarget) throws IOException {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    if(cuPrefix.length() == 0)
      spSuper.delete(itemTarget);
    else {
      try(Cu cuAdjustedTarget = Cu.alloc().append(cuPrefix).append(itemTarget)) {
        spSuper.delete(cuAdjustedTarget);
      }
    }
  }

  @Override public void deleteSubspace(Cu itemTarget,
      final boolean isDeletingPrefix) throws IOException {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    if(cuPrefix.length() == 0)
      spSuper.deleteSubspace(itemTarget, isDeletingPrefix);
    else {
      // The target is prefixed like any item, so the parent deletes under the prefix followed by
      // itemTarget rather than under itemTarget alone.
      try(Cu cuAdjustedTarget = Cu.alloc().append(cuPrefix).append(itemTarget)) {
        spSuper.deleteSubspace(cuAdjustedTarget, isDeletingPrefix);
      }
    }
  }

  @Override public void update(Cu itemOperand, int prefixLength,
      boolean isDeletingPrefix) throws IOException {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    if(cuPrefix.length() == 0)
      spSuper.update(itemOperand, prefixLength, isDeletingPrefix);
    else {
      try(Cu cuAdjustedTarget = Cu.alloc().append(cuPrefix).append(itemOperand)) {
        // prefixLength is shifted by the prefix's length, as an offset would be. With prefix length
        // 5, a prefixLength of 3 becomes 8.
        spSuper.update(cuAdjustedTarget, cuPrefix.length()+prefixLength, isDeletingPrefix);
      }
    }
  }
  
  @Override
  public long getMinDiff(Cu itemA, Cu itemB) throws IOException {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    // Unlike the other item operations there is no empty-prefix shortcut, so two temporaries are
    // always allocated.
    Cu cuPrefixedA = Cu.alloc(cuPrefix);
    // cuPrefixedB is copied from cuPrefixedA before itemA is appended, so both start as the bare
    // prefix; swapping these two lines would put itemA inside B.
    Cu cuPrefixedB = Cu.alloc(cuPrefixedA).append(itemB);
    cuPrefixedA.append(itemA);
    // The finally block disposes both temporaries whether the parent returns or throws.
    try {
      return spSuper.getMinDiff(cuPrefixedA, cuPrefixedB);
    } finally {
      Cu.dispose(cuPrefixedA);
      Cu.dispose(cuPrefixedB);
    }
  }

  @Override
  public long getMaxDiff(Cu itemA, Cu itemB) throws IOException {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    // Same construction as getMinDiff: B is taken from A while A still holds only the prefix.
    Cu cuPrefixedA = Cu.alloc(cuPrefix);
    Cu cuPrefixedB = Cu.alloc(cuPrefixedA).append(itemB);
    cuPrefixedA.append(itemA);
    try {
      return spSuper.getMaxDiff(cuPrefixedA, cuPrefixedB);
    } finally {
      Cu.dispose(cuPrefixedA);
      Cu.dispose(cuPrefixedB);
    }
  }
  
  @Override public int getMaxItemLength() {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or close() or dispose() has been invoked.");
    // Parent items carry the prefix too, so the room left for a subspace item is the parent's
    // limit minus the prefix length. For example, a limit of 100 with a 5-unit prefix leaves 95.
    return spSuper.getMaxItemLength()-cuPrefix.length();
  }
  
  public ItemSpace getSuperSpace() {return spSuper;}
  /**
   * Swaps the parent without touching the prefix. The previous parent is not closed here, and
   * close will close the new one.
   */
  public void setSuperspace(ItemSpace sp) {this.spSuper = sp;}
  
  /** Returns null if this ItemSpace has been disposed:
   * closed or dispose() has been called.
   * @return a copy of this ItemSpace's prefix, or null if it has been disposed
   */
  public synchronized Cu getCuPrefix() {
    return cuPrefix == null? null: Cu.alloc(cuPrefix);
  }
  
  /** Copies from the underlying prefix, so a new prefix does not have to be created with getCuPrefix().
   * Throws if this ItemSpace has been disposed:
   * closed or dispose() has been called.
   * @param out output parameter
   */
  public synchronized void getCuPrefix(Cu out) {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or close() or dispose() has been invoked.");
    out.copyFrom(cuPrefix);
  }
  
  public synchronized void setCuPrefix(Cu cuPrefix, int prefixLength) {
    // Reuses the current prefix Cu unless it is null or trimmed, in which case a fresh one is
    // allocated first; this is also how a disposed subspace gets a prefix again.
    if(this.cuPrefix == null || this.cuPrefix.isTrimmedToLength()) {
      this.cuPrefix = Cu.alloc();
    }
    this.cuPrefix.copyFrom(cuPrefix, prefixLength);
  }
  
  public synchronized void setPrefix(Object prefix) {
    if(this.cuPrefix == null || this.cuPrefix.isTrimmedToLength()) {
      this.cuPrefix = Cu.alloc();
    }
    // Clearing first means no part of the old prefix survives before the object is appended.
    this.cuPrefix.clear().append(prefix);
  }
  
  public void setCuPrefix(Cu cuPrefix) {
    setCuPrefix(cuPrefix, 0);
  }

  public int getPrefixLength() {
    if(cuPrefix == null)
      throw new RuntimeException("cuPrefix is null: either null was passed"+
          "into the constructor or dispose() has been invoked.");
    return cuPrefix.length();
  }
  
  @Override public int hashCode() {
    // Null members hash to fixed constants, matching equals, which treats two null members as
    // equal. The hash follows the prefix, so it changes when the prefix is replaced.
    return hashOrDefault(spSuper, 320779412)+hashOrDefault(cuPrefix, 733819471);
  }
  
  private int hashOrDefault(Object o, int defaultHash) {
    return o == null? defaultHash : o.hashCode();
  }
  
  @Override public boolean equals(Object other) {
    if(other == null)
      return false;
    // instanceof also accepts subclasses, and both members are then compared with their own equals
    // methods.
    if(!(other instanceof ItemSubspace))
      return false;
    final ItemSubspace that = (ItemSubspace)other;
    return nullSafeEquals(this.spSuper, that.spSuper) &&
        nullSafeEquals(this.cuPrefix, that.cuPrefix);
  }
  
  private boolean nullSafeEquals(Object thisMember, Object thatMember) {
    return thisMember == null ?
        thatMember == null: (thatMember != null && thisMember.equals(thatMember));
  }
  
  @Override public void appendTo(Cu cuOutput) {
    // The subspace's item is its prefix, so appending it writes the prefix into cuOutput.
    cuOutput.append(cuPrefix);
  }
  
  @Override public int setItem(Cu cuOutput, int payloadLength) {
    // Hands cuOutput and payloadLength to setCuPrefix, then returns the full length of cuOutput,
    // not the length of the new prefix.
    setCuPrefix(cuOutput, payloadLength);
    return cuOutput.length();
  }

  @Override public void setItem(Object item) {
    setPrefix(item);
  }
  
  @Override public ItemSpaceTransactionManager getTransactionManager() {
    // A subspace has no manager of its own; transactions go through the parent's.
    return spSuper.getTransactionManager();
  }
  
  @Override public String toString() {
    return "ItemSubspace["+this.spSuper+","+this.cuPrefix+"]";
  }
}
