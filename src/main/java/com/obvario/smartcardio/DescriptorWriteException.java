/*
 * A CommandException subtype; the no-argument constructor supplies a fixed default message.
 */
package com.obvario.smartcardio;

class DescriptorWriteException extends CommandException {
    DescriptorWriteException(String message) {
        super(message);
    }

    /** With the default message. */
    DescriptorWriteException() {
        this("Descriptor write not initiated");
    }
}
