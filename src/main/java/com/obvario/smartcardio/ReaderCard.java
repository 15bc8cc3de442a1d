/*
 * Adapts a Bluetooth card reader to the javax.smartcardio Card API. The constructor maps a
 * protocol string to a reader code, resets the card for its ATR and negotiates the protocol (both
 * skipped in direct mode), then builds channel 0. An int state (1 connected, 2 removed, 3
 * disconnected) gates most operations through checkState. Once beginExclusive is called,
 * exclusiveThread limits transmits to one thread. Reader failures become CardException after
 * handleException marks the card removed on CardRemovedException.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

final class ReaderCard extends Card {

    private volatile int state;
    private volatile Thread exclusiveThread;
    private final ApduChannel basicChannel;
    private final ATR atr;
    /**
     * ISO 7816-4 MANAGE CHANNEL (INS 0x70) with P1 0 to open a new channel and Le 1 to receive the
     * one-byte channel number.
     */
    private static byte[] OPEN_CHANNEL_COMMAND = new byte[]{0x00, (byte) 0x70, 0x00, 0x00, 0x01};
    private final BluetoothReader reader;
    final int protocol;

    /*package*/ ReaderCard(BluetoothReader reader, String protocol) throws ReaderException, InterruptedException, TimeoutException {
        // reader protocol codes: 0 = direct, 1 = T=0, 2 = T=1, 3 = any
        int acr32Protocol;
        // Only "*" is matched case-sensitively; an unknown string throws before the reader is
        // touched.
        if (protocol.equals("*")) {
            acr32Protocol = 3;
        } else if (protocol.equalsIgnoreCase("T=0")) {
            acr32Protocol = 1;
        } else if (protocol.equalsIgnoreCase("T=1")) {
            acr32Protocol = 2;
        } else if(protocol.equalsIgnoreCase("direct")) {
            acr32Protocol = 0;
        } else {
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }
        
        this.reader = reader;
        // Direct mode has no card to reset, so the ATR is empty and the requested code is kept;
        // otherwise protocol holds what setProtocol returns, which can differ from the request.
        if (acr32Protocol == 0) {
            atr = new ATR(new byte[0]);
            this.protocol = acr32Protocol;
        } else {
            byte[] atrBytes = reader.resetCard();
            atr = new ATR(atrBytes);
            this.protocol = reader.setProtocol(acr32Protocol);
        }
        basicChannel = new ApduChannel(ReaderCard.this, 0);
        state = 1;
    }

    /**
     * Example: {0x01, 0x90, 0x00} gives 0x9000; the 0xFF masks stop 0x90 from sign-extending, and
     * -1 for short responses never equals a real status word.
     */
    private static int getStatusWord(byte[] r) {
        if (r.length < 2) {
            return -1;
        } else {
            return ((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF);
        }
    }

    @Override
    public final ATR getATR() {
        return atr;
    }

    @Override
    public final String getProtocol() {
        switch (this.protocol) {
            case 1:
                return "T=0";
            case 2:
                return "T=1";
            case 0:
                return "direct";
            default:
                // Codes outside 0 to 2 yield a descriptive string instead of throwing.
                return "Unknown protocol " + this.protocol;
        }
    }

    @Override
    public final CardChannel getBasicChannel() {
        checkState();
        return basicChannel;
    }

    @Override
    public final CardChannel openLogicalChannel() throws CardException {
        checkState();
        checkExclusive();

        try {
            byte[] r = reader.transmitApdu(OPEN_CHANNEL_COMMAND, 5);
            // expected response: channel number followed by status word 0x9000
            if (r.length == 3 && getStatusWord(r) == 0x9000) {
                return new ApduChannel(ReaderCard.this, r[0]);
            }
            else {
                throw new CardException("openLogicalChannel() failed, card response: " + HexUtil.toHexString(r));
            }
        } catch (ReaderException | InterruptedException | TimeoutException e) {
            handleException(e);
            throw new CardException("openLogicalChannel() failed", e);
        }
    }

    @Override
    public final synchronized void beginExclusive() throws CardException {
        checkState();

        // The method is synchronized so two threads cannot both see null and claim the card; a
        // repeated call from the owning thread also throws.
        if (exclusiveThread == null) {
            exclusiveThread = Thread.currentThread();
        } else {
            throw new CardException("Exclusive access has already been assigned to Thread " + exclusiveThread.getName());
        }
    }

    @Override
    public final synchronized void endExclusive() throws CardException {
        checkState();

        // A thread that does not own the card gets IllegalStateException here, not CardException.
        if (exclusiveThread == Thread.currentThread()) {
            exclusiveThread = null;
        } else {
            throw new IllegalStateException("Exclusive access not assigned to current Thread");
        }
    }

    @Override
    public final byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkState();
        checkExclusive();

        if (command != null) {
            try {
                return reader.transmitControl(controlCode, command, command.length);
            } catch (ReaderException | InterruptedException | TimeoutException e) {
                handleException(e);
                throw new CardException("transmitControlCommand() failed", e);
            }
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public final void disconnect(boolean reset) throws CardException {
        // Only a connected card does any work, so calling this again, or after removal, is a
        // no-op.
        if (state == 1) {
            checkExclusive();

            try {
                if (reset) {
                    reader.resetCard();
                }
            } catch (ReaderException | InterruptedException | TimeoutException e) {
                throw new CardException("disconnect() failed", e);
            } finally {
                // The finally block marks the card disconnected and drops exclusivity even when
                // the reset fails.
                state = 3;
                exclusiveThread = null;
            }
        }

    }

    @Override
    public final String toString() {
        return "Bluetooth card in " + this.reader.getName() + ", protocol " + this.getProtocol() + ", state " + StateNames.getName(this.state);
    }

    final BluetoothReader getReader() {
        return reader;
    }

    final void checkState() {
        switch (state) {
            case 2:
                throw new IllegalStateException("Card has been removed");
            case 3:
                throw new IllegalStateException("Card has been disconnected");
        }
    }

    final boolean isUsable() {
        if (state != 1) {
            return false;
        }
        // For non-direct cards, a reader state other than 6 is taken as removal and latched into
        // state 2, so later checkState calls throw.
        if (protocol != 0 && reader.state.getState() != 6) {
            state = 2;
            return false;
        }
        return true;
    }

    final void handleException(Exception e) {
        if (e instanceof CardRemovedException) {
            state = 2;
        }
    }

    final void checkExclusive() throws CardException {
        Thread t = exclusiveThread;

        // Passes when no thread holds exclusivity or when the caller holds it.
        if (t == null) {
        } else if (t == Thread.currentThread()) {
        } else {
            throw new CardException("Exclusive access established by another Thread");
        }
    }
}
