/*
 * Limits reads from an underlying stream to a fixed byte count, so a request body ends where its
 * declared length ends even when the source holds more bytes.
 */
package com.dorsavo.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class DorsaVoServletInputStream extends ServletInputStream {

	// source from which this stream reads
	InputStream source;
	
	// number of bytes remaining to be read
	long remaining = Long.MAX_VALUE;

	DorsaVoServletInputStream(InputStream source, long remaining) {
		this.source = source;
		this.remaining = remaining;
	}

	@Override
	public int read() throws IOException {
		// The byte is counted before reading, so the budget drops even if the source is already at
		// its end.
		if (remaining <= 0) return -1;
		remaining--;
		return source.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) return -1;
		// The requested length is clamped to the budget: with remaining 5 and len 100, only 5
		// bytes are asked for. End of source zeroes the budget, so later calls return -1 without
		// touching the source.
		int r = source.read(b, off, (int) Math.min(len, remaining));
		if (r == -1)
			remaining = 0;
		else
			remaining -= r;
		return r;
	}

	public int readLine(byte[] b, int off, int len) throws IOException {
		throw new IOException();
	}

	public boolean isFinished() {
		throw new UnsupportedOperationException();
	}

	public boolean isReady() {
		throw new UnsupportedOperationException();
	}

	public void setReadListener(ReadListener readListener) {
		throw new UnsupportedOperationException();
	}
}
