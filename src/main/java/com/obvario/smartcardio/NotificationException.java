package com.obvario.smartcardio;

class NotificationException extends CommandException {
    NotificationException(String message) {
        super(message);
    }

    /** The form that the 001 copy calls. */
    NotificationException() {
        this("Characteristic failed to set the notification");
    }
}
