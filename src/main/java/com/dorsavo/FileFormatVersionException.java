package com.dorsavo;

import java.io.IOException;

/**
 * Signals that a database file has a format version that cannot be read.
 */
public class FileFormatVersionException extends IOException {
	public FileFormatVersionException(String message) {
		super(message);
	}
}
