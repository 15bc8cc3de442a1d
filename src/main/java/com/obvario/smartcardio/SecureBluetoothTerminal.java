/*
 * Drives a smart-card reader over Bluetooth LE. Card resets, protocol choice, APDU exchange, raw
 * control commands, battery and device-info queries become framed messages written to one GATT
 * characteristic, with replies arriving as notifications on another. initializeReader must run
 * first: it connects, maps the characteristics, enables notifications, picks APDU chaining from
 * the firmware revision and runs a two-step key exchange that sets a session key. Every request
 * goes through buildFrame and sendFrame, which wrap the frame, encrypt it once authenticated,
 * write it and wait on the inherited queue. onCharacteristicChanged reassembles notification
 * packets with accumulatePacket, decrypts and checks them, updates card and battery state, and
 * queues the remaining frames for sendFrame.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;

/**
 * Inherits connection handling, the data queue, checksum, terminalState and atrParser from
 * BluetoothTerminal, and overrides its reader hooks for this framed, optionally encrypted
 * protocol.
 */
class SecureBluetoothTerminal extends BluetoothTerminal {
	private static final UUID deviceInfoServiceUuid = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID systemIdCharUuid = UUID
			.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	private static final UUID modelNumberCharUuid = UUID
			.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	private static final UUID serialNumberCharUuid = UUID
			.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	private static final UUID firmwareRevisionCharUuid = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	private static final UUID hardwareRevisionCharUuid = UUID
			.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	private static final UUID softwareRevisionCharUuid = UUID
			.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	private static final UUID manufacturerNameCharUuid = UUID
			.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	private static final UUID batteryServiceUuid = UUID
			.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID batteryCharUuid = UUID
			.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private static final UUID defaultServiceUuid = UUID
			.fromString("5a1c0001-8f3e-4b6a-9c2d-7e4f10b2a6c3");
	private static final UUID defaultWriteCharUuid = UUID
			.fromString("5a1c0002-8f3e-4b6a-9c2d-7e4f10b2a6c3");
	private static final UUID defaultNotifyCharUuid = UUID
			.fromString("5a1c0003-8f3e-4b6a-9c2d-7e4f10b2a6c3");
	/**
	 * Holds only the default service UUID, not the instance fields below, so changing serviceUuid
	 * on an instance does not alter this array.
	 */
	static final UUID[] serviceUuids = new UUID[] {
		defaultServiceUuid
	};

	/**
	 * One chunk of an APDU exchange. For requests, data is the caller's array and offset and
	 * length select the chunk. For responses, data is a fresh array holding only the payload, and
	 * offset stays 0. chainFlag travels in the frame's parameter byte and comes back in byte 5 of
	 * the reply.
	 */
	private class ApduBuffer {
		private byte[] data;
		private int offset;
		private int length;
		private byte chainFlag;
	}

    /**
     * These three UUIDs are read only during service discovery in initializeReader, so a change
     * takes effect at the next connection made from the disconnected state.
     */
    UUID serviceUuid = defaultServiceUuid;
    UUID writeCharUuid = defaultWriteCharUuid;
    UUID notifyCharUuid = defaultNotifyCharUuid;
    private BluetoothGattCharacteristic systemIdCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Incremented after every frame built. As a byte it wraps from 127 to -128, which does no harm
     * because sendFrame only compares it for equality with byte 4 of the reply.
     */
    private byte sequenceNumber;
    /**
     * receiveBuffer, pendingPackets and lastPacketLength are the reassembly state of
     * accumulatePacket. The notification callback drives them, and they are reset on each new
     * connection.
     */
    private ByteArrayOutputStream receiveBuffer;
    private int pendingPackets;
    private int lastPacketLength;
    /**
     * Long-term key, used only during the key exchange; it defaults to sixteen 0xFF bytes, which
     * setAuthKey(null) restores.
     */
    private byte[] key;
    /**
     * Filled at authentication from 8 bytes of each side's random value. Once authenticated is
     * true, sendFrame encrypts with it and onCharacteristicChanged decrypts with it.
     */
    private byte[] sessionKey;
    private boolean authenticated;
    /**
     * -1 means unknown. A battery notification or a read in getBatteryLevel replaces it, always
     * under batteryLock, because the callback thread also writes it.
     */
    private int batteryLevel;
    private final Object batteryLock;
    /**
     * Decided from the firmware major version. When true, transmitApdu splits commands into
     * chained blocks of 256 bytes; otherwise it sends one frame.
     */
    private boolean extendedApduSupported;

