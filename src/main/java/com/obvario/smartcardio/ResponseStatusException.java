package com.obvario.smartcardio;

/**
 * The reader answered a command with an error status.
 */
class ResponseStatusException extends CommandException {
    ResponseStatusException(int status) {
        super("Response status error: " + status);
    }
}
