/*
 * Reads, as a character stream, text stored in an ItemSpace as numbered chunk items under a
 * prefix. Each chunk is found by setting the cursor to the prefix plus the next chunk index and
 * calling space.next. The characters are then read out of that item at positions after the key.
 * Both read methods consume the current chunk through chunkPosition and chunkLength. They load the
 * next chunk only when the current one is used up, and report end of stream once no further item
 * is found. Reuse through reset or setSpaceAndPrefix after close needs keepResourcesOnClose,
 * because otherwise close disposes the cursor.
 */
package com.dorsavo;

import java.io.IOException;
import java.io.Reader;

public class CharacterLongObjectReader extends java.io.Reader
{
    ItemSpace space;
    /**
     * Holds the prefix; after each load, it holds the current chunk's item.
     */
    Cu cursor;
    int prefixLength;
    int chunkLength;
    int chunkPosition;
    /**
     * Index of the next chunk to load, counting 0, 1, 2 and so on.
     */
    long chunkIndex;
    boolean closed;
    boolean eof;
    /**
     * Length of prefix plus chunk index, which is where the chunk's characters begin in the
     * cursor.
     */
    int itemLength;

    boolean keepResourcesOnClose;

    public CharacterLongObjectReader (ItemSpace space, Cu prefix)
        throws IOException
    {
        setSpaceAndPrefix(space, prefix);
    }

    public void setSpaceAndPrefix (ItemSpace space, Cu prefix)
        throws IOException
    {
        // Allocated once and reused; it is null again only after a close that disposed it.
        if (this.cursor == null)
        {
            this.cursor = Cu.alloc();
        }
        this.space = space;
        this.cursor.copyFrom(prefix);
        this.prefixLength = this.cursor.length();
        this.closed = false;
        reset();
    }

    public void reset ()
        throws IOException
    {
        // Without keepResourcesOnClose the cursor was disposed on close, so there is nothing to
        // restart with.
        if (closed && !keepResourcesOnClose)
        {
            throw new IOException("closed && !keepResourcesOnClose");
        }
        chunkLength = 0;
        chunkPosition = 0;
        chunkIndex = 0;
        closed = false;
        eof = false;
        itemLength = 0;
    }

    public void setKeepResourcesOnClose (boolean b) {
        this.keepResourcesOnClose = b;
    }

    public int read ()
        throws IOException
    {
        if (closed)
            throw new IOException("closed");

        if (eof)
        {
            return -1;
        }

        // After a reset both are 0, so the first read loads chunk 0 here.
        if (chunkPosition == chunkLength)
        {
            loadChunk();
        }

        // loadChunk zeroes both on a miss; a found item with no characters also ends the stream
        // here.
        if (chunkPosition == chunkLength)
        {
            // end of stream
            this.eof = true;
            return -1;
        }
        else
        {
            return cursor.charArrayCharAt(itemLength, chunkPosition++);
        }
    }

    public int read (char[] charArray, int offset, int count)
        throws IOException
    {
        if (closed)
            throw new IOException("closed");

        if (eof)
        {
            return -1;
        }

        if (chunkLength == chunkPosition)
        {
            loadChunk();
            if (chunkLength == chunkPosition)
            {
                this.eof = true;
                return -1;
            }
        }
        int chunkRemaining = (chunkLength-chunkPosition);
        // Never crosses a chunk boundary. For example, with a 1024-character chunk at position
        // 1000 and count 100, it returns 24, and the next call loads the next chunk.
        int fragLength = (chunkRemaining < count)
            ? chunkRemaining
            : count;
        cursor.charArrayAt(itemLength, chunkPosition, charArray, offset, fragLength);
        chunkPosition += fragLength;
        return fragLength;
    }

    // Reads the item holding the next chunk of characters into the cursor.
    private void loadChunk () throws IOException {
        // Truncating to prefixLength drops the previous chunk's index and data before the next
        // index is appended.
        cursor.setLength(prefixLength).appendIndex(this.chunkIndex);
        itemLength = cursor.length();
        // The key length is passed as the prefix length, so only an item under this exact prefix
        // and index counts.
        if (space.next(cursor, itemLength)) {
            chunkLength = cursor.charArrayLength(itemLength);
            chunkIndex++;
            chunkPosition = 0;
        } else {
            this.eof = true;
            chunkPosition = chunkLength = 0;
        }
    }

    public boolean ready () throws IOException {
        if (closed)
            throw new IOException("closed");
        return true;
    }

    public void close () {
        if (this.closed)
            return;
        if (!keepResourcesOnClose) {
            Cu.dispose(this.cursor);
            this.cursor = null;
        }
        this.closed = true;
    }
}
