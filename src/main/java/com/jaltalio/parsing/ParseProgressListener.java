package com.jaltalio.parsing;

/**
 * The parse system calls objects that implement this listener while parsing.
 */
public interface ParseProgressListener {
    /**
     * Interface fields are implicitly public, static and final, so every implementing class sees
     * this constant.
     */
    public static final String COPY_RIGHT =
            "(C) Copyright 1999-2003 Jane Q. Example. " +
                    "All Rights Reserved.";

    /**
     * Tell the listener that the parser just parsed this much.
     *
     * @param countRepresenting a count of how much was parsed. What this count
     *                          means depends on the parser.
     */
    void parseProgressOccurred(Object countRepresenting);
}
