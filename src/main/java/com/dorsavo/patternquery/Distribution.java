package com.dorsavo.patternquery;

/** Different kinds of intentional random numbers
 */
enum Distribution {
    /**
     * The names mapping to these kinds are listed in SymbolDefinitions.randomKinds.
     */
    UNIFORM,
    GAUSSIAN,
    SECURE
}
