/*
 * An IOException that records the failed lock request: its non-blocking and exclusive flags and
 * its byte range.
 */
package com.dorsavo.locking;

import java.io.IOException;

public class FileLockException extends IOException
{
	boolean nonBlocking;
	boolean exclusive;
	long pos;
	long size;

	public FileLockException(boolean nb, boolean ex, long pos, long size, String msg)
	{
		super(msg);
		nonBlocking = nb;
		exclusive = ex;
		this.pos = pos;
		this.size = size;
	}
}
