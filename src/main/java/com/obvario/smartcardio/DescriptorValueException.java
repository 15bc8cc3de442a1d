/*
 * A CommandException subtype; the no-argument constructor supplies a fixed default message.
 */
package com.obvario.smartcardio;

class DescriptorValueException extends CommandException {
    DescriptorValueException(String message) {
        super(message);
    }

    /** With the default message. */
    DescriptorValueException() {
        this("Descriptor failed to set the value");
    }
}