    /**
     * Sets the fixed capabilities reported through terminalState. The reader starts in state 0 and
     * has no connection until initializeReader runs.
     */
    SecureBluetoothTerminal(final BluetoothTerminalManager manager, final BluetoothDevice device) {
        super(manager, device);
        this.receiveBuffer = new ByteArrayOutputStream();
        this.key = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        this.sessionKey = new byte[16];
        this.batteryLevel = -1;
        this.batteryLock = new Object();
        this.terminalState.setSupportedProtocols(2);
        this.terminalState.setState(0);
        this.terminalState.setDefaultClock(4000);
        this.terminalState.setMaxClock(4000);
        this.terminalState.setDefaultDataRate(10752);
        this.terminalState.setMaxDataRate(129032);
        this.terminalState.setMaxIfsd(512);
    }

    /**
     * Turns off battery and data notifications, with a 5-second limit each, before the base class
     * closes GATT. Failures are swallowed so closing always continues, and nothing is sent unless
     * the link is still connected.
     */
    @Override
    synchronized void closeGatt() {
        Log.trace();
        if (this.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            if (this.batteryCharacteristic != null) {
                try {
                    this.setNotification(this.batteryCharacteristic, false, 5000L);
                }
                catch (CommandException ex) {}
                catch (InterruptedException ex) {}
                catch (TimeoutException ex) {}
            }
            if (this.notifyCharacteristic != null) {
                try {
                    this.setNotification(this.notifyCharacteristic, false, 5000L);
                }
                catch (CommandException ex) {}
                catch (InterruptedException ex) {}
                catch (TimeoutException ex) {}
            }
        }
        super.closeGatt();
    }

