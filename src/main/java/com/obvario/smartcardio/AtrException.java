/*
 * Signals a rejected answer-to-reset, carrying only a message.
 */
package com.obvario.smartcardio;

class AtrException extends CommandException {
    AtrException(String message) {
        super(message);
    }
}
