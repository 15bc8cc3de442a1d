/*
 * A CommandException subtype that carries only a caller-supplied message.
 */
package com.obvario.smartcardio;

class BleNotSupportedException extends CommandException {
    BleNotSupportedException(String message) {
        super(message);
    }
}