    /**
     * Runs in two stages. From the disconnected state it clears all per-connection fields,
     * connects and maps the characteristics. Then, whenever authenticated is false, it runs the
     * key exchange and reads the slot status, so a reader that is connected but not authenticated
     * repeats only the second stage.
     */
    @Override
    void initializeReader(final long timeout) throws CommandException, InterruptedException, TimeoutException {
        if (this.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            this.systemIdCharacteristic = null;
            this.modelNumberCharacteristic = null;
            this.serialNumberCharacteristic = null;
            this.versionCharacteristic = null;
            this.hardwareRevisionCharacteristic = null;
            this.softwareRevisionCharacteristic = null;
            this.manufacturerNameCharacteristic = null;
            this.batteryCharacteristic = null;
            this.writeCharacteristic = null;
            this.notifyCharacteristic = null;
            this.sequenceNumber = 0;
            this.receiveBuffer.reset();
            this.pendingPackets = 0;
            this.lastPacketLength = 0;
            this.authenticated = false;
            this.batteryLevel = -1;
            this.extendedApduSupported = false;
            // Set under the terminalState lock because the notification callback also changes the
            // state.
            synchronized (this.terminalState) {
                this.terminalState.setState(0);
            }
            this.connectGatt(timeout);
            this.discoverServices(timeout);
            // Characteristics are matched by service UUID. Device-information characteristics
            // missing from their service stay null, and getDeviceInfo later returns null for them.
            final List<BluetoothGattService> services = this.getServices();
            if (services != null) {
                for (final BluetoothGattService service : services) {
                    final UUID uuid = service.getUuid();
                    if (uuid != null) {
                        if (uuid.equals(SecureBluetoothTerminal.deviceInfoServiceUuid)) {
                            this.systemIdCharacteristic = service
                                .getCharacteristic(SecureBluetoothTerminal.systemIdCharUuid);
                            this.modelNumberCharacteristic = service
                                .getCharacteristic(SecureBluetoothTerminal.modelNumberCharUuid);
                            this.serialNumberCharacteristic = service
                                .getCharacteristic(SecureBluetoothTerminal.serialNumberCharUuid);
                            this.versionCharacteristic = service
                                .getCharacteristic(SecureBluetoothTerminal.firmwareRevisionCharUuid);
                            this.hardwareRevisionCharacteristic = service
                                .getCharacteristic(SecureBluetoothTerminal.hardwareRevisionCharUuid);
                            this.softwareRevisionCharacteristic = service
                                .getCharacteristic(SecureBluetoothTerminal.softwareRevisionCharUuid);
                            this.manufacturerNameCharacteristic = service
                                .getCharacteristic(SecureBluetoothTerminal.manufacturerNameCharUuid);
                        }
                        else if (uuid.equals(SecureBluetoothTerminal.batteryServiceUuid)) {
                            this.batteryCharacteristic = service
                                .getCharacteristic(SecureBluetoothTerminal.batteryCharUuid);
                        }
                        else if (uuid.equals(this.serviceUuid)) {
                            this.writeCharacteristic = service
                                .getCharacteristic(this.writeCharUuid);
                            this.notifyCharacteristic = service
                                .getCharacteristic(this.notifyCharUuid);
                        }
                    }
                }
            }
            // Only the firmware revision, battery, write and notify characteristics are required;
            // the others are optional.
            if (this.versionCharacteristic == null || this.batteryCharacteristic == null || this.writeCharacteristic == null || this.notifyCharacteristic == null) {
                throw new CharacteristicNotFoundException("Characteristic not found");
            }
            // Notifications must be on before any frame is sent, because sendFrame only sees
            // replies that arrive through onCharacteristicChanged.
            this.setNotification(this.batteryCharacteristic, true, timeout);
            this.setNotification(this.notifyCharacteristic, true, timeout);
            // A missing or empty firmware value leaves an empty version string, which later parses
            // as major 0.
            this.readCharacteristic(this.versionCharacteristic, timeout);
            final byte[] value = this.versionCharacteristic.getValue();
            String version = "";
            if (value != null && value.length > 0) {
                try {
                    version = new String(value, "UTF-8");
                }
                catch (UnsupportedEncodingException ex) {
                    version = "";
                }
            }
            Log.trace();
            // Only the digits of the major version are collected; none count as 0
            final String[] parts = { "0" };
            int index = 0;
            final int count = parts.length;
            // Digits are appended to the initial "0" until the first '.', which moves index past
            // the only slot; other characters are skipped. For "2.10", parts[0] becomes "02" and
            // major is 2; for "v3.1" it becomes "03" and major is 3.
            for (int j = 0; j < version.length(); ++j) {
                final char c = version.charAt(j);
                if (index < count) {
                    if (c == '.') {
                        ++index;
                    }
                    else if (c >= '0' && c <= '9') {
                        parts[index] = parts[index] + c;
                    }
                }
            }
            final int major = Integer.parseInt(parts[0]);
            this.extendedApduSupported = true;
            // Majors 0, 1 and 3 keep single-frame APDUs; every other major, e.g. 2 or 4, turns
            // chaining on.
            if (major == 0 || major == 1 || major == 3) {
                this.extendedApduSupported = false;
            }
        }
        // Key exchange: the reader sends a random value under the long-term key, the host returns
        // both random values, and the reader must echo the host's value back.
        if (!this.authenticated) {
            final byte[] key = this.key;
            Log.trace();
            // Sized for the second request, a 5-byte header plus 32 challenge bytes; the first
            // request sends only the header.
            final byte[] request = new byte[37];
            request[0] = -32;
            request[1] = 0;
            request[2] = 0;
            request[3] = 69;
            request[4] = 0;
            // Sent as a raw frame without encryption, since authenticated is still false. The
            // reply must be at least 21 bytes (5 header bytes plus 16 of ciphertext), start with
            // 0xE1, and carry 0x45 and 0 in bytes 3 and 4.
            final byte[] response = this.transmitRaw(request, 0, 5, timeout);
            if (response.length < 21 || (response[0] & 0xFF) != 0xE1 || (response[3] & 0xFF) != 0x45 || (response[4] & 0xFF) != 0x0) {
                throw new AuthenticationException("Authentication failed");
            }
            final byte[] readerRandom = new byte[16];
            try {
                // The 16 bytes after the reply header, processed with the long-term key, give the
                // reader's random value.
                AesCipher.decrypt(key, response, 5, readerRandom.length, readerRandom, 0);
            }
            catch (GeneralSecurityException ex) {
                throw new AuthenticationException("Authentication failed");
            }
            final SecureRandom random = new SecureRandom();
            final byte[] hostRandom = new byte[16];
            random.nextBytes(hostRandom);
            // The challenge is the host random followed by the reader random. The 32 bytes
            // AesCipher produces from it with the long-term key land in request[5..36], after the
            // header.
            final byte[] challenge = new byte[32];
            System.arraycopy(hostRandom, 0, challenge, 0, 16);
            System.arraycopy(readerRandom, 0, challenge, 16, 16);
            try {
                AesCipher.decrypt(key, challenge, 0, 32, request, 5);
            }
            catch (GeneralSecurityException ex) {
                throw new AuthenticationException("Authentication failed");
            }
            request[0] = -32;
            request[1] = 0;
            request[2] = 0;
            request[3] = 70;
            request[4] = 0;
            // Still sent without encryption. The reply must carry 0x46 in byte 3 and 16 bytes that
            // resolve to the host random.
            final byte[] response2 = this.transmitRaw(request, 0, 37, timeout);
            if (response2.length < 21 || (response2[0] & 0xFF) != 0xE1 || (response2[3] & 0xFF) != 0x46 || (response2[4] & 0xFF) != 0x0) {
                throw new AuthenticationException("Authentication failed");
            }
            final byte[] hostRandomEcho = new byte[16];
            try {
                AesCipher.decrypt(key, response2, 5, hostRandomEcho.length, hostRandomEcho, 0);
            }
            catch (GeneralSecurityException ex) {
                throw new AuthenticationException("Authentication failed");
            }
            // A mismatch means the reader did not derive the same value, so the exchange stops
            // before any session key is set.
            if (!Arrays.equals(hostRandom, hostRandomEcho)) {
                throw new AuthenticationException("Authentication failed");
            }
            // The session key is readerRandom[0..7] followed by hostRandom[0..7]. Setting
            // authenticated right after this switches every later frame, including the next two,
            // to session encryption.
            System.arraycopy(readerRandom, 0, this.sessionKey, 0, 8);
            System.arraycopy(hostRandom, 0, this.sessionKey, 8, 8);
            this.authenticated = true;

            // A 5-byte all-zero raw frame is exchanged under the session key, and its reply is
            // discarded.
            this.transmitRaw(new byte[5], 0, 5, timeout);
            Log.trace();
            // Type 101 is answered by type -127. Byte 5 of the reply sets the state: 0 or 1 raises
            // a state of 0 or 1 to 2 and leaves higher states alone, 2 sets state 1, and any other
            // value sets state 0.
            final byte[] statusFrame = this.sendFrame(buildFrame((byte)101, (byte)0, this.sequenceNumber++, (byte)0, null, 0, 0), (byte)-127, timeout);
            final int slotStatus = statusFrame[5] & 0xFF;
            synchronized (this.terminalState) {
                if (slotStatus == 0 || slotStatus == 1) {
                    if (this.terminalState.getState() <= 1) {
                        this.terminalState.setState(2);
                    }
                }
                else if (slotStatus == 2) {
                    this.terminalState.setState(1);
                }
                else {
                    this.terminalState.setState(0);
                }
            }
        }
    }

