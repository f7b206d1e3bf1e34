package com.dorsavo.examples;

import java.util.Random;

/**
 * A source of pseudo-random values whose sequence repeats for the same seed.
 */
public class SeedableRandomSource
{
	private final Random random;

	public SeedableRandomSource(long seed)
	{
		random = new Random(seed);
	}

	public int nextValue()
	{
		return random.nextInt();
	}

	public void setSeed(int seed)
	{
		random.setSeed(seed);
	}
}
