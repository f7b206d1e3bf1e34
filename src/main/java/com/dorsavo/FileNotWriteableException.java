package com.dorsavo;

import java.io.IOException;

/**
 * Signals that a file is not writeable.
 */
public class FileNotWriteableException extends IOException {
	/**
	 * Checked exception; the message is passed to IOException unchanged.
	 */
	public FileNotWriteableException(String message) {
		super(message);
	}
}
