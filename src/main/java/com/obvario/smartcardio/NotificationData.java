package com.obvario.smartcardio;

/**
 * One frame received from the reader, waiting in the terminal's queue.
 */
class NotificationData {
    private byte[] data;

    byte[] getData() {
        return data;
    }

    void setData(byte[] data) {
        this.data = data;
    }
}
