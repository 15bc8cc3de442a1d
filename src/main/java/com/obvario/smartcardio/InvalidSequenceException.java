/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class InvalidSequenceException extends CommandException {
    InvalidSequenceException(String message) {
        super(message);
    }
}
