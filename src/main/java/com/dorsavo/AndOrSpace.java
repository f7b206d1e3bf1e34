package com.dorsavo;

import java.io.IOException;
import java.util.Hashtable;

/** 
 * An abstract base class for AndSpace and OrSpace (which see)
 *
 */

abstract public class AndOrSpace extends ItemSpace {

    /**
     * The input list holds one entry per input: a space and its positive/complement flag.
     * normalize() replaces it with a flattened list.
     */
    ItemSpaceList inputs = new ItemSpaceList();

    AndOrSpace() {
    }

    /**
     * Clears the common subexpression cache.
     */
    public static void flushCommonSubexpressionCache() {
        ItemSpaceList.clearInternTable();
    }

    /**
     * Enables or disables caching data relating to common subexpressions
     * of AndSpaces and OrSpaces.
     */
    public static void enableCommonSubexpressionCache(boolean enable) {
	// Passing true installs a new empty table, which drops any cached entries. Passing false sets
	// the table to null.
	ItemSpaceList.internTable = enable ? new Hashtable() : null;
    }

    public void insert(Cu cu) throws IOException {
	throw new FileNotWriteableException("AndSpaces and OrSpaces are not modifiable");
    }

    public void delete(Cu cu) throws IOException {
	throw new FileNotWriteableException("AndSpaces and OrSpaces are not modifiable");
    }

    public void deleteSubspace(Cu cu, boolean isDeletingPrefix) throws IOException {
	throw new FileNotWriteableException("AndSpaces and OrSpaces are not modifiable");
    }

    public void update(Cu cu, int prefixLength, boolean isDeletingPrefix) throws IOException {
	throw new FileNotWriteableException("AndSpaces and OrSpaces are not modifiable");
    }

    public boolean compareAndSet(Cu keyMin, Cu keyMax,
				 boolean isLt, boolean isLe, boolean isMulti, long desiredValue) throws IOException {
	throw new FileNotWriteableException("AndSpaces and OrSpaces are not modifiable");
    }


    public void update(Cu cu, int prefixLength) throws IOException {
	throw new FileNotWriteableException("AndSpaces and OrSpaces are not modifiable");
    }

    public ItemSpaceTransactionManager getTransactionManager() {
	throw new UnsupportedOperationException("AndSpace and OrSpace do not currently support transactionality.");
    }
    public boolean isWriteable() {
	return false;
    }

    /** 
     * Adds a positive (uncomplemented) input.
     */
    public AndOrSpace add(ItemSpace space) {
	return add(space, true);
    }

    /** 
     * Adds an input. The flag is true to use the input itself and
     * false to use its complement.
     */
    public AndOrSpace add(ItemSpace space, boolean isPositive) {
	inputs.addEntry(space, isPositive);
	return this;
    }
    public void remove(int index) {
	inputs.remove(index);
    }
    public void clearInputs() {
	inputs.clear();
    }

    /** returns the space at given index */
    public ItemSpace spaceAt(int index) {
	return inputs.getItemSpace(index);
    }

    /** returns the flag set (true) if this is NOT complemented */
    public boolean isPositiveAt(int index) {
	return inputs.getFlag(index);
    }

    public int nPositiveInputs() {
	int nPositives = 0;
	for (int i = 0; i < size(); i++)
	    if (isPositiveAt(i))
		nPositives++;
	return nPositives;
    }

    SpaceFlagKey entryAt(int index) {
	return (SpaceFlagKey)inputs.elementAt(index);
    }

    void setEntryAt(SpaceFlagKey e, int index) {
	inputs.setElementAt(e, index);
    }

    /** 
     * returns the number in input spaces in this ItemSpace (not recursively
     * the number of elementary spaces)
     */
    public int size() {
	return inputs.size();
    }

    /**
     * Normalizing can collapse this space to one plain input. That input is returned unchanged,
     * with no sorting or validity check.
     */
    public ItemSpace optimize() throws IOException {
	ItemSpace normal = normalize();
	if (normal instanceof AndOrSpace) {
	    ((AndOrSpace)normal).sortInputsByDiff();
	    ((AndOrSpace)normal).checkInputsForValidity();
	}
	return normal;
    }

    abstract public void checkInputsForValidity();

