package com.dorsavo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes only 7-bit values, buffering them until writeTo()
 * is called. This ensures that http headers don't get covered with meaningless
 * bytes when there is an error generating the data. This is suboptimal, as
 * errors can still occur while sending output, but it is a step in the right
 * direction.
 */

public class AsciiBuffer extends OutputStream {
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream(300);
	
	/**
	 * Bytes written through this method are not masked to 7 bits, unlike print().
	 */
	public void write(int b) {
		buffer.write(b);

	}
	
	public void println(String s) {
		print(s);
		println();
	}
	
	/**
	 * Write only ascii bits.
	 */

	public void print(String s) {
		// Each char keeps only its low 7 bits, so 'é' (0xE9) is sent as 0x69; nothing is escaped.
		for (int i=0; i< s.length(); i++)
			buffer.write(s.charAt(i)&0177);
	}
	
	/**
	 * Write a CR LF line ending.
	 */
	public void println() {
		write('\r');
		write('\n');
	}

	public void writeTo(OutputStream os) throws IOException {
		buffer.writeTo(os);
	}

	public void reset() {
		buffer.reset();
	}

	public int length() {
		return buffer.size();
	}
}
