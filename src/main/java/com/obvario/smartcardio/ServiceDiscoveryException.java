/*
 * A CommandException subtype that adds nothing but its message text.
 */
package com.obvario.smartcardio;

class ServiceDiscoveryException extends CommandException {
    ServiceDiscoveryException(String message) {
        super(message);
    }
}
