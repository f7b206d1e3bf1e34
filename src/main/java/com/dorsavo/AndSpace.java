package com.dorsavo;

import java.io.IOException;

/** 
 * An AndSpace is an ItemSpace consisting of the intersection (and) 
 * of zero or more complemented or uncomplemented inputs 
 * associated with Boolean flags.
 */

public class AndSpace extends AndOrSpace {


    /**
     * Input 0 drives move(), so it must be a positive input.
     */
    public void checkInputsForValidity() {
	if (! isPositiveAt(0))
	    throw new IllegalArgumentException("The first input must be positive.");
    }


    /**
     * Moves cu to the next item in this ItemSpace, or to the current one
     * if inclusive.  Returns the prefix length at which cu changed.
     * If there is no such item, returns -1.  If locate is set and the search
     * stopped early, leaves cu at an intermediate position and returns -2.
     */
    public int move(Cu cu, int prefixLength, boolean inclusive, boolean forward, boolean locate) throws IOException {

	/*
	  The candidate in cuTemp is advanced until every positive input
	  contains it and no negative input does.  Whenever the candidate
	  moves, checking starts over from the first input.
	*/

	if (! isPositiveAt(0)) // if it's negative, we give up
	    throw new IOException("Input 0 must be positive");

	// The search works on a copy, so cu changes only when a result or a lazy stop is reached. The
	// copy is disposed in finally.
	Cu cuTemp = Cu.alloc(cu);
	boolean moved = false;
	int i = 0;
	try {
	    // Not inclusive: input 0 first steps past cu, so the current item is never returned again.
	    // Checking then continues from input 1.
	    if (! inclusive) {
		int plTemp = spaceAt(0).move(cuTemp, prefixLength, false, forward, locate);
		if (plTemp == -1)
		    return finishMove(-1, cu);
		if (plTemp == -2) {
		    cu.copyFrom(cuTemp);
		    return finishMove(-2, cu);
		}
		moved = true;
		i = 1;
	    }
	    movers:
	    for (; i < size();) {

		if (! isPositiveAt(i)) {
		    if (! spaceAt(i).exists(cuTemp)) {
			i++;
		    } else {
			// When locate is set and the candidate has already moved, the intermediate position is
			// returned as -2 instead of searching further.
			if (locate && moved) {
			    cu.copyFrom(cuTemp);
			    return finishMove(-2, cu);
			}
			// A negative input contains the candidate. Input 0 then advances past it, and checking
			// restarts at input 1.
			int plTemp = spaceAt(0).move(cuTemp, prefixLength, false, forward, locate);
			if (plTemp == -1)
			    return finishMove(-1, cu);
			if (plTemp == -2) {
			    cu.copyFrom(cuTemp);
			    return finishMove(-2, cu);
			}
			i = 1;
			moved = true;
		    }
		    continue movers;
		} else {
		    int oldPl = cuTemp.length();
		    // Inputs after the first are always moved with locate set.
		    int newPl = spaceAt(i).move(cuTemp, prefixLength, true, forward, 
						i == 0 ? locate : true);
		    if (newPl == -1)
			return finishMove(-1, cu);
		    // The expected return (the current length when moving forward, otherwise the old
		    // length) means this input accepted the candidate unchanged.
		    if (newPl == (forward ? cuTemp.length() : oldPl)) {
			i++;
		    } else {
			if (locate && moved && newPl == -2) {
			    cu.copyFrom(cuTemp);
			    return finishMove(-2, cu);
			}
			// The candidate changed, so every input must be checked again from the start.
			i = 0;
			moved = true;
		    }
		}
	    }
	    // pl is the length of the prefix shared by cu and the result. It may not be shorter than
	    // prefixLength.
	    int pl = cu.compareForPrefixLength(cuTemp);
	    if (pl < prefixLength)
		throw new RuntimeException("comparedPL<pl");
	    cu.copyFrom(cuTemp);
	    return finishMove(pl, cu);
	} catch (RuntimeException e) {
	    printDebug("AndSpace Exception: isFirst=" + inclusive + " isLazy=" + locate + 
		       " i=" + i + " haveMoved=" + moved + "\r\n" +
		       " pl=" + prefixLength + 
		       " cu=" + cu + "\r\n" + 
		       " cuTemp=" + cuTemp + "\r\n");
	    e.printStackTrace();
	    throw e;
	} finally {
	    Cu.dispose(cuTemp);
	}	     
    }

    /**
     * Returns rc unchanged.
     */
    private static int finishMove(int rc, Cu cu) {
	return rc;
    }

    public boolean exists(Cu cu) throws IOException {
	for (int ni = 0; ni < size(); ni++) {
	    // Positive inputs must contain cu and negative inputs must not.
	    if (isPositiveAt(ni) != spaceAt(ni).exists(cu))
		return false;
	}
	return true;
    }


	
    public long getMaxDiff(Cu cuLo, Cu cuHi) throws IOException {
	long maxMaxDiff = -1L;
	for (int i = 0; i < inputs.size(); i++) {
	    if (! isPositiveAt(i))
		continue;
	    long maxDiff = spaceAt(i).getMaxDiff(cuLo, cuHi);
	    if (maxMaxDiff < 0 || maxDiff < maxMaxDiff) 
		maxMaxDiff = maxDiff;
	}
	return maxMaxDiff < 0 ? 0L : maxMaxDiff;
    }
    public long getMinDiff(Cu cuLo, Cu cuHi) throws IOException {
	// With one input, that input's bound applies. With two or more inputs the bound is 0.
	if (inputs.size() == 1)
	    return spaceAt(0).getMinDiff(cuLo, cuHi);
	else
	    return 0L;
    }

    public boolean equals(Object other) {
	if (! (other instanceof AndSpace)) {
	    return false;
	} else {
	    return inputs.equals(((AndSpace)other).inputs);
	}
    }

    public int hashCode() {
	return 137 + inputs.hashCode() * 37;
    }
    public String toString() {
	return "AndSpace" + inputs;
    }
}
