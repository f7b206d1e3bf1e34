package com.dorsavo.patternquery;

/*
 * Enum of Date and time value choices
 */
enum DateTimeUnit {
    /**
     * Each constant's comment follows it. A target type not listed under a unit falls back to a
     * java.util.Date in DateTimeValueNode.
     */
    DATE,
    // A java.util.Date value if the target type is "date" (the default)
    // Long if the target type is long,
    // Double if the target type is double, Float if it is float,
    // String if the target type is string
    SECONDS,
    // Double non-negative number if the target type is double (the default),
    // Long (non-negative integer) if the target type is long,
    // Float if the target type is float,
    // String if the target type is string
    MILLIS,
    // Long non-negative integer (the default),
    // Double if the target type is double,
    // Float if the target type is float,
    // String if the target type is string
    NANOS;
}
