package com.dorsavo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStreamItemInput is an ItemInput that uses a supplied InputStream as 
 * its source of Items.
 * The InputStream must deliver all the Items encoded as a sequence of ItemPackets. 
 * Each packet has a 10 byte header: a two byte opcode containing the constant 100,
 * two bytes of which the low one must be zero, two further bytes, two bytes giving
 * the number of content bytes, and a two byte checksum of the first eight header bytes.
 * The content follows the header and is interpreted as a Cu.
 * 
 * This means that even empty Items are allowed.
 * 
 */
public class InputStreamItemInput extends ItemInput {

  public static final int DEFAULT_INTERNAL_BUFFER_SIZE = 8192;
  
  public static final int DEFAULT_SIZE = 11822;


  private InputStream inputStream;
  private int bufferStart;
  private int bufferedLength;
  /**
   * Holds one 10-byte header followed by its content.
   */
  private byte[] packetBuffer = new byte[ItemPacket.MAX_PACKET_LENGTH_BYTES];
  private byte[] internalBuffer;


  /**
   * Estimate of the memory used by the stream, replaceable through the setter.
   */
  private long memoryUsageOfInputStream = DEFAULT_SIZE;

  /**
   * Constructor for InputStreamItemInput
   * @param inputStream the specified InputStream from which Items will be read
   */
  public InputStreamItemInput(InputStream inputStream) {
    this(inputStream, DEFAULT_INTERNAL_BUFFER_SIZE);
  }
  
  public InputStreamItemInput(InputStream inputStream, int internalBufferSize) {
    this.inputStream = inputStream;
    // The internal buffer must be at least as large as packetBuffer.
    if (internalBufferSize < ItemPacket.MAX_PACKET_LENGTH_BYTES) throw new IllegalArgumentException("internalBufferSize < ItemPacket.MAX_PACKET_LENGTH_BYTES");
    this.internalBuffer = new byte[internalBufferSize]; 
  }


  
  public void setMemoryUsageOfInputStream(long memoryUsageOfInputStream) {
    this.memoryUsageOfInputStream = memoryUsageOfInputStream;
  }
/**
 * Read the next Item from the sourced InputStream.
 */
  @Override
  public boolean readItem(Cu cu) throws IOException {
    int returned = inputStream.read(packetBuffer, 0, ItemPacket.HEADER_LENGTH_BYTES); // might not read the whole header
    // End of stream before any header byte is a clean end; ending within the header is an
    // EOFException.
    if (returned == -1) return false;
    for (int n=returned; n<ItemPacket.HEADER_LENGTH_BYTES; n += returned) {
      returned = inputStream.read(packetBuffer, n, ItemPacket.HEADER_LENGTH_BYTES - n);
      if (returned == -1) throw new EOFException("input stream ends with partial Item header.");
    } 
 
    /*
     * Decode the header directly in packetBuffer rather than calling ItemPacket.readItem.
     * The checksum in bytes 8 and 9 covers the first eight bytes.
     */
    int x = 0;
    // Big-endian checksum in bytes 8 and 9, computed over bytes 0 to 7.
    int checksum = (packetBuffer[8] & 0xff) << 8 | packetBuffer[9] & 0xff;
    if (checksum != ItemPacket.calculateIPChecksumFromRFC1071(packetBuffer, x, 8))
      throw new IOException("bad checksum in ItemPacket");
    int opcode = (packetBuffer[x++] & 0xff) << 8 | packetBuffer[x++] & 0xff;
    if (opcode != ItemPacket.INSERT_OPCODE)
      throw new IOException("only opcode 0 (insert) supported");
    int must_be_zero_bytes = (packetBuffer[x++] & 0xff) << 8 | packetBuffer[x++] & 0xff;
    // Only the low byte of this field is checked; the high byte may hold anything.
    if ((must_be_zero_bytes & 0xff) != 0) throw new IOException("must-be-zero bytes not zero");
    /*
     * Don't check insertion time
     */
    int insertionTime = (packetBuffer[x++] & 0xff) << 8 | packetBuffer[x++] & 0xff;
    // Unsigned big-endian length; bytes 0x01 0x2C give 300.
    int contentLengthBytes = (packetBuffer[x++] & 0xff) << 8 | packetBuffer[x++] & 0xff;
    x += 2; // skip the checksum

    // Content goes right after the header, at offset 10; readFully rejects a length that would
    // overrun packetBuffer.
    readFully(inputStream, packetBuffer, x, contentLengthBytes);

    cu.clear().putDirect(0, packetBuffer, ItemPacket.HEADER_LENGTH_BYTES, contentLengthBytes);
    
    return true;
  }

