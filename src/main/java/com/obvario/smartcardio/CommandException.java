package com.obvario.smartcardio;

/**
 * The base of every exception that a reader command throws.
 */
class CommandException extends ReaderException {
    CommandException(String message) {
        super(message);
    }
}