    /**
     * Action 0 only powers off and returns null. Action 1 powers off, waits 10 ms and falls into
     * action 2, which powers on and returns the ATR. Any other action returns null without
     * touching the card. The parser is reset first, so after action 0 or an unknown action it
     * holds no ATR.
     */
    @Override
    byte[] resetCard(final int action, final long timeout) throws CommandException, InterruptedException, TimeoutException {
        this.atrParser.reset();
        byte[] atr = null;
        switch (action) {

            default: {
                return null;
            }
            case 0: {
                this.powerOffCard(timeout);
                synchronized (this.terminalState) {
                    // After power-off, a state of 2 or higher drops back to 2, while lower states
                    // stay as they are.
                    if (this.terminalState.getState() >= 2) {
                        this.terminalState.setState(2);
                    }
                }
                break;
            }
            case 1: {
                this.powerOffCard(timeout);
                Thread.sleep(10L);
            }
            // falls through
            case 2: {
            	Log.trace();
                // Power-on is type 98, answered by type -128. The ATR is whatever follows the
                // 7-byte reply header, so a 20-byte reply yields a 13-byte ATR, and a bare header
                // means no card answer.
                final byte[] response = this.sendFrame(buildFrame((byte)98, (byte)0, this.sequenceNumber++, (byte)0, null, 0, 0), (byte)-128, timeout);
                final int atrLength = response.length - 7;
                if (atrLength <= 0) {
                    throw new CardNotRespondingException("Card is not responding to a reset");
                }
                atr = new byte[atrLength];
                System.arraycopy(response, 7, atr, 0, atr.length);
                // The parser gets its own copy, so the caller may change the returned array.
                // Parsing runs under the terminalState lock, and the break inside the lock leaves
                // the switch.
                this.atrParser.setAtr(atr.clone());
                synchronized (this.terminalState) {
                    this.atrParser.parseAtr();
                    break;
                }
            }
        }
        return atr;
    }

    /**
     * Protocols are the bit flags 2 and 1. Bit 2 wins when both the caller and the ATR offer it;
     * otherwise bit 1 must be in both. The first check only requires overlap with the terminal
     * mask of 2. For preferred 3 and ATR protocols 1, it passes and selects 1; preferred 1 alone
     * throws. Either choice sets state 6.
     */
    @Override
    int negotiateProtocol(final int preferredProtocols, final long timeout) throws CommandException, InterruptedException, TimeoutException {
        if ((this.terminalState.getSupportedProtocols() & preferredProtocols) == 0x0) {
            throw new ProtocolMismatchException("Preferred protocols does not match with the terminal");
        }
        if ((preferredProtocols & 0x2) == 0x0 || (this.atrParser.getProtocols() & 0x2) == 0x0) {
            if ((preferredProtocols & 0x1) == 0x0 || (this.atrParser.getProtocols() & 0x1) == 0x0) {
                throw new ProtocolMismatchException("Preferred protocols does not match with the card");
            }
            this.atrParser.setSelectedProtocol(1);
        }
        else {
            this.atrParser.setSelectedProtocol(2);
        }
        synchronized (this.terminalState) {
            this.terminalState.setState(6);
        }
        return this.atrParser.getSelectedProtocol();
    }

    @Override
    int getDeviceType() {
        return 1;
    }

