/*
 * Passes reads through unchanged while echoing each byte to standard output with a label and a
 * line number. Lines are counted by carriage returns.
 */
package com.jaltalio.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Input stream filter that echoes the bytes read to standard output, labeled by line */
public class TextDumperInputStream extends FilterInputStream
{
	final String label;
	int column = 0;
	int line = 0;

	public TextDumperInputStream(InputStream in, String label)
	{
		super(in);
		this.label = label;
	}

	public int read() throws IOException
	{
		int c = super.read();
		if (c == -1)
			return c;
		dumpChar(c);
		return c;
	}

	public int read(byte[] dest) throws IOException
	{
		return read(dest, 0, dest.length);
	}

	public int read(byte[] dest, int off, int len) throws IOException
	{
		int amt = super.read(dest, off, len);
		// At end of stream nothing is echoed.
		if (amt == -1)
			return amt;
		int j = off;
		for (int i = 0; i < amt; i++)
		{
			dumpChar((char)dest[j++]);
		}
		return amt;
	}

	private void dumpChar(int c)
	{
		System.out.print((char)c);
		if (column == 0)
			System.out.print((line==0 ? "\n" : "") + "TextDumperInputStream:" + label + '[' + line + "] ");
		// Only '\r' starts a new line; '\n' is echoed but not counted.
		if (c == '\r')
		{
			column = 0;
			line++;
		}
		else if (++column % 80 == 0)
		{
			System.out.print("(wrapped)\r\n");
		}
	}
}
