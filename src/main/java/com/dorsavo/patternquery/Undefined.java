package com.dorsavo.patternquery;

/*
This class represents the non-value "undefined".
*/

class Undefined
{
    final static Undefined UNDEFINED = new Undefined();

    /**
     * Never equal to anything, itself included, so tests for undefined must use == against
     * UNDEFINED.
     */
    public boolean equals(Object obj){ return false; }
    
    public String toString(){
        return "undefined";
    }
}