    /**
     * With chaining, the command goes out in blocks of at most 256 bytes. The first block is
     * flagged 1 if more follow and 0 if not, middle blocks 3, and the last block 2. A 600-byte
     * APDU goes as 256 bytes with flag 1, 256 with flag 3, then 88 with flag 2. Only the reply to
     * the last block is kept.
     */
    @Override
    byte[] transmitApdu(final byte[] apdu, final int offset, final int length, final long timeout) throws
            CommandException, InterruptedException, TimeoutException {
        if (this.extendedApduSupported) {
            // Commands longer than 256 bytes are sent in chained blocks
            int chunkLength;
            byte chainFlag;
            if (length > 256) {
                chunkLength = 256;
                chainFlag = 1;
            }
            else {
                chunkLength = length;
                chainFlag = 0;
            }
            final ApduBuffer request = new ApduBuffer();
            request.data = apdu;
            request.offset = offset;
            request.length = chunkLength;
            request.chainFlag = chainFlag;
            ApduBuffer response = this.transceiveChunk(request, timeout);
            int remaining = length - chunkLength;
            int position = chunkLength;
            while (remaining > 0) {
                int nextLength;
                byte nextFlag;
                if (remaining > 256) {
                    nextLength = 256;
                    nextFlag = 3;
                }
                else {
                    nextLength = remaining;
                    nextFlag = 2;
                }
                request.offset = offset + position;
                request.length = nextLength;
                request.chainFlag = nextFlag;
                response = this.transceiveChunk(request, timeout);
                remaining -= nextLength;
                position += nextLength;
            }
            // Chain flag 16 asks the reader for the next response block
            request.data = null;
            request.offset = 0;
            request.length = 0;
            request.chainFlag = 16;
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            boolean done = false;
            ApduBuffer current = response;
            // Each reply's payload is appended. A reply flagged 1, 3 or 16 means more data waits,
            // so the empty flag-16 request fetches it; any other flag ends the loop. The request
            // object is reused, which is why its data was cleared first; otherwise the last block
            // would be sent again.
            while (!done) {
                if (current.data != null && current.length > 0) {
                    try {
                        // current.data is exactly the payload, because transceiveChunk sizes it to
                        // the reply.
                        output.write(current.data);
                    }
                    catch (IOException ex) {}
                }
                switch (current.chainFlag) {
                    default: {
                        done = true;
                        continue;
                    }
                    case 16:
                    case 1:
                    case 3: {
                        current = this.transceiveChunk(request, timeout);
                        continue;
                    }
                }
            }
            return output.toByteArray();
        }
        // Without chaining, the whole APDU goes in one frame with flag 0, and the reply's chain
        // flag is ignored.
        final ApduBuffer singleRequest = new ApduBuffer();
        singleRequest.data = apdu;
        singleRequest.offset = offset;
        singleRequest.length = length;
        singleRequest.chainFlag = (byte)0;
        return this.transceiveChunk(singleRequest, timeout).data;
    }

    /**
     * Only control code 3500 is accepted. Its data is sent as a raw frame, like the authentication
     * requests, and the reply is returned without its 7-byte header.
     */
    @Override
    byte[] controlWithTimeout(final int controlCode, final byte[] data, final int offset, final int length, final long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        if (controlCode != 3500) {
            throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }
        return this.transmitRaw(data, offset, length, timeout);
    }

    /**
     * Copies into the existing key array, so the new key applies the next time the key exchange
     * runs, which happens only while authenticated is false. The current session key is untouched.
     * null restores the default, and any length other than 16 is rejected before anything is
     * copied.
     */
    @Override
    void setAuthKey(final byte[] src) {
        if (src == null) {
            Arrays.fill(this.key, (byte) 0xff);
        }
        else {
            if (src.length != 16) {
                throw new IllegalArgumentException("Key length must be 16 bytes");
            }
            System.arraycopy(src, 0, this.key, 0, src.length);
        }
    }

    /**
     * A level cached from a notification is returned without radio traffic. The battery
     * characteristic is read only while the level is still unknown. The first byte is the level,
     * read unsigned.
     */
    @Override
    synchronized int getBatteryLevel(final long timeout) throws CardException {
        int level;
        Log.trace();
        this.ensureOpen();
        try {
            synchronized (this.batteryLock) {
                level = this.batteryLevel;
            }
            if (level < 0) {
                this.readCharacteristic(this.batteryCharacteristic, timeout);
                final byte[] value = this.batteryCharacteristic.getValue();
                if (value != null && value.length > 0) {
                    level = (value[0] & 0xFF);
                    // A notification may have set the level while the read was in flight. In that
                    // case the notified value is kept and returned instead of the value just read.
                    synchronized (this.batteryLock) {
                        if (this.batteryLevel < 0) {
                            this.batteryLevel = level;
                        }
                        else {
                            level = this.batteryLevel;
                        }
                    }
                    return level;
                }
                // An absent or empty value after a successful read is treated as a bad response.
                throw new InvalidResponseException("Response length is incorrect");
            }
        }
        catch (CommandException ex) {
            throw new CardException("getBatteryLevel() failed", ex);
        }
        catch (InterruptedException ex) {
            throw new CardException("getBatteryLevel() failed", ex);
        }
        catch (TimeoutException ex) {
            throw new CardException("getBatteryLevel() failed", ex);
        }
        return level;
    }

