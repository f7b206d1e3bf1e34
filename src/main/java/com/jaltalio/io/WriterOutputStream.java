package com.jaltalio.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/** Output stream that writes each byte to a Writer as the char with the same value */
class WriterOutputStream extends OutputStream {
		
	Writer w;
	WriterOutputStream(Writer w) {
		this.w = w;
	}
	
	public void write(int b) throws IOException {
		// The mask keeps the low 8 bits, so every byte maps to a char from 0 to 255.
		w.write(((char)b)&0xff);
	}
	
	public void write(byte[] b, int o, int l) throws IOException {
		// The mask stops negative bytes from turning into negative ints.
		while (l-->0) 
			w.write(b[o++]&0xff);
	}
	
	public void flush() throws IOException {
		w.flush();
	}
	
	public void close() throws IOException {
		w.close();
	}
}
