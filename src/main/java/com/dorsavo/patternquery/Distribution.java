package com.dorsavo.patternquery;

/** Different kinds of intentional random numbers
 */
enum Distribution {
    /**
     * The names mapping to these kinds are listed in SymbolTable2.randomKinds.
     */
    UNIFORM,
    GAUSSIAN,
    SECURE
}
