package com.obvario.smartcardio;

/**
 * A GATT operation completed with a status other than success.
 */
class GattStatusException extends CommandException {
    GattStatusException(String operation, int status) {
        super(operation + " failed with GATT status " + status);
    }
}
