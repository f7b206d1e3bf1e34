/*
 * Reads Items from an ItemSpace in order, keeping a position Cu that space.next and
 * space.nextItems move forward while its first prefixLength components bound the search. Each
 * readItem writes the position into the caller's Cu through copyFrom. reset repositions the scan,
 * and close releases the position once.
 */
package com.dorsavo;

import java.io.IOException;

public class ItemSpaceScannerItemInput extends ItemInput {

    ItemSpace space;
    Cu position = Cu.alloc();
    int prefixLength;
    boolean closed;

    public ItemSpaceScannerItemInput(ItemSpace space) {
        // A null start gives an empty position and prefix length 0.
        this(space, null, 0);
    }

    public ItemSpaceScannerItemInput(ItemSpace space, Cu p) {
        this(space, p, p.length());
    }

    public ItemSpaceScannerItemInput(ItemSpace space, Cu p, int pl) {
        if (space == null) {
            throw new NullPointerException("scannedSpace == null");
        }
        if (p == null) {
            position.clear();
            prefixLength = 0;
        } else {
            prefixLength = pl;
            // The prefix length cannot exceed the start Cu's length.
            if (p.length() < pl) {
                throw new IllegalArgumentException("cuStart.length() < pl");
            }
            position.copyFrom(p);
        }
        this.space = space;
    }

    public ItemSpace getScannedItemSpace() {
        return space;
    }

    public void getPosition(Cu cu) {
        cu.copyFrom(position);
    }

    @Override
    public boolean readItem(Cu cu) throws IOException {
        boolean result = space.next(position, prefixLength);
        if (result) {
            cu.copyFrom(position);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int readItems(byte[] buf, int off, int len) throws IOException {
        // The count from nextItems is passed straight through, with no check here.
        int l = space.nextItems(position, prefixLength, buf, off, len);
        return l;
    }

    public void reset() {
        position.clear();
        prefixLength = 0;
    }

    public void reset(Cu p) {
        // Uses prefix length 0, unlike the constructor taking only a Cu, which uses p.length().
        reset(p, 0);
    }

    public void reset(Cu p, int pl) {
        if (p != null) {
            if (p.length() < pl) {
                throw new IllegalArgumentException("cuStart.length() < pl: pl=" + pl + " cuStart=" + p);
            }
            position.copyFrom(p);
        } else {
            position.clear();
            // With no start Cu there is no prefix to keep, so only 0 is accepted.
            if (pl != 0) {
                throw new IllegalArgumentException("cuStart is null, but pl != 0");
            }
        }
        prefixLength = pl;
    }

    @Override
    public void close() throws IOException {
        // The closed flag makes repeated close or dispose calls release the position only once.
        if (!closed) {
            position.dispose();
            closed = true;
        }
    }

    @Override
    public long getMemoryUsageBytes() {
        // A fixed figure, not measured from the current position.
        return 3388L;
    }

    public void dispose() throws IOException {
        close();
    }

    @Override
    public String toString() {
        String r = "ItemSpaceScannerItemInput[" + space.toString() + " cu=" + position + "]";
        return r;
    }
}
