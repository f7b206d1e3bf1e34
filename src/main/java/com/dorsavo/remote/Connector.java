/*
 * Abstract factory that opens a Connection, failing with IOException.
 */
package com.dorsavo.remote;

import java.io.IOException;

public abstract class Connector {
	public abstract Connection connect() throws IOException;
}
