package com.obvario.smartcardio;

/**
 * The reader answered a command with an error status.
 */
class CardStatusException extends CommandException {
    CardStatusException(int status) {
        super("Card status error: " + status);
    }
}
