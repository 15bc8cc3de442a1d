package com.obvario.smartcardio;

/**
 * The base of every exception that a reader command throws.
 */
class CommandException extends Exception {
    CommandException(String message) {
        super(message);
    }
}
