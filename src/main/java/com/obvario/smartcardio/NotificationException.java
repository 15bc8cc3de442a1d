/*
 * A CommandException subtype; the no-argument constructor supplies a fixed default message.
 */
package com.obvario.smartcardio;

class NotificationException extends CommandException {
    NotificationException(String message) {
        super(message);
    }

    /** With the default message. */
    NotificationException() {
        this("Characteristic failed to set the notification");
    }
}
