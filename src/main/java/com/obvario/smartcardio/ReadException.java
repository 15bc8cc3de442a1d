/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class ReadException extends CommandException {
    ReadException(String message) {
        super(message);
    }
}
