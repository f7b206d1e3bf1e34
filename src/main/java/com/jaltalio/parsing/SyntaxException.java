package com.jaltalio.parsing;

/**
 * Thrown when the parsed input does not match the expected syntax.
 */
public class SyntaxException extends Exception
    {
    /**
     * The message is kept by Exception and comes back from getMessage().
     */
    public SyntaxException(String s)
        {
        super(s);
        }
    }
