package com.obvario.smartcardio;

class AuthenticationException extends CommandException {
    AuthenticationException(String message) {
        super(message);
    }
}
