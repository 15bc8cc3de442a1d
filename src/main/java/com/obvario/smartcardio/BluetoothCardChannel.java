/*
 * Adapts a BluetoothCard's reader to the javax.smartcardio CardChannel API. Both transmit variants
 * check that the channel is open and that the card allows this thread, then pass the raw bytes to
 * exchange. exchange writes this channel's number into CLA, and send hands the bytes to the card's
 * reader. When the reader fails, send passes the error to the card's handleException and then
 * throws a CardException that keeps the cause. close sends MANAGE CHANNEL through send directly,
 * because exchange refuses that command.
 */
package com.obvario.smartcardio;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A channel to a BluetoothCard: 0 is the basic channel, others are logical channels. The CLA byte
 * of each command carries the channel number.
 */
class BluetoothCardChannel extends CardChannel {

    private final BluetoothCard card;
    /**
     * Fixed at construction; exchange overwrites the CLA channel bits from it on every command,
     * whatever bits the caller set.
     */
    private final int channel;
    /**
     * Volatile so a close on one thread is seen by checkClosed on others; once set it is never
     * cleared.
     */
    private volatile boolean closed;

    BluetoothCardChannel(BluetoothCard card, int channel) {
        this.card = card;
        this.channel = channel;
    }

    @Override
    public Card getCard() {
        return card;
    }

    @Override
    public int getChannelNumber() {
        checkClosed();
        return channel;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        // getBytes returns a copy, so the CLA rewrite in exchange leaves the caller's CommandAPDU
        // unchanged.
        checkClosed();
        card.checkExclusiveAccess();
        return new ResponseAPDU(exchange(command.getBytes()));
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        checkClosed();
        card.checkExclusiveAccess();
        if (command == null || response == null) {
            throw new NullPointerException();
        }
        if (command == response) {
            throw new IllegalArgumentException("command and response must not be the same object");
        }
        if (response.isReadOnly()) {
            throw new java.nio.ReadOnlyBufferException();
        }
        // Consumes every remaining command byte and advances the command buffer's position, even
        // if the exchange then fails.
        byte[] commandBytes = new byte[command.remaining()];
        command.get(commandBytes);
        byte[] responseBytes = exchange(commandBytes);
        if (response.remaining() < responseBytes.length) {
            throw new IllegalArgumentException("Insufficient space in response buffer");
        }
        response.put(responseBytes);
        return responseBytes.length;
    }

    /**
     * Closes a logical channel with MANAGE CHANNEL; the basic channel cannot be closed.
     */
    @Override
    public void close() throws CardException {
        if (channel == 0) {
            throw new IllegalStateException("Cannot close basic channel");
        }
        if (closed) {
            return;
        }
        card.checkState();
        card.checkExclusiveAccess();
        try {
            // MANAGE CHANNEL with P1 0x80 closes the channel named in P2; it goes through send
            // because exchange rejects INS 0x70.
            byte[] response = send(new byte[] {0x00, 0x70, (byte) 0x80, (byte) channel});
            if (response.length != 2 || response[0] != (byte) 0x90 || response[1] != 0x00) {
                throw new CardException("close() failed, card response: " + HexUtil.toHexString(response));
            }
        } finally {
            // Marked closed even when the card refuses or the transmit fails, so a failed close is
            // not retried.
            closed = true;
        }
    }

    private byte[] exchange(byte[] command) throws CardException {
        if (command.length < 4) {
            throw new IllegalArgumentException("Command APDU must be at least 4 bytes long");
        }
        if (command[1] == 0x70) {
            throw new IllegalArgumentException("Manage channel command not allowed, use openLogicalChannel()");
        }
        // Channels 0 to 3 go in bits 1-0, channels 4 to 19 in bits 3-0 with bit 6 set.
        if (channel <= 3) {
            // Example: CLA 0x80 on channel 2 gives 0x82; on channel 5 the else branch gives (0x80
            // & 0xb0) | 0x40 | 1 = 0xC1.
            command[0] = (byte) ((command[0] & 0xbc) | channel);
        } else {
            command[0] = (byte) ((command[0] & 0xb0) | 0x40 | (channel - 4));
        }
        return send(command);
    }

    /**
     * Failures go to card.handleException before being wrapped, so the card sees each reader error
     * from every caller of send.
     */
    private byte[] send(byte[] command) throws CardException {
        try {
            return card.getReader().transmit(command, 0, command.length);
        } catch (CommandException | InterruptedException | TimeoutException e) {
            card.handleException(e);
            throw new CardException("transmit() failed", e);
        }
    }

    private void checkClosed() {
        card.checkState();
        if (closed) {
            throw new IllegalStateException("Logical channel has been closed");
        }
    }
}
