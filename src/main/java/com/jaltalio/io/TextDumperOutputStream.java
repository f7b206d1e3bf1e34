/*
 * Echoes each written byte to standard output with a label and a line number before passing it on.
 */
package com.jaltalio.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Output stream filter that echoes the bytes written to standard output, labeled by line */
public class TextDumperOutputStream extends FilterOutputStream 
{
	int column = 0;
	int line = 0;
	final String label;

	public TextDumperOutputStream(OutputStream out, String label) {
		super(out);
		this.label = label;
	}

	public void write(int b) throws java.io.IOException {
		// The line counter advances each time a prefix prints.
		if (column == 0)
			System.out.print((line==0 ? "\n" : "") + "TextDumperOutputStream:" + label + '[' + line++ + "] ");
		// Newlines are not echoed, so echoed line breaks come only from '\r'.
		if (b != '\n')
			System.out.print((char)b);
		if (b == '\r')
			column = 0;
		else
			column++;
		// After 81 characters without '\r', the column is reset and a wrap marker is printed.
		if (column > 80) {
			column = 0;
			System.out.println("(wrapped)");
		}
		super.write(b);
	}
}
