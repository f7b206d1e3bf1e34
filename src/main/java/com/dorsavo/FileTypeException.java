package com.dorsavo;

import java.io.IOException;

/**
 * Signals that a file is not a database file of the expected type.
 */
public class FileTypeException extends IOException {
	public FileTypeException(String message) {
		super(message);
	}
}