    /** 
     * Flattens nested AndSpaces and OrSpaces into the inputs of this space,
     * then unwraps spaces having a single input. If a single space remains,
     * returns it; otherwise returns an AndOrSpace, applying De Morgan's law
     * when there is a net negation.
     * Throws an IllegalArgumentException if there are no inputs, or if the
     * single remaining input is negated.
     **/
    private ItemSpace normalize() {
	// flatten
	ItemSpaceList flatTab = new ItemSpaceList();
	// The target flag is true when this is an AndSpace. The flattened list replaces this space's
	// own inputs.
	flatten(flatTab, this instanceof AndSpace, true, 0);
	inputs = flatTab;

	// Is there a single input space?
	boolean complementFlag = true;
	// Unwraps chains of single-input spaces, toggling the complement for each negated wrapper. For
	// example, a negated single input wrapping another negated single input x yields plain x.
	ItemSpace single = this;
	while (single instanceof AndOrSpace) {
	    AndOrSpace ao = (AndOrSpace)single;
	    if (ao.size() == 0) {
		throw new IllegalArgumentException("There are no inputs");
	    } else if (ao.size() == 1) {
		if (! ao.isPositiveAt(0))
		    complementFlag = !complementFlag;
		single = ao.spaceAt(0);
	    } else {
		// complementFlag still true means an even number of negations, so the space is returned as
		// is.
		if (complementFlag)
		    return ao;
		else {
		    // De Morgan: the complement of an And is the Or of the complemented inputs, and vice
		    // versa. So the opposite kind is built with every flag inverted.
		    AndOrSpace dm;
		    if (ao instanceof AndSpace)
			dm = new OrSpace();
		    else
			dm = new AndSpace();
		    for (int i = 0; i < ao.size(); i++)
			dm.add(ao.spaceAt(i), ! ao.isPositiveAt(i));
		    return dm;
		}			
	    }
	}
	if (! complementFlag)
	    throw new IllegalArgumentException("There is only one input, so it must be positive");

	return single;
    }

    private void flatten(ItemSpaceList targetTab, 
			 boolean targetFlag,
			 boolean flagWhenExpanding,		     
			 int depth) {			     

	// A space that contains itself recurses until it reaches this limit.
	if (depth > MAX_DEPTH)
	    throw new IllegalArgumentException("Nested too deeply or looped:\r\nthe maximum depth is 100.");
	for (int i = 0, nItems = size(); i < nItems; i++) {
	    ItemSpace itemSpace = spaceAt(i);
	    if (! (itemSpace instanceof AndOrSpace)) {
		// The stored flag is true when the input's flag equals flagWhenExpanding. A negated input
		// inside a negated expansion therefore becomes positive.
		targetTab.addEntry(itemSpace, isPositiveAt(i) == flagWhenExpanding);
	    } else {
		AndOrSpace aoSpace = (AndOrSpace)itemSpace;
		// A nested space with no inputs contributes nothing to the flattened list.
		if (aoSpace.size() == 0) {
		    // do nothing: turn it into nothing
		    printDebug("**empty** ao=" + aoSpace);
		} else if (aoSpace.size() == 1 || 
			 ((aoSpace instanceof AndSpace) == (isPositiveAt(i) == flagWhenExpanding)) == targetFlag) {
		    // Merged when it has one input, or when it acts as the target kind. A positive
		    // AndSpace or a negated OrSpace counts as an And. Its inputs are complemented when it
		    // is negated.
		    aoSpace.flatten(targetTab, 
				     targetFlag, 
				     isPositiveAt(i) == flagWhenExpanding,
				     depth + 1);
		} else {
		    // A nested space of the other effective kind stays whole as a single entry.
		    targetTab.addEntry(itemSpace, isPositiveAt(i) == flagWhenExpanding);
		}
	    }
	}
    }

    /**
     * Selection sort, ascending by maximum diff. Negated inputs score Long.MAX_VALUE, so they come
     * after every positive input. Input 0, which drives AndSpace.move, ends up as the positive
     * input with the smallest diff.
     */
    private void sortInputsByDiff() throws IOException {
	int n = size();
	long[] diffArray = new long[n];
	for (int i = 0; i < n; i++) {
	    if (isPositiveAt(i))
		diffArray[i] = spaceAt(i).getMaxDiff(Cu.alloc(), Cu.alloc().append(Long.MAX_VALUE));
	    else
		diffArray[i] = Long.MAX_VALUE;
	}

	for (int i = 0; i < n - 1; i++) {
	    int jMin = i;
	    for (int j = i + 1; j < n; j++) {
		if (diffArray[j] < diffArray[jMin])
		    jMin = j;
	    }
	    long t = diffArray[jMin];
	    diffArray[jMin] = diffArray[i];
	    diffArray[i] = t;

	    // Entries are swapped in step with diffArray so each score stays with its input.
	    SpaceFlagKey e = entryAt(jMin);
	    setEntryAt(entryAt(i), jMin);
	    setEntryAt(e, i);
	}
    }

    public int getMaxItemLength() {
	int maxItemLength = 0;
	for (int i = 0; i < size(); i++) {
	    int candidateMax = spaceAt(i).getMaxItemLength();
	    if (maxItemLength < candidateMax)
		maxItemLength = candidateMax;
	}
	return maxItemLength;
    }

    /**
     * True as soon as any one input is closed.
     */
    public boolean isClosed() {
	for (int i = 0; i < inputs.size(); i++) {
	    if (spaceAt(i).isClosed())
		return true;
	}
	return false;
    }

    public int hashCode() {
	return inputs.hashCode();
    }

    static void printDebug(Object o) {
	System.out.println(o);
    }

    public static final int MAX_DEPTH = 100;
}
