/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class CardNotRespondingException extends CommandException {
    CardNotRespondingException(String message) {
        super(message);
    }
}