    /**
     * Each type code is the 16-bit part of the matching characteristic UUID in decimal, e.g. 10787
     * = 0x2A23 for the system ID. The system ID is returned as hex text and the others as UTF-8
     * text. An unknown code or an absent characteristic gives null; an empty value gives an empty
     * string.
     */
    @Override
    synchronized String getDeviceInfo(final int type, final long timeout) throws CardException {
        Log.trace();
        this.ensureOpen();
        try {
            boolean asText = true;
            BluetoothGattCharacteristic characteristic;
            switch (type) {
                default: {
                    characteristic = null;
                    break;
                }
                case 10787: {
                    characteristic = this.systemIdCharacteristic;
                    asText = false;
                    break;
                }
                case 10788: {
                    characteristic = this.modelNumberCharacteristic;
                    break;
                }
                case 10789: {
                    characteristic = this.serialNumberCharacteristic;
                    break;
                }
                case 10790: {
                    characteristic = this.versionCharacteristic;
                    break;
                }
                case 10791: {
                    characteristic = this.hardwareRevisionCharacteristic;
                    break;
                }
                case 10792: {
                    characteristic = this.softwareRevisionCharacteristic;
                    break;
                }
                case 10793: {
                    characteristic = this.manufacturerNameCharacteristic;
                    break;
                }
            }
            if (characteristic == null) {
                return null;
            }
            this.readCharacteristic(characteristic, timeout);
            final byte[] value = characteristic.getValue();
            if (value == null) {
                return "";
            }
            if (value.length <= 0) {
                return "";
            }
            if (!asText) {
                return HexUtil.toHexString(value);
            }
            try {
                return new String(value, "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                return "";
            }
        }
        catch (CommandException | InterruptedException | TimeoutException ex) {
            throw new CardException("getDeviceInfo() failed", ex);
        }
    }

    /**
     * Runs for every notification. Battery values update the cache. Data notifications are
     * assembled first, and only a complete packet is checked and unwrapped into a frame.
     */
    @Override
    void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
        byte[] frame = null;
        final byte[] value = characteristic.getValue();
        if (value != null && value.length > 0) {
            Log.trace();
            if (characteristic == this.batteryCharacteristic) {
                synchronized (this.batteryLock) {
                    this.batteryLevel = (value[0] & 0xFF);
                }
            }
            else if (characteristic == this.notifyCharacteristic && this.accumulatePacket(value)) {
                final byte[] packet = this.receiveBuffer.toByteArray();
                Log.trace();
                // The packet checksum covers packet.length - 3 bytes from index 1, i.e. the length
                // field and payload, and is compared with the byte before the last one; the last
                // byte itself is not checked. Packets under 6 bytes are dropped.
                if (packet != null && packet.length >= 6 && checksum(packet, 1, packet.length - 3) == packet[packet.length - 2]) {
                    if (this.authenticated) {
                        // The payload, which is the packet minus 3 leading and 2 trailing bytes,
                        // must hold at least one 16-byte block.
                        final int encryptedLength = packet.length - 5;
                        if (encryptedLength < 16) {
                            frame = null;
                        }
                        else {
                            final byte[] decrypted = new byte[encryptedLength];
                            try {
                                AesCipher.decrypt(this.sessionKey, packet, 3, encryptedLength, decrypted, 0);
                                // The decrypted data may carry padding, so the frame length comes
                                // from its own big-endian length field plus the 7-byte header. For
                                // example, 32 decrypted bytes with bytes 1..2 = 0x0005 give a
                                // 12-byte frame; min() keeps a larger claimed length inside the
                                // buffer.
                                final int frameLength = ((decrypted[1] & 0xFF) << 8 | (decrypted[2] & 0xFF)) + 7;
                                frame = new byte[Math.min(frameLength, encryptedLength)];
                                System.arraycopy(decrypted, 0, frame, 0, frame.length);
                            }
                            catch (GeneralSecurityException ex) {
                                frame = null;
                            }
                        }
                    }
                    else {
                        // Before authentication the payload is the frame itself.
                        frame = new byte[packet.length - 5];
                        System.arraycopy(packet, 3, frame, 0, frame.length);
                    }
                }
                else {
                    frame = null;
                }
                byte[] validFrame = frame;
                if (frame != null) {
                    boolean valid = false;
                    if (frame.length >= 7) {
                        // Recomputed the way buildFrame builds it: the checksum of bytes 0..5,
                        // XORed with the data checksum when data follows, compared with byte 6.
                        byte sum = checksum(frame, 0, 6);
                        if (frame.length - 7 > 0) {
                            sum ^= checksum(frame, 7, frame.length - 7);
                        }
                        if (sum == frame[6]) {
                            valid = true;
                        }
                    }
                    if (!valid) {
                        validFrame = null;
                    }
                }
                if (validFrame != null) {
                    // Type 80 reports card changes and type 82 is dropped. Every other valid frame
                    // goes to the queue that sendFrame reads.
                    switch (validFrame[0]) {
                        case 80: {
                        	int oldState;
                        	int newState;
                            synchronized (this.terminalState) {
                            	oldState = this.terminalState.getState();
                                // A value of 2 in byte 5 sets state 1. A value of 3 raises a state
                                // of 0 or 1 to 2 and leaves higher states alone. Other values
                                // change nothing.
                                switch (validFrame[5]) {
                                    case 2: {
                                        this.terminalState.setState(1);
                                        break;
                                    }
                                    case 3: {
                                        if (this.terminalState.getState() <= 1) {
                                            this.terminalState.setState(2);
                                            break;
                                        }
                                        break;
                                    }
                                }
                                newState = this.terminalState.getState();
                            }
                            // The listener is called outside the lock, with the old and new state
                            // even when they are equal.
                            this.onCardStateChanged(oldState, newState);
                            break;
                        }
                        case 82: {
                            break;
                        }
                        default: {
                            this.enqueueData(validFrame);
                            break;
                        }
                    }
                }
            }
        }
    }

