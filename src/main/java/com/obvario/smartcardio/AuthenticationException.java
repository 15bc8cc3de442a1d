/*
 * Signals failed authentication; the no-argument form uses "Authentication failed".
 */
package com.obvario.smartcardio;

class AuthenticationException extends CommandException {
    AuthenticationException(String message) {
        super(message);
    }

    /** With the default message. */
    AuthenticationException() {
        this("Authentication failed");
    }
}
