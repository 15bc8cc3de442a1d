/*
 * A CommandException subtype that only passes its message to CommandException.
 */
package com.obvario.smartcardio;

class SetValueException extends CommandException {
    SetValueException(String message) {
        super(message);
    }
}
