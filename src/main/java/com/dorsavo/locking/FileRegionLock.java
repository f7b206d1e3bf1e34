/*
 * Takes a shared or exclusive lock on a byte range of a file's channel and holds it until
 * release() is called. The constructor turns each failure from FileChannel into a
 * FileLockException whose message names the cause, so callers need to catch only one IOException
 * type. A non-blocking request that finds the range already held elsewhere throws the
 * FileLockInUseException subclass instead.
 */
package com.dorsavo.locking;

import com.jaltalio.io.GeneralizedRandomAccessFile;

import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;

public class FileRegionLock
{
	/**
	 * Once the constructor returns normally this is non-null, because a null lock makes it throw.
	 */
	FileLock lock;

	public FileRegionLock(GeneralizedRandomAccessFile f, long pos, long size, boolean nb, boolean exclusive) throws IOException
	{
		try
		{
			FileChannel channel = f.getChannel();
			// FileChannel takes a shared flag, so exclusive is negated; tryLock returns at once,
			// while lock waits until the region is free.
			if (nb)
				lock = channel.tryLock(pos, size, !exclusive);
			else
				lock = channel.lock(pos, size, !exclusive);
		}
		catch (NonReadableChannelException e)
		{
			throw new FileLockException(nb, exclusive, pos, size, "Cannot lock file - not readable");
		}
		catch (NonWritableChannelException e)
		{
			throw new FileLockException(nb, exclusive, pos, size, "Cannot lock file - not writable");
		}
		catch (OverlappingFileLockException e)
		{
			throw new FileLockException(nb, exclusive, pos, size, "Cannot lock file in " + (exclusive ? "exclusive" : "shared") + " mode - already open internally");
		}
		catch (IllegalStateException e)
		{
			throw new FileLockException(nb, exclusive, pos, size, "Cannot lock file - illegal state: " + e.getMessage());
		}
		catch (FileLockInterruptionException e)
		{
			throw new FileLockException(nb, exclusive, pos, size, "Cannot lock file - locking was interrupted");
		}
		catch (AsynchronousCloseException e)
		{
			throw new FileLockException(nb, exclusive, pos, size, "Cannot lock file - asynchronous close");
		}
		catch (ClosedChannelException e)
		{
			throw new FileLockException(nb, exclusive, pos, size, "Cannot lock file - already closed");
		}
		catch (IOException e)
		{
			throw new FileLockException(nb, exclusive, pos, size, "Cannot lock file - IOException " + e.getMessage());
		}
		// Only tryLock returns null, meaning another program holds an overlapping lock.
		if (lock == null)
		{
			throw new FileLockInUseException(nb, exclusive, pos, size, "Cannot lock file in " + (exclusive ? "exclusive" : "shared") + " mode - already in use");
		}
	}

	public void release()
	{
		try
		{
			// Any IOException from release, such as one for a closed channel, is swallowed, so
			// this method never throws it.
			if (lock != null)
				lock.release();
		}
		catch (IOException ignore)
		{
		}
	}
}
