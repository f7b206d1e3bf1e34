/*
 * Merges several sorted item inputs into one sorted stream. It keeps the current head of each
 * input in a VolatileItemSpace, keyed by the item followed by its input's index. The first read
 * seeds the space with one item from each input. Each read then takes the smallest key, returns
 * its item and refills from the same input. The input that supplied the last item is remembered
 * for callers that must act on its source.
 */
package com.dorsavo.sort;

import com.dorsavo.Cu;
import com.dorsavo.ItemInput;
import com.dorsavo.ItemSpace;
import com.dorsavo.VolatileItemSpace;

import java.io.IOException;

public class ItemInputMergerItemInput extends ItemInput
	{
	VolatileItemSpace mergeSpace = new VolatileItemSpace();
	ItemInput[] inputs;
	Cu itemBuffer = Cu.alloc();
	Cu keyBuffer = Cu.alloc();
	long itemTotal = 0;
	boolean started;
	boolean closed;
	int mostRecentInputNumber = -1;
	ItemInput mostRecentInput;

	public ItemInputMergerItemInput( ItemInput[] inputs )
		{
		this.inputs = inputs;
		}

	@Override
	public boolean readItem( Cu item ) throws IOException
		{
		if ( closed )
			throw new IOException( "is closed" );
		if ( ! started )
			{
			// Seeding waits for the first read, so constructing a merger reads nothing from its
			// inputs.
			seedSpace( inputs, mergeSpace );
			started = true;
			}

		keyBuffer.clear();
		if ( ! mergeSpace.next( keyBuffer ) )
			{
			// Exhaustion closes every input, but leaves the merger itself open.
			for ( int x = 0; x < inputs.length; x++ )
				inputs[ x ].close();
			return false;
			}
		else
			{
			keyBuffer.stringAtAsPlainText( 0, item );
			refillFromInput();
			itemTotal++;
			return true;
			}
		}

	public void delete( Cu item ) throws IOException
		{
		if ( closed )
			throw new IOException( "is closed" );
		// Before the first read nothing has been seeded, so there is nothing to remove.
		if ( ! started )
			return;

		// Each entry whose item equals the given one is replaced by its input's next item; the
		// loop runs again because that next item may be equal too.
		while ( true )
			{
			keyBuffer.clear().appendStringFromPlainText( item );
			final int sharedLength = keyBuffer.length();
			if ( ! mergeSpace.next( keyBuffer, sharedLength ) )
				return;

			refillFromInput();
			}
		}

	private void refillFromInput() throws IOException
		{
		mergeSpace.delete( keyBuffer );
		int indexOffset = keyBuffer.skipString( 0 );
		// The input index sits right after the item string in the key, which tells the refill
		// which input to read.
		mostRecentInputNumber = (int) keyBuffer.longAt( indexOffset );
		mostRecentInput = inputs[ mostRecentInputNumber ];
		if ( mostRecentInput.readItem( itemBuffer ) )
			{
			keyBuffer
				.clear()
				.appendStringFromPlainText( itemBuffer )
				.append( mostRecentInputNumber );
			mergeSpace.insert( keyBuffer );
			}
		}

	public int getMostRecentlyActiveItemInputNumber()
		{
		return mostRecentInputNumber;
		}

	public ItemInput getMostRecentlyActiveItemInput()
		{
		return mostRecentInput;
		}

	private void seedSpace( ItemInput[] inputs, ItemSpace itemSpace ) throws IOException
		{
		Cu item = Cu.alloc(), cu = Cu.alloc();
		try
			{
			for ( int x = 0; x < inputs.length; x++ )
				if ( inputs[ x ].readItem( item ) )
					{
					cu
						.clear()
						.appendStringFromPlainText( item )
						.append( x );
					itemSpace.insert( cu );
					}
			}
		finally
			{
			item.dispose();
			cu.dispose();
			}
		}

	@Override
	public void close() throws IOException
		{
		// Second and later calls do nothing.
		if ( ! closed )
			{
			closed = true;
			keyBuffer.dispose();
			itemBuffer.dispose();
			for ( int x = 0; x < inputs.length; x++ )
				inputs[ x ].close();
			}
		}

	public void dump( String pre ) throws IOException
		{
		Cu cu = Cu.alloc();
		for ( int x = 0; mergeSpace.next( cu ); x++ )
			{
			Cu batchScanner = cu.stringAtAsPlainText( 0 );
			int indexOffset = cu.skipString( 0 );
			long batch = cu.longAt( indexOffset );
			log( pre + " batch=" + batch + " batchScanner=" + batchScanner );
			}
		cu.dispose();
		}

	private static void log( Object x )
		{
		System.out.println( x );
		}
	}
