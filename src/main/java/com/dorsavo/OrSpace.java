/*
 * Combines input ItemSpaces, all of which must carry positive flags, into one ordered view. A move
 * runs on every input from the same start and keeps the nearest result. Reads stop at the first
 * input that holds the key, while deletes and updates go to every input in order. Inserts go only
 * to the input chosen by setInsertItemSpace or setInsertSpace, which must be called before insert.
 */
package com.dorsavo;

import java.io.IOException;

/**
 * Logical OR of input spaces.
 * Move returns the nearest Item found in any input Space.
 * Exists is true if any Space has the key.
 * Insert is to the Space specified by setInsertSpace; delete and update go to all Spaces.
 */
public class OrSpace extends AndOrSpace {

    /**
     * Both setters assign insertSpace and insertInput together. Until one of them is called,
     * insert throws and getInsertInputNumber returns -1.
     */
    ItemSpace insertSpace; // one of the input spaces
    int insertInput = -1;
    
    public OrSpace() {
    }

    @Override
    public void checkInputsForValidity() {
        for (int i = 0; i < inputs.size(); i++)
            if (!inputs.getFlag(i))
                throw new IllegalArgumentException("OR's must have no negative inputs.");
    }

    @Override
    public int move(Cu cursor, int prefixLength, boolean inclusive, boolean forward, boolean locate)
            throws IOException {
        // Both scratch cursors are disposed in the finally block on every exit, including the
        // early return.
        Cu resultCursor = Cu.alloc();
        Cu nextCursor = Cu.alloc();
        try {
            int resultLength = -1;
            for (int i = 0; i < size(); i++) {
                // Each input starts from a fresh copy of the caller's cursor, so one input's move
                // cannot shift the start of the next.
                nextCursor.copyFrom((cursor));
                int startLength = nextCursor.length();
                int theLength = spaceAt(i).move(nextCursor, prefixLength, inclusive, forward, locate);
                // The end test compares the length against the moved cursor going forward and
                // against the starting length going backward. A match returns at once and leaves
                // the caller's cursor unchanged.
                if (theLength == (forward ? nextCursor.length() : startLength)) {
                    // at end in desired direction
                    return theLength;
                } else if (theLength != -1) {
                    // not at end, so compare to result
                    if (resultLength == -1) {
                        resultCursor.copyFrom(nextCursor);
                        resultLength = theLength;
                    } else {
                        // Forward keeps the smallest cursor and backward the largest. On a tie the
                        // stored cursor stays, and only a non-negative length replaces the stored
                        // length.
                        int c = nextCursor.compare(resultCursor);
                        // if nextCursor is better than result
                        if ((forward && c <= 0) || (!forward && c >= 0)) {
                            if (c != 0)
                                resultCursor.copyFrom(nextCursor);
                            if (c != 0 || theLength >= 0)
                                resultLength = theLength;
                        }
                    }
                    
                }
            }
            // -1 means no input produced an Item; the caller's cursor is left as it was.
            if (resultLength == -1)
                return -1;
            cursor.copyFrom(resultCursor);
            return resultLength;
        } finally {
            Cu.dispose(resultCursor);
            Cu.dispose(nextCursor);
        }
    }

    @Override
    public boolean exists(Cu cursor) throws IOException {
        int size = inputs.size();
        for (int i = 0; i < size; i++)
            if (inputs.getItemSpace(i).exists(cursor))
                return true;
        return false;
    }
    
    @Override
    public void insert(Cu cursor) throws IOException {
        if (insertSpace == null)
            throw new IllegalArgumentException("insertSpace for OrSpace not currently set");
        insertSpace.insert(cursor);
    }
    
    public void setInsertItemSpace(int inputNumber) {
        insertSpace = this.entryAt(inputNumber).space;
        insertInput = inputNumber;
    }
    
    public boolean setInsertSpace(ItemSpace space) {
        // Matches by object identity. On no match it returns false and the previous insert target
        // stays.
        for (int i = 0; i < inputs.size(); i++)
            if (inputs.getItemSpace(i) == space) {
                insertSpace = space;
                insertInput = i;
                return true;
            }
        return false;
    }

    public int getInsertInputNumber() {
        return insertInput;
    }
    
    public ItemSpace getInsertSpace() {
        return insertSpace;
    }
    
    @Override
    public void delete(Cu cursor) throws IOException {
        int size = inputs.size();
        for (int i = 0; i < size; i++) {
            ItemSpace subSpace = ((SpaceFlagKey) inputs.elementAt(i)).space;
            subSpace.delete(cursor);
        }
    }

    @Override
    public void update(Cu cursor, int prefixLength) throws IOException {
        int size = inputs.size();
        for (int i = 0; i < size; i++) {
            ItemSpace subSpace = ((SpaceFlagKey) inputs.elementAt(i)).space;
            subSpace.update(cursor, prefixLength);
        }
    }
    
    @Override
    public long getMaxDiff(Cu firstCursor, Cu lastCursor) throws IOException {
        // Adds up the inputs' values. getMinDiff instead keeps the largest, starting from 0, so
        // negative input values never lower its result.
        long max = 0;
        for (int i = 0; i < inputs.size(); i++)
            max += spaceAt(i).getMaxDiff(firstCursor, lastCursor);
        return max;
    }
    
    @Override
    public long getMinDiff(Cu firstCursor, Cu lastCursor) throws IOException {
        long min = 0;
        for (int i = 0; i < inputs.size(); i++) {
            long val = spaceAt(i).getMinDiff(firstCursor, lastCursor);
            if (val > min)
                min = val;
        }        
        return min;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the inputs; the chosen insert target is not part of equality.
        if (!(o instanceof OrSpace))
            return false;
        OrSpace os = (OrSpace) o;
        return inputs.equals(os.inputs);
    }

    @Override
    public String toString() {
        return "OrSpace" + inputs;
    }
}
