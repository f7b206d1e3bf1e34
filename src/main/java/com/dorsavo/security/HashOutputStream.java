package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A {@link GeneralizedDataOutputStream} that writes to an underlying
 * {@link OutputStream} and on close additionally writes the message digest of
 * the complete output before closing its underlying {@link OutputStream}. The
 * digest is also passed to the optional {@link ByteArraySetter}. The message
 * digest algorithm is a parameter to the constructor.
 */
public class HashOutputStream extends GeneralizedDataOutputStream {

	private final MessageDigest digest;

	private boolean closed;

	private byte[] digestBytes = null;

	private int bytesWritten = 0;
	private ByteArraySetter digestSetter;

	public HashOutputStream(OutputStream out, String algorithm, ByteArraySetter digestSetter)
			throws NoSuchAlgorithmException {
		super(out);

		this.digest = MessageDigest.getInstance(algorithm);
		this.digestSetter = digestSetter;
	}

	/**
	 * Write a byte to this stream.
	 * 
	 * @param valueInt
	 *            the byte to be written.
	 */
	@Override
	public void write(final int valueInt) throws IOException {
		digest.update((byte) valueInt);
		getOut().write(valueInt);
		bytesWritten++;
	}

	/**
	 * Write an array of bytes to this stream.
	 * 
	 * @param value
	 *            the array of bytes to be written.
	 */
	@Override
	public void write(final byte[] value, int off, int len) throws IOException {
		digest.update(value, off, len);
		getOut().write(value, off, len);
		bytesWritten += len;
	}

	/*
	 * append the digest of the written bytes and close the underlying stream
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		byte[] actualSignature = digest.digest();
		getOut().write(actualSignature);
		getOut().close();
		if (digestSetter != null) {
			digestSetter.set(actualSignature);
		}
	}

}
