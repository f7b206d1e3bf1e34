package com.jaltalio.io;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/** File lock that is always valid and whose release does nothing */
class StubFileLock extends FileLock 
{
	public StubFileLock(FileChannel channel, long position, long size, boolean shared) {
		super(channel, position, size, shared);
	}

	/**
	 * Reports valid even after release, because no real lock is ever acquired.
	 */
	public boolean isValid() {
		return true;
	}

	public void release() throws IOException {
	}
}
