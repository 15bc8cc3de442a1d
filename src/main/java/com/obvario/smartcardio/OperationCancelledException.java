/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class OperationCancelledException extends CommandException {
    OperationCancelledException(String message) {
        super(message);
    }
}
