package com.dorsavo;

import java.io.IOException;

/**
 * An ItemInput is subclassed by objects that respond to requests for
 * Items from some source.
 */
abstract public class ItemInput {
  
  
  /**
   * Read the next Item from this ItemInput into the specified Cu.
   * @param cursor the specified Cu
   * @return true, if an Item was read, false, if no more items are
   *  available from this ItemInput
   * @throws IOException if an I/O Exception occurs
   */
  abstract public boolean readItem(Cu cursor) throws IOException; 

  /**
   * By default there is nothing to release.
   */
  public synchronized void close() throws IOException {}


  /**
   * Fill part of the byte array with insert packets of the Items read
   * by readItem().
   * @param buff the bytes array receiving the packets
   * @param offset the starting offset in buff at which to place packets
   * @param length the space available in buff
   * @return the number of bytes written, or -1 if no Item was available
   * @throws IOException 
   */
  public synchronized int readItems(byte[] buff, int offset, int length) throws IOException {
    /*
     * Scratch Cu for each Item read.
     */
    try (Cu cu = Cu.alloc()) {
      // There must be room for at least one packet of the maximum size.
      if (length < 3582) {
        throw new IllegalArgumentException("length must be > ItemPacket.MAX_PACKET_LENGTH_BYTES bytes: buff.length=" + buff.length + " offset=" + offset);
      }
      if (offset + length > buff.length) throw new IllegalArgumentException("offset + length > buff.length");
      int end = offset + length;
      int x = offset;
      /*
       * Always leave room for one more full packet.
       */
      while (end - x > 3582) {
        // Reading stops once a maximum-size packet would no longer fit, so no write runs past end.
        if (!readItem(cu)) break; 
        x = ItemPacket.writeInsertPacket(cu, buff, x);
      }
      // -1 when no Item was written, so end of input is distinct from a zero count.
      return x == offset ? -1 : x - offset;
    }
  }


  /**
   * Return an estimate of the memory in bytes used by this instance.
   */
  public long getMemoryUsageBytes() {
    // A fixed estimate; subclasses with buffers override it.
    return 36L;
  }
  

}
