package com.obvario.smartcardio;

class DescriptorValueException extends CommandException {
    DescriptorValueException(String message) {
        super(message);
    }
}