 /**
   * Reads exactly len bytes from the input stream into the byte array. This
   * method reads repeatedly from the stream until all the bytes are read. This
   * method blocks until all the bytes are read, the end of the stream is
   * detected, or an exception is thrown.
   * 
   * @param is
   *          input stream
   * @param b
   *          byte buffer
   * @param off
   *          offset in b at which to store the data
   * @param len
   *          length of the data being read
   * @throws IOException
   *           if any I/O error occurs
   */
  private void readFully(InputStream is, byte[] b, int off, int len) throws IOException {
    if (len < 0) throw new IndexOutOfBoundsException();
    // With off at 10, content longer than packetBuffer.length - 10 bytes is rejected before
    // reading.
    if (off + len > packetBuffer.length) throw new IOException("off + len > buff.length: bufLen=" + b.length + " off=" + off + " len=" + len);
    int n = 0;
    int count;
    while ( (count = is.read(b, off, len)) >= 0) {
      off += count;
      len -= count;
      if (len == 0) { return; }
    }
    // The stream ended before len bytes arrived.
    throw new EOFException("Item extends beyond the end of the buffer.");
  }


  @Override
  public int readItems(byte[] buff, int offset, int length) throws IOException {
    if (bufferedLength > 0) {
      // Unconsumed bytes from the previous call move to the front, so the next packet starts at
      // index 0.
      System.arraycopy(internalBuffer, bufferStart, internalBuffer, 0, bufferedLength);
    }
    bufferStart = 0;
    while (bufferedLength < ItemPacket.HEADER_LENGTH_BYTES) {
      // First, we need to read the packet header, then the contents.
      int returned = inputStream.read(internalBuffer, bufferedLength, internalBuffer.length - bufferedLength);
      if (returned == -1) {
        // End of stream is clean only at a packet boundary.
        if (bufferedLength > 0) throw new EOFException("Incomplete packet header");
        else return -1;
      }
      bufferedLength += returned;
    }
    int packetContentLength = ItemPacket.getContentLength(internalBuffer, 0, bufferedLength);
    while (bufferedLength < ItemPacket.HEADER_LENGTH_BYTES + packetContentLength) {
      int returned = inputStream.read(internalBuffer, bufferedLength, internalBuffer.length - bufferedLength);
      if (returned == -1) {
        if (bufferedLength > 0) throw new EOFException("Incomplete packet content at end of input");
        else return -1;
      }
      bufferedLength += returned;
    }
    // Now we have a packet in the buffer.
    int returned = ItemPacket.skipItems(internalBuffer, 0, bufferedLength, length);
    // The bytes after returned stay buffered for the next call; bufferStart marks where they
    // begin.
    System.arraycopy(internalBuffer, 0, buff, offset, returned);
    bufferedLength -= returned;
    bufferStart = returned;
    return returned;
  }


  @Override
  public void close() throws IOException {
    inputStream.close();
  }


  @Override
  public long getMemoryUsageBytes() {
    // The 9 * 8 bytes are a fixed allowance for the fields, added to both buffers and the stream
    // estimate.
    return 9 * 8 + packetBuffer.length + internalBuffer.length + memoryUsageOfInputStream; 
  }


}
