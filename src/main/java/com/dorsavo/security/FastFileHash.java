package com.dorsavo.security;

import com.jaltalio.io.GeneralizedRandomAccessFile;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Implements a fast SHA-256 (or other algorithm) hash on file blocks which is
 * not the same as computing a SHA-256 over the whole file.
 * 
 * Each block of the file is hashed independently, and then the hashes of the
 * blocks are hashed together to produce the result.
 */
public class FastFileHash {

	final MessageDigest blockDigest;

	final MessageDigest chainDigest;

	final int blockSize;

	/**
	 * Instantiate a hash algorithm that hashes each block of 4 MiB with the
	 * SHA-256 algorithm.
	 */
	public FastFileHash() throws IOException {
		this("SHA-256", 1 << 22);
	}

	/**
	 * Instantiate a hash algorithm that hashes each block of a specified size
	 * with the SHA-256 algorithm.
	 * 
	 * @param blockSize
	 *            the number of bytes to be hashed independently.
	 */
	public FastFileHash(int blockSize) throws IOException {
		this("SHA-256", blockSize);
	}

	/**
	 * Instantiate a hash algorithm that hashes each block of 4 MiB with the
	 * specified algorithm.
	 * 
	 * @param algorithm
	 *            the name of the message digest algorithm.
	 */
	public FastFileHash(String algorithm) throws IOException {
		this(algorithm, 1 << 22);
	}

	/**
	 * Instantiate a hash algorithm that hashes each block of a specified size
	 * with the specified algorithm.
	 * 
	 * @param algorithm
	 *            the name of the message digest algorithm.
	 * @param blockSize
	 *            the number of bytes to be hashed independently.
	 */
	public FastFileHash(String algorithm, int blockSize) throws IOException {
		try {
			blockDigest = MessageDigest.getInstance(algorithm);
			chainDigest = MessageDigest.getInstance(algorithm);
			this.blockSize = blockSize;
		} catch (GeneralSecurityException e) {
			throw new IOException("cannot compute file hash (" + e.getMessage() + ")", e);
		}

	}

	public byte[] hash(GeneralizedRandomAccessFile file, long offset, long length) throws IOException {
		byte[] block = new byte[blockSize];
		blockDigest.reset();
		chainDigest.reset();
		int blockCount = (int) (length / block.length);
		file.seek(offset);
		for (int i = 0; i < blockCount; i++) {
			file.readFully(block);
			blockDigest.reset();
			blockDigest.update(block);
			byte[] blockHash = blockDigest.digest();
			chainDigest.update(blockHash);
		}
		int len = (int) (length % block.length);
		file.readFully(block, 0, len);
		blockDigest.update(block, 0, len);
		byte[] blockHash = blockDigest.digest();
		chainDigest.update(blockHash);
		return chainDigest.digest();
	}

}
