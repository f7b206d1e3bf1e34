/*
 * Links objects into circular doubly linked rings, where a new link forms a ring of one. All
 * changes and the isEmpty check synchronize on one static lock shared by every ring, while getPrev
 * and getNext read without it.
 */
package com.dorsavo;

class RingLink
{
	private RingLink prev;
	private RingLink next = this;

	static Object lock = new Object();
	RingLink()
	{
		prev = this;
	}
	/**
	 * Removes newLink from its current ring and splices it in just before this, so walking next
	 * from this reaches it last.
	 */
	protected final RingLink insertAfter(RingLink newLink)
	{
		synchronized(lock)
		{
			if(newLink.next.prev!=newLink || newLink.prev.next!=newLink)
			{
				failLink("bad link");
			}
			newLink.next.prev = newLink.prev;
			newLink.prev.next = newLink.next;

			newLink.prev = prev;
			newLink.next = this;
			prev.next = newLink;
			prev = newLink;
		}
		return newLink;
	}
	protected final RingLink unlink()
	{
		synchronized(lock)
		{
			if(next.prev!=this || prev.next!=this)
			{
				failLink("bad link");
			}
			next.prev = prev;
			prev.next = next;
			next = this;
			prev = this;
		}
		return this;
	}

	protected boolean isEmpty()
	{
		synchronized(lock)
		{
			if(prev==this)
			{
				if(next!=this)
				{
					failLink("EmptyRing: bad RingLink");
				}
				return true;
			}
			else if(next==this)
			{
				failLink("EmptyRing: bad RingLink");
			}
			return false;
		}
	}

	RingLink getPrev()
	{
		return prev;
	}
	RingLink getNext()
	{
		return next;
	}

	private void failLink(String s)
	{
		throw new RuntimeException("InfDB RingLink:" + s);
	}
}
