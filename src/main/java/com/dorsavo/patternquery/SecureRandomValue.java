/*
 * Produces a new array of secure random bytes each time refresh runs. The constructor fills the
 * first array, and DependentSymbol.isTerminal calls refresh after it has read the active state. No
 * dependsOn name is passed, so the node listens to the root node.
 */
package com.dorsavo.patternquery;

import java.security.SecureRandom;

/**
 * Random symbol using SecureRandom.
 */
class SecureRandomValue extends DependentSymbol {
    private byte[] bytes;
    private final SecureRandom random = new SecureRandom();
    private final long length;

    SecureRandomValue(final SymbolBase symbolBase, final int offset, final ScopeNode parent, final UniqueSymbol key, final Number length) {
        super(symbolBase, offset, parent, key, null);
        // Only a Long is taken as given; any other Number, or null, yields 32 bytes. For example,
        // Integer 16 still gives 32. Values above 1024 are rejected.
        this.length = length instanceof Long ? ((Long) length).longValue() : 32;
        if (this.length > 1024) {
            throw new RuntimeException("the length according to the 'length' attribute for secure randoms is limited to 1024 bytes. It was: " + this.length);
        }
        refresh();
    }

    @Override
    void refresh() {
        // A new array is allocated instead of refilling the old one, so an array returned earlier
        // by evaluate keeps its bytes.
        final byte[] newBytes = new byte[(int) length];
        random.nextBytes(newBytes);
        this.bytes = newBytes;
    }

    @Override
    public Object evaluate() {
        return bytes;
    }

    @Override
    public String toString() {
        return "[secure_random: " + getPosition() + "]";
    }
}
