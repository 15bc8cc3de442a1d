package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

/*
 * Bluetooth Card
 *
 */
class BluetoothCard extends Card {

    /**
     * Sent unchanged by openLogicalChannel, which accepts only a three-byte reply whose first byte
     * becomes the new channel's number.
     */
    private static byte[] OPEN_CHANNEL_COMMAND = { (byte) 0x00,
            (byte) 0x70, (byte) 0x00, (byte) 0x00, (byte) 0x01 };

    /**
     * Lifecycle of the card: the constructor sets OK, isCardPresent and handleException set
     * REMOVED, and disconnect sets DISCONNECTED; no code here returns a card to OK.
     */
    private static enum CardState {
        OK, REMOVED, DISCONNECTED,
    }

    private final BluetoothTerminal reader;
    /**
     * Holds 0 for direct, 1 for T=0 or 2 for T=1, or whatever code the reader reports back, which
     * getProtocol prints as an unknown protocol.
     */
    final int protocol;

    private final ATR atr;

    private final BluetoothCardChannel basicChannel;

    private volatile CardState state;
    /**
     * Null means no thread holds exclusive access; volatile because checkExclusiveAccess reads it
     * without taking the lock.
     */
    private volatile Thread exclusiveThread;

    /**
     * Maps the protocol string to a code, with "*" matched exactly and the rest
     * case-insensitively, then resets the card and negotiates the protocol unless direct mode was
     * asked for; reader exceptions propagate to the caller.
     */
    BluetoothCard(BluetoothTerminal reader, String protocolString)
            throws CommandException, InterruptedException,
            TimeoutException {
        int newProtocol;

        if (protocolString.equals("*")) {
            newProtocol = 3;
        } else if (protocolString.equalsIgnoreCase("T=0")) {
            newProtocol = 1;
        } else if (protocolString.equalsIgnoreCase("T=1")) {
            newProtocol = 2;
        } else if (protocolString.equalsIgnoreCase("direct")) {
            newProtocol = 0;
        } else {
            throw new IllegalArgumentException("Unsupported protocol "
                    + protocolString);
        }

        this.reader = reader;

        if (newProtocol == 0) {
            // Direct mode talks to the reader without resetting the card, so there is no ATR and
            // an empty one stands in its place.
            this.atr = new ATR(new byte[0]);
            this.protocol = newProtocol;
        } else {
            byte[] atr;

            atr = reader.resetCard(1);
            this.atr = new ATR(atr);

            // The stored code is the reader's answer, not the request, so "*" (code 3) ends up as
            // whichever protocol the reader chose.
            this.protocol = this.reader.setProtocol(newProtocol);
        }

        this.basicChannel = new BluetoothCardChannel(this, 0);
        this.state = CardState.OK;
    }