    // Collects 20-byte notification packets until a whole frame has arrived
    private boolean accumulatePacket(final byte[] packet) {
        // While no frame is pending, a packet is taken only if it starts with 0x05. Its bytes 1..2
        // give the payload length, and adding 3 leading and 2 trailing bytes gives the total. For
        // a 40-byte payload the total is 45, so lastPacketLength is 5 and pendingPackets is 3: two
        // full packets plus one.
        boolean complete = false;
        if (this.pendingPackets == 0) {
            if (packet.length > 2 && packet[0] == 5) {
                final int payloadLength = (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF);
                final int totalLength = payloadLength + 3 + 2;
                if ((this.lastPacketLength = totalLength % 20) == 0) {
                    this.lastPacketLength = 20;
                }
                this.pendingPackets = totalLength / 20;
                if (this.lastPacketLength != 20) {
                    ++this.pendingPackets;
                }
                Log.trace();
                // The buffer is cleared only here, so a partial frame left by an abandoned
                // sequence is dropped when the next frame starts.
                this.receiveBuffer.reset();
                try {
                    this.receiveBuffer.write(packet);
                }
                catch (IOException ex) {}
                // pendingPackets then counts the packets still to come. A one-packet frame is
                // complete at once; otherwise the first packet is deducted.
                switch (this.pendingPackets) {
                    case 1: {
                        this.pendingPackets = 0;
                        complete = true;
                        break;
                    }
                    default: {
                        if (this.pendingPackets > 1) {
                            --this.pendingPackets;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        else
            switch (this.pendingPackets) {
                case 1: {
                    if (packet.length == this.lastPacketLength) {
                        try {
                            this.receiveBuffer.write(packet);
                        }
                        catch (IOException ex) {
                            Log.trace();
                        }
                        complete = true;
                    }
                    this.pendingPackets = 0;
                    break;
                }
                default: {
                    if (this.pendingPackets > 1) {
                        if (packet.length == 20) {
                            --this.pendingPackets;
                            try {
                                this.receiveBuffer.write(packet);
                            }
                            catch (IOException ex) {
                                Log.trace();
                            }
                            break;
                        }
                        this.pendingPackets = 0;
                        break;
                    }
                    break;
                }
            }
        return complete;
    }

    /**
     * Sends a type 99 frame and expects a type -127 reply, whose content is not used.
     */
    private void powerOffCard(final long timeout) throws CommandException, InterruptedException, TimeoutException {
        Log.trace();
        this.sendFrame(buildFrame((byte)99, (byte)0, this.sequenceNumber++, (byte)0, null, 0, 0), (byte)-127, timeout);
    }

    /**
     * Sends one type 111 frame whose parameter byte is the chain flag, and expects type -128. Byte
     * 5 of the reply is its chain flag, and its payload is everything after the 7-byte header.
     */
    private ApduBuffer transceiveChunk(final ApduBuffer request, final long timeout) throws CommandException, InterruptedException, TimeoutException {
        Log.trace();
        final ApduBuffer result = new ApduBuffer();
        final byte[] response = this.sendFrame(buildFrame((byte)111, (byte)0, this.sequenceNumber++, request.chainFlag, request.data, request.offset, request.length), (byte)-128, timeout);
        result.length = response.length - 7;
        result.data = new byte[result.length];
        System.arraycopy(response, 7, result.data, 0, result.length);
        result.chainFlag = response[5];
        return result;
    }

    /**
     * A type 107 frame answered by type -125, returned without the 7-byte reply header. Used for
     * the key exchange and for control code 3500.
     */
    private byte[] transmitRaw(final byte[] data, final int offset, final int length, final long timeout) throws
            CommandException, InterruptedException, TimeoutException {
        Log.trace();
        final byte[] response = this.sendFrame(buildFrame((byte)107, (byte)0, this.sequenceNumber++, (byte)0, data, offset, length), (byte)-125, timeout);
        final byte[] result = new byte[response.length - 7];
        System.arraycopy(response, 7, result, 0, result.length);
        return result;
    }

    /**
     * Wraps one frame, writes it and waits until onCharacteristicChanged queues the reply with the
     * same sequence number. Replies are compared in decrypted form, since the callback decrypts
     * before queueing.
     */
    private byte[] sendFrame(final byte[] frame, final byte expectedType, final long timeout) throws CommandException, InterruptedException, TimeoutException {
        if (this.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            throw new DeviceNotConnectedException("Device not connected");
        }
        if (this.writeCharacteristic == null || this.notifyCharacteristic == null) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        }
        byte[] payload = null;
        // Once authenticated, the whole frame is encrypted with the session key, and the packet
        // length is that of the ciphertext.
        if (this.authenticated) {
            try {
                payload = AesCipher.encrypt(this.sessionKey, frame);
            }
            catch (GeneralSecurityException ex) {
                Log.trace();
            }
        }
        else {
            payload = frame;
        }
        int length = 0;
        if (payload != null && payload.length > 0) {
            length = payload.length;
        }
        // Packet: 0x05, length (2 bytes), payload, checksum, 0x0A
        final byte[] packet = new byte[5 + length];
        packet[0] = 5;
        packet[1] = (byte)(length >> 8 & 0xFF);
        packet[2] = (byte)(length & 0xFF);
        if (payload != null && payload.length > 0) {
            System.arraycopy(payload, 0, packet, 3, payload.length);
        }
        // Covers length + 2 bytes from index 1, the length field and payload, which is the same
        // span the receive side checks.
        packet[packet.length - 2] = checksum(packet, 1, length + 2);
        packet[packet.length - 1] = 10;
        Log.trace();
        // Queued frames are discarded before writing, so an earlier reply cannot be taken for this
        // one.
        this.clearQueue();
        this.writeCharacteristic(this.writeCharacteristic, packet, 5000L);
        byte[] response = null;
        boolean matched = false;
        // Frames with another sequence number are skipped, and the tenth mismatch throws. A null
        // from dequeueData is skipped without using up a retry.
        int retries = 10;
        while (!matched) {
            response = this.dequeueData(timeout);
            if (response == null) {
                continue;
            }
            if (response[4] != frame[4]) {
                if (--retries <= 0) {
                    throw new InvalidSequenceException("Invalid sequence number: " + response[4] + " (" + frame[4] + ")");
                }
                continue;
            }
            else {
                matched = true;
            }
        }
        // Type 81 carries an error code in byte 5. Otherwise, a value of 1 in the top two bits of
        // byte 5, e.g. 0x40, is reported as status 1000, and both checks come before the reply
        // type is compared.
        if (response[0] == 81) {
            throw new ResponseStatusException(response[5] & 0xFF);
        }
        final int commandStatus = (response[5] & 0xFF) >> 6 & 0x3;
        if (commandStatus == 1) {
            throw new ResponseStatusException(1000);
        }
        if (response[0] != expectedType) {
            throw new UnexpectedMessageException("Unexpected message type: " + response[0] + " (" + expectedType + ")");
        }
        return response;
    }

    // Frame: type, length (2 bytes), slot, sequence, parameter, checksum, data
    private static byte[] buildFrame(final byte messageType, final byte slot, final byte sequence, final byte parameter, final byte[] data, final int offset, final int length) {
        // The header is always 7 bytes, and data is added only when it is non-null and length is
        // positive. Bytes 1..2 are written from length as given, so each empty request here passes
        // null with length 0.
        int frameLength = 7;
        if ((data != null) && (length > 0)) {
            frameLength += length;
        }
        final byte[] frame = new byte[frameLength];


        frame[0] = messageType;
        frame[1] = (byte)(length >> 8 & 0xFF);
        frame[2] = (byte)(length & 0xFF);
        frame[3] = slot;
        frame[4] = sequence;
        frame[5] = parameter;
        // Byte 6 is the checksum of bytes 0..5, XORed with the data checksum when data is present;
        // onCharacteristicChanged checks incoming frames the same way.
        frame[6] = BluetoothTerminal.checksum(frame, 0, 6);
        if ((data != null) && (length > 0))
        {
            frame[6] = ((byte)(frame[6] ^ BluetoothTerminal.checksum(data, offset, length)));
            System.arraycopy(data, offset, frame, 7, length);
        }
        Log.trace();
        return frame;
    }
}
