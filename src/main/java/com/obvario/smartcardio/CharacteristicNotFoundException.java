/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class CharacteristicNotFoundException extends CommandException {
    CharacteristicNotFoundException(String message) {
        super(message);
    }
}
