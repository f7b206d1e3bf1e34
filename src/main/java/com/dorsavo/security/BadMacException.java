/*
 * An IOException reporting a MAC mismatch; the no-argument form supplies the message "Mac
 * mismatch".
 */
package com.dorsavo.security;

import java.io.IOException;

@SuppressWarnings("serial")
public class BadMacException extends IOException {

    BadMacException() {
        super("Mac mismatch");
    }

    BadMacException(String s) {
        super(s);
    }
}
