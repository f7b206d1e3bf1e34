package com.dorsavo.examples;

import java.util.Random;

/**
 * A ByteArrayRandomizer that fills fixed-size byte arrays with random bytes.
 * 
 * @see ByteArrayRandomizer
 * @see ConfigurableByteArrayRandomizer
 * @see RealisticByteArrayRandomizer
 */
 
public class PureRandomByteArrayRandomizer
extends ByteArrayRandomizer
{
	int size;
	Random random = new Random();
	SeedableRandomSource randomSource = new SeedableRandomSource(System.currentTimeMillis());

	public PureRandomByteArrayRandomizer(int size)
	{
		this.size = size;
	}

	// override ByteArrayRandomizer:

	@Override
	public byte[] createByteArray()
	{
		return new byte[size];
	}

	/**
	 * Fills the whole array given, whatever its length; each value keeps only its low 8 bits.
	 */
	@Override
	public void next(byte[] b)
	{
		for( int i=0; i<b.length; ++i )
		{
			b[i] = (byte) randomSource.nextValue();
		}
	}
	
	/**
	 * Seeding both sources makes the byte sequence repeatable; otherwise it is seeded from the
	 * clock.
	 */
	public void setSeed(int seed)
	{
		random.setSeed(seed);
		randomSource.setSeed(seed);
	}
}
