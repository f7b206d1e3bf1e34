/*
 * Declares an item output that sorts in memory under an adjustable byte budget and can be reset.
 */
package com.dorsavo.sort;

import com.dorsavo.ItemOutput;

import java.io.IOException;

abstract public class InMemorySorterItemOutput extends ItemOutput
	{
	abstract public void setMaxMemoryUsageBytes( long maxMemoryUsageBytes );
	abstract public long getMaxMemoryUsageBytes();
	abstract public void reset() throws IOException;
	}
