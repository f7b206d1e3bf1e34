package com.dorsavo;

import java.io.IOException;

/**
 * Signals that a database file's contents are damaged.
 */
public class FileCorruptedException extends IOException {
	public FileCorruptedException(String message) {
		super(message);
	}
}
