/*
 * A checked exception for certificate validation failures. Each constructor passes its message,
 * cause and flags unchanged to the matching Exception constructor.
 */
package com.dorsavo.security;

/**
 * Exception thrown when a certificate fails validation
 */
public class CertificateValidationException extends Exception {
    public CertificateValidationException() {
        super();
    }

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(Throwable cause) {
        super(cause);
    }

    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing false for enableSuppression stops suppressed exceptions being recorded, and false
     * for writableStackTrace skips filling in the stack trace.
     */
    public CertificateValidationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
