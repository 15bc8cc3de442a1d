/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class InvalidResponseException extends CommandException {
    InvalidResponseException(String message) {
        super(message);
    }
}
