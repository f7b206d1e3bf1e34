/*
 * Collects every written byte in memory and hands them to the target stream only when flushBuffer
 * is called; getBufferedSize shows how much is pending.
 */
package com.dorsavo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class DorsaVoServletOutputStream extends ServletOutputStream {
	
	// accumulates written values, until a real flush
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	// target to which this stream writes
	OutputStream target;

	DorsaVoServletOutputStream(OutputStream target) {
		this.target = target;
	}
	
	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
	}

	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		buffer.write(b, off, len);
	}
	
	public void setBufferSize(int size) {
	}

	long getBufferedSize() {
		return buffer.size();
	}
	
	void flushBuffer() throws IOException {
		// The buffer is reset after writing so the same bytes are not sent again on the next
		// flushBuffer. If writeTo throws, the reset is skipped and the buffer keeps its contents.
		buffer.writeTo(target);
		buffer.reset();
	}
}
