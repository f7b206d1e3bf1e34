package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataInputStream;
import com.jaltalio.io.GeneralizedDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

/**
 * A file or stream block, together with length and hash. The length and hash
 * let a reader detect:
 * 
 * <ul>
 * <li>end-of-file in the middle of reading a block</li>
 * <li>bad updates to a block</li>
 * <li>end-of-file in the middle of reading a hash and length</li>
 * <li>bad updates to a hash or a length</li>
 * </ul>
 * 
 */
public class HashedBlock {
	private ByteArrayOutputStream outputBuffer;
	private GeneralizedDataOutputStream dataOutput;
	private ByteArrayInputStream inputBuffer;
	private GeneralizedDataInputStream dataInput;
	private byte[] block;

	public HashedBlock() {
	}
	public HashedBlock(byte[] block) {
		this.block = block;
	}

	public GeneralizedDataOutputStream getOutputStream() {
		outputBuffer = new ByteArrayOutputStream();
		dataOutput = new GeneralizedDataOutputStream(outputBuffer);
		return dataOutput;
	}

	public GeneralizedDataInputStream getInputStream() {
		inputBuffer = new ByteArrayInputStream(block);
		dataInput = new GeneralizedDataInputStream(inputBuffer);
		return dataInput;
	}

	public void setBlock(byte[] block) {
		this.block = block;
	}

	// write this block to the destination.
	public void writeTo(OutputStream fileStream) throws IOException {
		try {
			writeTo(fileStream, MessageDigest.getInstance("SHA-256"));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public void writeTo(OutputStream destination, MessageDigest digest) throws IOException {
		if (outputBuffer != null && block!=null){
			throw new IOException("incorrect use of HashedBlock");
		}
		if (outputBuffer != null) {
			block = outputBuffer.toByteArray();
		}
		ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
		GeneralizedDataOutputStream dataOut = new GeneralizedDataOutputStream(bufferOut);
		int totalLength = 4 // the size of this integer
				+ block.length + digest.getDigestLength();
		dataOut.writeInt(totalLength);
		int lengthHash = computeIntHash(totalLength);
		dataOut.writeInt(lengthHash);
		dataOut.write(block);
		byte[] hashBytes = bufferOut.toByteArray();
		byte[] digestBytes = digest.digest(hashBytes);
		destination.write(hashBytes);
		destination.write(digestBytes);
	}

	// read the block from the source (including its length and hash.)
	public byte[] readFrom(InputStream inputStream, String msg) throws IOException {
		try {
			return this.readFrom(inputStream, msg, MessageDigest.getInstance("SHA-256"));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
	public byte[] readFrom(InputStream inputStream, String msg, MessageDigest digest) throws IOException {
		try {
			DataInputStream dataInput = new DataInputStream(inputStream);
			int totalLength = dataInput.readInt();
			int lengthHash = computeIntHash(totalLength);
			if (lengthHash != dataInput.readInt()) {
				throw new IOException(msg + " (hashed block length inconsistent)");
			}
			if (totalLength < 4 + digest.getDigestLength()) {
				throw new IOException(msg + " (hashed block length inconsistent)");
			}
			byte[] block = readBlock(dataInput, totalLength - 4 - digest.getDigestLength());
			ByteArrayOutputStream checkedBytes = new ByteArrayOutputStream();
			DataOutputStream checked = new DataOutputStream(checkedBytes);
			checked.writeInt(totalLength);
			checked.writeInt(lengthHash);
			digest.update(checkedBytes.toByteArray());
			byte[] actualDigest = digest.digest(block);
			byte[] storedDigest = new byte[digest.getDigestLength()];
			dataInput.readFully(storedDigest);
			if (Arrays.equals(actualDigest, storedDigest)) {
				this.block = block;
				return block;
			} else {
				throw new IOException(msg);
			}
		} catch (EOFException e) {
			throw new EOFException(msg + " (EOF reading hashed block in header)");
		}
	}

	// read length bytes, growing the buffer only as data actually arrives.
	private static byte[] readBlock(DataInputStream in, int length) throws IOException {
		byte[] buffer = new byte[Math.min(length, 1 << 16)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * write an integer to a DataOutputStream and also append a check integer
	 * computed from the first integer.
	 */
	public static void writeHashedInt(OutputStream out, int iv)throws IOException{
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(iv);
		dout.writeInt(computeIntHash(iv));
	}
	
	public static int readHashedInt(InputStream in) throws IOException{
		DataInputStream din = new DataInputStream(in);
		int iv = din.readInt();
		int ih = din.readInt();
		if (ih != computeIntHash(iv)){
			throw new IOException("reading an int: it has an inconsistent hash");
		}
		return iv;
	}

	/**
	 * Compute an integer hash that is a pseudo-random function of an input
	 * integer. It is used to provide check-values on small pieces of data
	 * (such as block lengths).
	 * 
	 * @param x
	 *            the input integer.
	 * @return a hash of that integer.
	 */

	static int computeIntHash(int x) {
		return (new Random(x)).nextInt();
	}
}
