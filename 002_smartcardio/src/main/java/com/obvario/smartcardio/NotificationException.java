package com.obvario.smartcardio;

class NotificationException extends CommandException {
    NotificationException(String message) {
        super(message);
    }
}
