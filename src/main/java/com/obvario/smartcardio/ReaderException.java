package com.obvario.smartcardio;

/** The base of the reader exceptions that BluetoothReader declares; CommandException extends it. */
class ReaderException extends Exception {
    ReaderException(String message) {
        super(message);
    }
}
