/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class DeviceNotConnectedException extends CommandException {
    DeviceNotConnectedException(String message) {
        super(message);
    }
}
