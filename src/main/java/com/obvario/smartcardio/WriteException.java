/*
 * A CommandException subtype that carries just the message it is given.
 */
package com.obvario.smartcardio;

class WriteException extends CommandException {
    WriteException(String message) {
        super(message);
    }
}
