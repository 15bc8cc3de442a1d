package com.obvario.smartcardio;

class AuthenticationException extends CommandException {
    AuthenticationException(String message) {
        super(message);
    }

    /** The form that the 001 copy calls. */
    AuthenticationException() {
        this("Authentication failed");
    }
}
