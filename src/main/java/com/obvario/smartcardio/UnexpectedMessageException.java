/*
 * A CommandException subtype built from nothing but a message string.
 */
package com.obvario.smartcardio;

class UnexpectedMessageException extends CommandException {
    UnexpectedMessageException(String message) {
        super(message);
    }
}
