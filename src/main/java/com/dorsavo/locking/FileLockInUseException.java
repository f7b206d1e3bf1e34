/*
 * A FileLockException for a region that another holder already had locked.
 */
package com.dorsavo.locking;

public class FileLockInUseException extends FileLockException
{
	public FileLockInUseException(boolean nb, boolean ex, long pos, long size, String msg)
	{
		super(nb, ex, pos, size, msg);
	}
}
