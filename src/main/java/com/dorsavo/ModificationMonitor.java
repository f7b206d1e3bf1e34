/*
 * Counts shared holders under a private monitor. acquire waits while another thread holds
 * exclusive mode, and an exclusive owner calling acquire converts its hold into a single shared
 * one. release drops a shared hold, or otherwise the owner's exclusive hold, and wakes all
 * waiters.
 */
package com.dorsavo;

class ModificationMonitor
{
	volatile int readers;
	volatile boolean exclusive;
	Thread owner;
	final Object monitor = new Object();
	public ModificationMonitor()
	{
	}

	public void acquire()
	{
		synchronized(monitor)
		{
			while(exclusive && owner!=Thread.currentThread())
			{
				try
				{
					// Interrupts are swallowed, so an interrupted thread goes back to waiting.
					monitor.wait();
				}
				catch(InterruptedException ignored)
				{
					// We don't handle thread interruption
				}
			}

			if(exclusive)
			{
				if(owner!=Thread.currentThread())
				{
					throw new IllegalStateException("non-owner has downgraded a" +
						" semaphore locked in exclusive mode");
				}
				readers = 1;
			}
			else
			{
				readers++;
			}

			exclusive = false;
			owner = null;
		}
	}

	public void release()
	{
		synchronized(monitor)
		{
			if(readers>0)
			{
				readers--;
			}
			else if(exclusive)
			{
				if(owner!=Thread.currentThread())
				{
					throw new IllegalStateException("non-owner has released" +
						" semaphore locked in exclusive mode");
				}

				exclusive = false;
				owner = null;
			}

			monitor.notifyAll();
		}
	}
}
