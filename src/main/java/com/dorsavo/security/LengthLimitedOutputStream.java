/*
 * Buffers everything written in memory and refuses any write that would push the total past the
 * limit. Only on close does it optionally pad with zero bytes up to the limit, copy the buffer to
 * the wrapped stream and close that stream.
 */
package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Limits length, optionally padding the output if less than limit.
 *
 */
class LengthLimitedOutputStream
    extends GeneralizedDataOutputStream {
  final long limit;
  final String message;
  final ByteArrayOutputStream baos;
  long count;
  boolean padIfLessThanLimit;
  boolean closed;

  // TODO pool these objects
  public LengthLimitedOutputStream(OutputStream out, long limit,
      boolean padIfLessThanLimit, String message) {
    super(out);
    this.limit = limit;
    this.message = message;
    this.padIfLessThanLimit = padIfLessThanLimit;
    baos = new ByteArrayOutputStream();
  }

  @Override
  public void write(int b) throws IOException {
    // With limit 4 and count 3, one more byte is accepted and count becomes 4, then the next
    // single-byte write throws.
    if (count >= limit)
      throw new IOException(message);
    count++;
    baos.write(b);
  }

  @Override
  public void write(byte[] buf) throws IOException {
    write(buf, 0, buf.length);
  }

  @Override
  public void write(byte[] buf, int offset, int length) throws IOException {
    // The whole array is rejected up front: with limit 4 and count 2, writing 3 bytes throws and
    // nothing is buffered.
    if (count + length > limit)
      throw new IOException(message);
    count += length;
    baos.write(buf, offset, length);
  }

  @Override
  public void close() throws IOException {
    if (closed)
      return;
    closed = true;
    if (padIfLessThanLimit) {
      // With count 3 and limit 5 this appends two zero bytes before the buffer is flushed.
      for (long c = count; c < limit; c++) {
        baos.write(0); // padding
      }
    }
    baos.writeTo(getOut());
    getOut().close();
  }

}
