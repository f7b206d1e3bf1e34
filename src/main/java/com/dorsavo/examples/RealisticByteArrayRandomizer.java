/*
 * Sets up a ConfigurableByteArrayRandomizer with one fixed set of parameters.
 */
package com.dorsavo.examples;

public class RealisticByteArrayRandomizer
extends ConfigurableByteArrayRandomizer
{
	RealisticByteArrayRandomizer()
	{
		super(new ConfigurableByteArrayRandomizer.Parameters(10, 10, 10, 20, 40, 0));
	}
}
