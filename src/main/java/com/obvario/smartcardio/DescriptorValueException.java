package com.obvario.smartcardio;

class DescriptorValueException extends CommandException {
    DescriptorValueException(String message) {
        super(message);
    }

    /** The form that the 001 copy calls. */
    DescriptorValueException() {
        this("Descriptor failed to set the value");
    }
}