    /**
     * Reads the last two bytes as a big-endian status word, so a reply ending 90 00 gives 0x9000.
     * Replies shorter than two bytes give -1, which no real status word can equal.
     */
    private static int getStatusWord(byte[] rApdu) {
        int sw;

        if (rApdu.length < 2) {
            sw = -1;
        } else {
            sw = ((rApdu[rApdu.length - 2] & 0xFF) << 8)
                    | (rApdu[rApdu.length - 1] & 0xFF);
        }

        return sw;
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @Override
    public String getProtocol() {
        String protocolString;

        switch (protocol) {
        case 1:
            protocolString = "T=0";
            break;

        case 2:
            protocolString = "T=1";
            break;

        case 0:
            protocolString = "direct";
            break;

        default:
            protocolString = "Unknown protocol " + protocol;
            break;
        }

        return protocolString;
    }

    @Override
    public CardChannel getBasicChannel() {
        checkState();

        return basicChannel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        byte[] rApdu;

        checkState();
        checkExclusiveAccess();

        try {
            rApdu = reader.transmit(OPEN_CHANNEL_COMMAND, 0,
                    OPEN_CHANNEL_COMMAND.length);
            // Expect the channel number followed by SW 9000
            if (rApdu.length != 3
                    || getStatusWord(rApdu) != 0x9000) {
                throw new CardException("openLogicalChannel() failed, "
                        + "card response: " + HexUtil.toHexString(rApdu));
            }
        } catch (CommandException e) {
            // Runs before wrapping so that a removal seen during the command marks the card
            // REMOVED and later calls fail in checkState.
            handleException(e);
            throw new CardException("openLogicalChannel() failed", e);
        } catch (InterruptedException e) {
            handleException(e);
            throw new CardException("openLogicalChannel() failed", e);
        } catch (TimeoutException e) {
            handleException(e);
            throw new CardException("openLogicalChannel() failed", e);
        }

        return new BluetoothCardChannel(this, rApdu[0]);
    }

    @Override
    public synchronized void beginExclusive() throws CardException {
        checkState();

        if (exclusiveThread == null) {
            exclusiveThread = Thread.currentThread();
        } else {
            throw new CardException(
                    "Exclusive access has already been assigned to Thread "
                            + exclusiveThread.getName());
        }
    }

    @Override
    public synchronized void endExclusive() throws CardException {
        checkState();

        // Only the owning thread may release access; any other caller gets an unchecked
        // IllegalStateException rather than a CardException.
        if (exclusiveThread == Thread.currentThread()) {
            exclusiveThread = null;
        } else {
            throw new IllegalStateException(
                    "Exclusive access not assigned to current Thread");
        }
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command)
            throws CardException {
        byte[] rApdu;

        checkState();
        checkExclusiveAccess();

        // Checked only after the state and exclusive-access checks, so a removed card reports that
        // first.
        if (command == null) {
            throw new NullPointerException();
        }

        try {
            rApdu = reader.control(controlCode, command, 0,
                    command.length);
        } catch (CommandException e) {
            handleException(e);
            throw new CardException("transmitControlCommand() failed", e);
        } catch (InterruptedException e) {
            handleException(e);
            throw new CardException("transmitControlCommand() failed", e);
        } catch (TimeoutException e) {
            handleException(e);
            throw new CardException("transmitControlCommand() failed", e);
        }

        return rApdu;
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
        // A card that is already disconnected or removed returns quietly here, unlike the other
        // methods, which throw from checkState.
        if (state != CardState.OK) {
            return;
        }

        checkExclusiveAccess();

        try {

            if (reset) {
                try {
                    reader.resetCard(1);
                } catch (CommandException e) {
                    throw new CardException("disconnect() failed", e);
                } catch (InterruptedException e) {
                    throw new CardException("disconnect() failed", e);
                } catch (TimeoutException e) {
                    throw new CardException("disconnect() failed", e);
                }
            }
        } finally {
            // Runs in finally so the card is marked DISCONNECTED and exclusive access released
            // even when the reset fails.
            state = CardState.DISCONNECTED;
            exclusiveThread = null;
        }
    }

    @Override
    public String toString() {
        return "Bluetooth card in " + reader.getName() + ", protocol "
                + getProtocol() + ", state " + state;
    }

    BluetoothTerminal getReader() {
        return reader;
    }

    /**
     * Throws an unchecked exception for any state other than OK, so callers need no throws clause.
     */
    void checkState() {
        switch (state) {
        case OK:
            break;
        case REMOVED:
            throw new IllegalStateException("Card has been removed");
        case DISCONNECTED:
            throw new IllegalStateException("Card has been disconnected");
        default:
            break;
        }
    }

    /**
     * In direct mode the card counts as present for as long as it is OK. Otherwise the reader's
     * terminal state is polled, and any value other than 6 marks the card REMOVED for good.
     */
    boolean isCardPresent() {
        if (state != CardState.OK) {
            return false;
        }

        if (protocol != 0) {
            if (reader.terminalState.getState() != 6) {
                state = CardState.REMOVED;
                return false;
            }
        }

        return true;
    }

    void handleException(Exception e) {

        if (e instanceof CardRemovedException) {
            state = CardState.REMOVED;
        }
    }

    void checkExclusiveAccess() throws CardException {
        // Copied into a local so the null test and the identity test see the same value while
        // another thread may be changing the field.
        Thread thread = exclusiveThread;

        if (thread == null) {
            return;
        }

        if (thread == Thread.currentThread()) {
            return;
        }

        throw new CardException(
                "Exclusive access established by another Thread");
    }

}
