package com.obvario.smartcardio;

class DescriptorWriteException extends CommandException {
    DescriptorWriteException(String message) {
        super(message);
    }

    /** The form that the 001 copy calls. */
    DescriptorWriteException() {
        this("Descriptor write not initiated");
    }
}
