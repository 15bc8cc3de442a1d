package com.obvario.smartcardio;

/** The base name of reader exceptions that the 001 copy uses; CommandException extends it. */
class ReaderException extends Exception {
    ReaderException(String message) {
        super(message);
    }
}
