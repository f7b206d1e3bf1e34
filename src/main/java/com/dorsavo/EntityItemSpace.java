package com.dorsavo;

import java.io.IOException;

/**
 * A read-only view of an ItemSubspace in which keys are truncated to their Entities.
 */
public class EntityItemSpace extends ItemSubspace {
    public EntityItemSpace(ItemSpace superSpace, Object cuPrefix) {
        super(superSpace, cuPrefix);
    }

    /**
     * Move the given Cu by prepending the prefix of this subspace, moving in the super space and
     * truncating the result to its Entity.
     *
     * @param cu
     *            A Cu holding the unprefixed key; set to the resulting unprefixed key if one is found.
     * @param prefixLength
     *            The result must not be shorter than the prefix plus prefixLength.
     * @return The position relative to the prefix, -2 as returned by the super space, or -1 if
     *         there is no result.
     */
    @Override
    public int move(Cu cu, int prefixLength, boolean inclusive, boolean forward, boolean locate)
            throws IOException {
        Cu tempCu = this.getCuPrefix().append(cu); // The key with the subspace prefix prepended.
        int subspacePrefixLength = this.getPrefixLength();
        int cp = -1;
        try {
            // A miss, or a hit whose position falls short of prefix plus prefixLength, has left the
            // requested range and counts as not found.
            if ((cp = move(getSuperSpace(), tempCu, subspacePrefixLength, inclusive, forward, locate))
                    == -1 || (cp != -2 && cp < subspacePrefixLength + prefixLength)) {
                return -1;
            }
            // Only the part after the subspace prefix goes back to the caller.
            cu.copyFrom(tempCu, subspacePrefixLength);
            return cp == -2 ? cp : cp - subspacePrefixLength;
        } finally {
            Cu.dispose(tempCu);
        }
    }

    public static int move(ItemSpace superSpace, Cu cu, int prefixLength, boolean inclusive,
            boolean forward, boolean locate)
            throws IOException {
        int cp;

        // Inclusive moves, and backward ones, go straight to the super
        // space.
        if (inclusive || !forward) {
            if ((cp = superSpace.move(cu, prefixLength, inclusive, forward, locate)) == -1) {
                return -1;
            }
        } else {
            // Step past the current key before moving; undone if nothing is found:
            cu.incrementSuffix(prefixLength);
            if ((cp = superSpace.move(cu, prefixLength, false, true, locate)) == -1) {
                // Undo the increment so cu is unchanged when nothing is found.
                cu.decrementSuffix(prefixLength);
                return -1;
            }
        }
        // Truncation happens after the move, so cp still describes the full key that was found.
        truncateToEntity(cu, prefixLength);
        return cp;
    }

    /**
     * Truncate cu at the first component of type 1 at or after ixPos, leaving just the Entity.
     */
    public static void truncateToEntity(Cu cu, int ixPos) {
        // Walk components from ixPos until the first one of type 1; if there is none, cu keeps its
        // whole length.
        int i = ixPos;
        int ixPosLimit = cu.length();
        while (i < ixPosLimit && cu.typeAt(i) != 1) {
            i = cu.skipComponent(i);
        }
        cu.setLength(i);
    }

    /**
     * Test for the existence of an Entity in the collection.
     *
     * @param cu
     *            A Cu that holds the Unicodes of the key.
     *
     * @return true iff an item exists under the Entity of cu.
     */
    @Override
    public boolean exists(Cu cu) throws IOException {
        Cu prefixCu = this.getCuPrefix().append(cu);
        int ixPos2 = this.getPrefixLength();
        try {
            // Truncate to Entity:
            truncateToEntity(prefixCu, ixPos2);
            int ixPos = prefixCu.length();
            // The given key need not exist; any item under its Entity counts.
            return spSuper.first(prefixCu, ixPos);
        } finally {
            Cu.dispose(prefixCu);
        }
    }

    /**
     * This collection is not writeable.
     *
     * @return false.
     */
    @Override
    public boolean isWriteable() {
        return false;
    }

    @Override
    public String toString() {
        return "EntityItemSpace[" + this.getSuperSpace() + "," + this.getCuPrefix() + "]";
    }
}
