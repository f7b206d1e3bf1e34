package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;

/**
 * A {@link GeneralizedDataInputStream} that reads from an underlying
 * {@link InputStream} and on close checks a Message Authentication Code to
 * validate the consistency (although not the confidentiality) of the data
 * read. Throws a {@link BadMacException} when the MAC does not match.
 * 
 */
public class MacInputStream extends GeneralizedDataInputStream {

	final Mac mac;

	final int macLength;

	final InputStream macSource;

	final boolean verifying;

	boolean closed;
	boolean macVerified;

	int bytesRead = 0;

	/**
	 * Instantiate a stream that generates a MAC on read data.
	 * 
	 * @param in
	 *            an underlying {@link InputStream} to be read.
	 * @param macSource
	 *            an {@link InputStream} from which macLength bytes (the MAC
	 *            length of the mac algorithm) of stored MAC are read on
	 *            close.
	 * @param macName
	 *            the name of the algorithm used to compute a message
	 *            authentication code.
	 * @param hMacKey
	 *            the key (SecretKey) to be used to perform a mac computation.
	 * @param verifying
	 *            true if a MAC will actually be checked, and false if the
	 *            stored MAC is read but ignored, and the data simply is read
	 *            as if the MAC is correct.
	 */
	public MacInputStream(InputStream in, InputStream macSource, String macName, Key hMacKey, boolean verifying)
			throws NoSuchAlgorithmException, InvalidKeyException {
		super(in);
		this.mac = Mac.getInstance(macName);
		this.macLength = mac.getMacLength();
		this.macSource = macSource;
		this.verifying = verifying;
		if (verifying) {
			mac.init(hMacKey);
		}
	}

	/**
	 * Read a byte.
	 * 
	 * @return a byte (as an int as required by the interface.)
	 */
	@Override
	public int read()throws IOException  {
		if (closed) {
			return -1;
		}
		int valueInt = getIn().read();
		if (valueInt == -1) {
			return -1;
		}
		if (verifying) {
			mac.update((byte) valueInt);
		}
		bytesRead++;
		return valueInt & 0xff;
	}

	/**
	 * Read an array of bytes.
	 * 
	 * @param b
	 *            a byte array to be filled with bytes read.
	 * @param off
	 *            an offset into b from which the filling of b by read begins.
	 * @param len
	 *            a count of the maximum number bytes to be read into b[].
	 * @return the count of bytes actually read into b[].
	 */
	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (closed) {
			return -1;
		}
		int count = getIn().read(b, off, len);
		if (count == -1) {
			return -1;
		}
		if (verifying) {
			mac.update(b, off, count);
		}
		bytesRead += count;
		return count;
	}

	/**
	 * Reads the mac from a stream and verifies if it is the message digest of
	 * other bytes read, then closes the underlying stream.
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		verifyMac();
		getIn().close();
	}
	
	private void verifyMac()throws IOException  {
		if (macVerified) {
			return;
		}
		macVerified = true;
		byte[] bytes = new byte[macLength];
		DataInputStream din = new DataInputStream(macSource);
		din.readFully(bytes);
		if (!verifying) {
			return;
		}
		byte[] newMac = mac.doFinal();
		if (!Arrays.equals(bytes, newMac)) {
			throw new BadMacException();
		}
	}
}
