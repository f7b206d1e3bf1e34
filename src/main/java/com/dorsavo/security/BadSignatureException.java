/*
 * An IOException reporting a failed signature check. It carries a message, a cause or both, and
 * its constructors are package-private.
 */
package com.dorsavo.security;

import java.io.IOException;

@SuppressWarnings("serial")
public class BadSignatureException extends IOException {
    BadSignatureException(String message) {
        super(message);
    }

    BadSignatureException(Exception e, String message) {
        super(message, e);
    }

    BadSignatureException(Exception e) {
        super(e);
    }
}
