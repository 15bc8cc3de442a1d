/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class ProtocolMismatchException extends CommandException {
    ProtocolMismatchException(String message) {
        super(message);
    }
}
