package com.dorsavo.security;

import com.jaltalio.io.GeneralizedDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * A {@link GeneralizedDataOutputStream} that writes to an underlying
 * {@link OutputStream} and on close writes an attached Message Authentication
 * Code before closing its underlying {@link OutputStream}.
 * 
 */
public class MacOutputStream extends GeneralizedDataOutputStream {

	final Mac mac;

	boolean closed;

	int bytesWritten = 0;

	public MacOutputStream(OutputStream out, String macName, Key hMacKey) throws NoSuchAlgorithmException, InvalidKeyException {
		super(out);

		this.mac = Mac.getInstance(macName);
		mac.init(hMacKey);
	}

	@Override
	public void write(final int valueInt) throws IOException {
		mac.update((byte) valueInt);
		getOut().write(valueInt);
		bytesWritten++;
	}
	
	@Override
	public void write(final byte[] value, int off, int len)throws IOException {
		mac.update(value, off, len);
		getOut().write(value, off, len);
		bytesWritten += len;
	}

	/*
	 * append the MAC of the written bytes and close the underlying stream
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		byte[] macBytes = mac.doFinal();
		try {
			getOut().write(macBytes);
		} finally {
			getOut().close();
		}
	}
}
