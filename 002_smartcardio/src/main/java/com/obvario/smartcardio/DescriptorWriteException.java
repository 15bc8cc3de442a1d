package com.obvario.smartcardio;

class DescriptorWriteException extends CommandException {
    DescriptorWriteException(String message) {
        super(message);
    }
}
