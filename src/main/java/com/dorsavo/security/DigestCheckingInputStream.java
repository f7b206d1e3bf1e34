/*
 * Passes bytes from the wrapped stream through unchanged while feeding each one into a
 * MessageDigest. On the first close it reads a digest of the algorithm's length from a second
 * stream, finalizes the computed digest and hands it to the receiver if one is given. When
 * expectedDigest is non-null, the bytes read from that second stream must equal the computed
 * digest, or BadMacException is thrown.
 */
package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class DigestCheckingInputStream extends GeneralizedDataInputStream {
  private final MessageDigest digest;
  private final byte[] expectedDigest;
  private final int digestLength;
  private final InputStream digestSource;
  private boolean closed, verified;
  private int bytesRead = 0;
  private byte[] computedDigest = null;
  private ByteArraySetter digestReceiver;

  // TODO pool these objects
  public DigestCheckingInputStream(InputStream in,
      InputStream digestSource,
      String digest,
      byte[] expectedDigest,
      ByteArraySetter digestReceiver)
      throws NoSuchAlgorithmException {
    super(in);
    this.digestSource = digestSource;
    this.digest = MessageDigest.getInstance(digest);
    digestLength = this.digest.getDigestLength();
    this.expectedDigest = expectedDigest;
    this.digestReceiver = digestReceiver;
  }

  @Override
  public int read() throws IOException {
    // After close, reads report end of stream without touching the wrapped stream, so no bytes
    // reach a digest that is already finalized.
    if (closed)
      return -1;
    int ch = getIn().read();
    if (ch == -1)
      return -1;
    digest.update((byte)ch);
    bytesRead++;
    return ch & 0xFF;
  }

  @Override
  public int read(byte[] buf, int offset, int length) throws IOException {
    if (closed)
      return -1;
    int ret = getIn().read(buf, offset, length);
    if (ret == -1)
      return -1;
    digest.update(buf, offset, ret);
    bytesRead += ret;
    return ret;
  }

  @Override
  public void close() throws IOException {
    if (closed)
      return;
    // Set before verifying, so a second close does nothing even if the first one threw.
    closed = true;
    verifyDigest();
  }

  private void verifyDigest() throws IOException {
    if (verified)
      return;
    // Marked before any reading, so a failed verification is never retried.
    verified = true;
    byte[] dig = new byte[digestLength];
    DataInputStream digestSourceDis = new DataInputStream(digestSource);
    // readFully throws EOFException if the digest stream ends early, for example before 32 bytes
    // for SHA-256.
    digestSourceDis.readFully(dig);
    computedDigest = digest.digest();
    if (digestReceiver != null) {
      digestReceiver.set(computedDigest);
    }
    if (expectedDigest != null) {
      if (!Arrays.equals(dig, computedDigest)) {
        throw new BadMacException();
      }
    }
  }
}
