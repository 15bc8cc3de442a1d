/*
 * A CommandException subtype that carries only the message it was given.
 */
package com.obvario.smartcardio;

class DescriptorNotFoundException extends CommandException {
    DescriptorNotFoundException(String message) {
        super(message);
    }
}
