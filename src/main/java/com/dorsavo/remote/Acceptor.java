/*
 * Abstract source of incoming Connection objects; accept may fail with IOException.
 */
package com.dorsavo.remote;

import java.io.IOException;

public abstract class Acceptor {
	abstract Connection accept() throws IOException;
}
