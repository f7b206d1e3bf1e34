/*
 * Forwards each overridden ItemSpace operation to a base ItemSpace held in one field, which
 * setBaseSpace can replace while callers keep the same wrapper object. When no base is set, the
 * wrapper answers queries as an empty space: move returns -1 and both exists methods return false.
 * Mutators, compareAndSet, getMaxDiff and getMinDiff throw IOException, and getMaxItemLength
 * throws RuntimeException. close, flush, commit and rollback do nothing, isClosed reports true and
 * isWriteable false.
 */
package com.dorsavo;

import java.io.IOException;

/**
 * An IndirectItemSpace is an ItemSpace that delegates all of its behavior to a base ItemSpace.
 */
public class IndirectItemSpace extends ItemSpace {


  /**
   * The current delegate, which may be null and can be swapped at any time through setBaseSpace.
   */
  ItemSpace baseSpace;


  /**
   * Create an IndirectItemSpace which delegates all operations to a specified base ItemSpace
   * @param baseSpace the specified base ItemSpace
   */
  public IndirectItemSpace(ItemSpace baseSpace) {
    this.baseSpace = baseSpace;
  }


  /**
   * Set a new base ItemSpace to which all operations will be delegated.
   */
  public void setBaseSpace(ItemSpace baseSpace) {
    // Takes effect from the next call on; nothing is copied or moved from the previous base.
    this.baseSpace = baseSpace;
  }


  /**
   * Return the base ItemSpace to which all operations are delegated.
   */
  public ItemSpace getBaseSpace() {
    return baseSpace;
  }


  @Override
  public int move(Cu cu, int prefixLength, boolean inclusive, boolean forward, boolean locate) throws IOException {
    // -1 is the not-found result given when there is no base.
    return baseSpace == null ? -1 : baseSpace.move(cu, prefixLength, inclusive, forward, locate);
  }


  @Override
  public boolean exists(Cu cu) throws IOException {
    return baseSpace == null ? false : baseSpace.exists(cu);
  }


  @Override
  public boolean exists(Object... itemInfo) throws IOException {
    return baseSpace == null ? false : baseSpace.exists(itemInfo);

  }


  @Override
  public void insert(Cu cu) throws IOException {
    // Unlike the queries above, a missing base is an error for mutators rather than an empty
    // answer.
    if (baseSpace == null) throw new IOException("baseSpace is null");
    baseSpace.insert(cu);
  }


  @Override
  public void delete(Cu cu) throws IOException {
    if (baseSpace == null) throw new IOException("baseSpace is null");
    baseSpace.delete(cu);
  }


  @Override
  public void deleteSubspace(Cu subspaceIdentifier, boolean isDeletingPrefix) throws IOException {
    if (baseSpace == null) throw new IOException("baseSpace is null");
    baseSpace.deleteSubspace(subspaceIdentifier, isDeletingPrefix);
  }


  @Override
  public void update(Cu cu, int prefixLength, boolean isDeletingPrefix) throws IOException {
    if (baseSpace == null) throw new IOException("baseSpace is null");
    baseSpace.update(cu, prefixLength, isDeletingPrefix);
  }


  @Override
  public boolean compareAndSet(Cu prefixToBeLockedKey, Cu objVal, boolean exclusive, boolean aheadOrBehind,
                               boolean forward, long maxTrialTimeMillis) throws IOException, InterruptedException {
    if (baseSpace == null) throw new IOException("baseSpace is null");
    return baseSpace.compareAndSet(prefixToBeLockedKey, objVal, exclusive, aheadOrBehind, forward, maxTrialTimeMillis);
  }


  @Override
  public long getMaxDiff(Cu lowerBoundInclusive, Cu higherBoundInclusive) throws IOException {
    if (baseSpace == null) throw new IOException("baseSpace is null");
    return baseSpace.getMaxDiff(lowerBoundInclusive, higherBoundInclusive);
  }


  @Override
  public long getMinDiff(Cu lowerBoundInclusive, Cu higherBoundInclusive) throws IOException {
    if (baseSpace == null) throw new IOException("baseSpace is null");
    return baseSpace.getMinDiff(lowerBoundInclusive, higherBoundInclusive);
  }


  @Override
  public int getMaxItemLength() {
    // This method declares no IOException, so a missing base is reported with an unchecked
    // exception instead.
    if (baseSpace == null) throw new RuntimeException("baseSpace is null");
    return baseSpace.getMaxItemLength();
  }


  @Override
  public void close() throws IOException {
    // Lifecycle calls are no-ops without a base, so closing or flushing an unset wrapper does not
    // throw.
    if (baseSpace != null) baseSpace.close();
  }


  @Override
  public boolean isWriteable() {
    return baseSpace != null && baseSpace.isWriteable();
  }


  @Override
  public boolean isClosed() {
    return baseSpace == null || baseSpace.isClosed();
  }


  @Override
  public void flush() throws IOException {
    if (baseSpace != null) baseSpace.flush();
  }


  @Override
  public int hashCode() {
    // Delegating both hashCode and equals makes the wrapper hash and compare as its base does;
    // 3820 is just the fixed value used while no base is set.
    return baseSpace == null ? 3820 : baseSpace.hashCode();
  }


  @Override
  public boolean equals(Object obj) {
    return baseSpace == null ? false : baseSpace.equals(obj);
  }


  @Override
  public ItemSpaceTransactionManager getTransactionManager() {
    return baseSpace.getTransactionManager();
  }


  @Override
  public void commit() throws IOException {
    if (baseSpace != null) baseSpace.commit();
  }


  @Override
  public void rollback() throws IOException {
    if (baseSpace != null) baseSpace.rollback();
  }


  @Override
  public String toString() {
    if (baseSpace == null) return "IndirectItemSpace[null]";
    else return baseSpace.toString();
  }
}
