package com.dorsavo;

import java.io.IOException;

/**
 * ItemSpace filter, for debugging. May be inserted above an ItemSpace,
 * displaying its inputs and outputs.
 */
public class NoisyItemSpace extends IndirectItemSpace {
    /**
     * Prefix on every printed line, to tell several wrapped spaces apart.
     */
    String label;

    public NoisyItemSpace(String label, ItemSpace space) {
        super(space);
        this.label = label;
    }

    /**
     * Prints the call with "{" and the result with "}". F marks inclusive, > forward and L
     * locate.
     */
    @Override
    public int move(Cu cursor, int prefixLength, boolean inclusive, boolean forward, boolean locate) throws IOException {
        printLine("{" + label + "\t      " + " pl=" + prefixLength + " " + (inclusive ? "F" : " ") + (forward ? ">" : " ")
                + (locate ? "L" : " ") + " cu=" + cursor);
        
        int result = super.move(cursor, prefixLength, inclusive, forward, locate);
        printLine("}" + label + "\trslt=" + result + " pl=" + prefixLength + " " + (inclusive ? "F" : " ") + (forward ? ">" : " ")
                + (locate ? "L" : " ") + " cu=" + cursor);

        return result;
    }

    @Override
    public boolean exists(Cu cursor) throws IOException {
        printLine("{" + label + " exists() cu=" + cursor);
        boolean result = super.exists(cursor);
        printLine("}" + label + " exists() rslt=" + result + " cu=" + cursor);
        return result;

    }

    /**
     * All output goes through here to System.out.
     */
    static void printLine(String s) {
        System.out.println(s);
    }
}
