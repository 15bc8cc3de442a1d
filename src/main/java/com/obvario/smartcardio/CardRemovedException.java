/*
 * ReaderCard.handleException checks for this type to mark its card removed.
 */
package com.obvario.smartcardio;

class CardRemovedException extends CommandException {
    CardRemovedException(String message) {
        super(message);
    }
}
