package com.dorsavo.security;

import java.io.IOException;

/**
 * Thrown if the user's password does not match the data, and thus a user
 * presumably typed the wrong password.
 */
public class IncorrectPassWordException extends IOException {

	/**
	 * Constructs an IncorrectPassword exception with a default detail message.
	 */
	public IncorrectPassWordException() {
		super("Incorrect password.");
	}

	/**
	 * Constructs an IncorrectPassword exception with the specified detail
	 * message.
	 * 
	 * @param message
	 *            the detail message
	 */
	public IncorrectPassWordException(String message) {
		super(message);
	}

	/**
	 * Constructs an IncorrectPassword exception with a default detail message
	 * and the specified cause.
	 * 
	 * @param t
	 *            that caused this exception to be thrown.
	 */
	public IncorrectPassWordException(Throwable t) {
		super("Incorrect password.", t);
	}

	/**
	 * Constructs an IncorrectPassword exception with the specified detail
	 * message and cause.
	 * 
	 * @param message
	 *            text of the message to return with this exception.
	 * @param t
	 *            that caused this exception to be thrown.
	 */
	public IncorrectPassWordException(String message, Throwable t) {
		super(message, t);
	}

}
