/*
 * Holds one request's offset and length plus a completion flag; a caller blocks in await until
 * another thread calls complete, which wakes every waiter.
 */
package com.jaltalio.io;

class DiskRequest {
	private long offset;
	private long length;
	private volatile boolean complete;

	DiskRequest(long offset, long length) {
		this.offset = offset;
		this.length = length;
	}

	long getOffset() {
		return offset;
	}

	long getLength() {
		return length;
	}

	synchronized void complete() {
		complete = true;
		notifyAll();
	}

	/**
	 * An interrupt does not end the wait; the loop only exits once complete has run.
	 */
	synchronized void await() {
		while (!complete) {
			try {
				wait();
			} catch (InterruptedException ex) {
				// Ignore, will loop and wait
			}
		}
	}
}
