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
 * The BluetoothReaderDevice handles the methods for the BluetoothDevice.
 */
class BluetoothReaderDevice extends BluetoothTerminal {

    private static final UUID SERVICE_DEVICE_INFO_UUID =
            UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID CHARACTERISTIC_MODEL_NUMBER_UUID =
            UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID CHARACTERISTIC_SERIAL_NUMBER_UUID =
            UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID CHARACTERISTIC_FIRMWARE_REVISION_UUID =
            UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID CHARACTERISTIC_MANUFACTURER_NAME_UUID =
            UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID SERVICE_BATTERY_UUID =
            UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID CHARACTERISTIC_BATTERY_LEVEL_UUID =
            UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID SERVICE_CARD_UUID =
            UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID CHARACTERISTIC_RESPONSE_UUID =
            UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID CHARACTERISTIC_CONTROL_UUID =
            UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");

    private static final UUID CHARACTERISTIC_NOTIFY_UUID =
            UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /* Supported service UUIDs */
    static final UUID[] SUPPORTED_SERVICE_UUIDS = new UUID[] {
            SERVICE_CARD_UUID
    };

    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic responseCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * This holds the response frame being reassembled from notifications; see appendFragment.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    /**
     * This counts the notifications still expected for the current frame; 0 means none is in
     * progress.
     */
    private int remainingPackets;
    /**
     * This is the size the final notification must have, from 1 to 20.
     */
    private int lastPacketLength;

    /* Default authentication key */
    private byte[] authKey = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Filled by initializeReader after authentication; it is used only while secureChannelEnabled
     * is true.
     */
    private byte[] sessionKey = new byte[16];
    private boolean secureChannelEnabled;
    private int batteryLevel;
    private boolean batteryKnown;
    /**
     * This guards batteryLevel and batteryKnown, which notification callbacks write.
     */
    private final Object batteryLock = new Object();
    private boolean setParametersSupported;
    private boolean extendedApduSupported;

    /**
     * Provides the function to append the frame data.
     *
     * @param frameData The frame data content.
     *
     * @return true if the reponse buffer is ready.
     */
    private boolean appendFragment(byte[] frameData) {
        boolean isResponseCompleted = false;

        // A zero count means no frame is being assembled, so this notification is taken as the
        // start of a new frame. A start of two bytes or fewer is dropped because it cannot hold
        // the length field.
        if (remainingPackets == 0) {
            if (frameData.length > 2) {
                // The length field at bytes 1 and 2 is little-endian and counts the payload plus
                // the checksum byte. Adding 3 for the type and length bytes gives the whole frame
                // size, and the frame then arrives in notifications of at most 20 bytes.
                int frameLength = (frameData[1] & 0xff | (frameData[2] & 0xff) << 8) + 3;
                // Example: a length field of 45 gives a 48-byte frame, which is 2 full chunks and
                // an 8-byte last chunk, three notifications in all. A 40-byte frame gives exactly
                // two 20-byte chunks and no extra one.
                lastPacketLength = frameLength % 20;
                if (lastPacketLength == 0) {
                    lastPacketLength = 0x14;
                }

                remainingPackets = frameLength / 20;
                if (lastPacketLength != 20) {
                    remainingPackets++;
                }

                TraceLog.trace();

                // Starting a frame throws away any partial frame left in the buffer.
                responseBuffer.reset();
                try {
                    responseBuffer.write(frameData);
                } catch (IOException ignored) {
                }

                if (remainingPackets == 1) {
                    remainingPackets = 0;
                    isResponseCompleted = true;
                } else if (remainingPackets > 1) {
                    remainingPackets--;
                }
            }
        } else if (remainingPackets == 1) {
            // The last chunk must have exactly the length computed from the header; otherwise the
            // frame is abandoned and never completes.
            remainingPackets = 0;
            if (frameData.length == lastPacketLength) {
                try {
                    responseBuffer.write(frameData);
                } catch (IOException e) {
                    TraceLog.trace();
                }

                isResponseCompleted = true;
            }
        } else if (remainingPackets > 1) {
            // Middle chunks must be full 20-byte notifications. Any other size abandons the frame,
            // and the next notification is read as a new header.
            if (frameData.length == 20) {
                remainingPackets--;
                try {
                    responseBuffer.write(frameData);
                } catch (IOException e) {
                    TraceLog.trace();
                }
            } else {
                remainingPackets = 0;
            }
        }

        return isResponseCompleted;
    }

    /**
     * Provides the function to transmit a block to card and receive a response block using the
     * Transfer command.
     *
     * @param block   The specified block.
     * @param timeout The timeout in milliseconds.
     *
     * @return The responded block.
     *
     * @throws CommandException     the command exception.
     * @throws InterruptedException the interrupted exception.
     * @throws TimeoutException     the timeout exception.
     */
    private ApduBlock transmitBlock(ApduBlock block, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] capduData;
        byte[] rapduData;

        TraceLog.trace();

        /* The first byte is the block instruction */
        capduData = new byte[block.length + 1];
        // The block travels as one TRANSFER payload, with its instruction byte ahead of the data
        // slice copied from the caller's array.
        capduData[0] = block.instruction;
        if (block.data != null && block.length > 0) {
            System.arraycopy(block.data, block.offset, capduData, 1, block.length);
        }

        /* Transmit and receive data - TRANSFER */
        rapduData = exchangeFrame(buildFrame((byte) 0x67, capduData, 0, capduData.length),
                (byte) 0x17, timeout);

        ApduBlock result = new ApduBlock();
        if (rapduData.length > 4) {
            result.instruction = rapduData[3];
        }

        // The reply has three header bytes, the instruction at byte 3, the data and a trailing
        // checksum, hence minus 5. Example: a 10-byte reply carries 5 data bytes. A reply of 4
        // bytes or fewer yields instruction 0 and no data.
        result.length = rapduData.length - 5;
        if (result.length < 0) {
            result.length = 0;
        }

        result.data = new byte[result.length];
        if (result.length > 0) {
            System.arraycopy(rapduData, 4, result.data, 0, result.length);
        }

        return result;
    }

    /**
     * The private enumeration used to attempt the Protocol and Parameter Selection.
     */
    private enum ProtocolAttempt {
        /**
         * The Protocol and Parameter Selection succeeded.
         */
        SUCCESS,

        /**
         * The Protocol and Parameter Selection failed.
         */
        FAILURE,

        /**
         * The Protocol and Parameter Selection is pending.
         */
        PENDING
    }

    /**
     * Provides the function to send a Protocol and Parameter Selection (PPS) request to the card.
     *
     * @param timeout The timeout in milliseconds.
     *
     * @throws CommandException     the command exception.
     * @throws InterruptedException the interrupted exception.
     * @throws TimeoutException     the timeout exception.
     */
    private void sendPps(long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] ppsData;

        TraceLog.trace();

        // Byte 1 of the request packs Fi into the high nibble and Di into the low one. Example: Fi
        // 1 and Di 3 give 0x13.
        TransmissionParams transmissionParams = atrParser.getTransmissionParams();

        // Only protocols 1 and 2 have a request layout; anything else throws
        // IllegalArgumentException before anything is sent.
        switch (atrParser.getSelectedProtocol()) {
            case 1:
                ppsData = new byte[6];
                ppsData[0] = 0x00;
                ppsData[1] = (byte) ((transmissionParams.getFi() << 4) |
                        transmissionParams.getDi());
                ppsData[2] = (byte) (atrParser.isInverseConvention() ? 0x02 : 0x00);
                ppsData[3] = (byte) atrParser.getExtraGuardTime();
                ppsData[4] = (byte) atrParser.getProtocol0Settings().getWi();
                ppsData[5] = 0x00;
                break;
            case 2:
                ProtocolParams protocolParams = atrParser.getProtocol1Settings();
                int maxLength = protocolParams.getIfsc();

                ppsData = new byte[8];
                ppsData[0] = 0x01;
                ppsData[1] = (byte) ((transmissionParams.getFi() << 4) |
                        transmissionParams.getDi());
                ppsData[2] = (byte) ((atrParser.isInverseConvention() ? 0x12 : 0x10) |
                        protocolParams.getEdc());
                ppsData[3] = (byte) atrParser.getExtraGuardTime();
                ppsData[4] = (byte) ((protocolParams.getBwi() << 4) | protocolParams.getCwi());
                ppsData[5] = 0x00;
                // A maximum length of 0 or 0xFF is replaced with 0x20.
                ppsData[6] = (byte) (maxLength == 0x00 || maxLength == 0xff ? 0x20 : maxLength);
                ppsData[7] = 0x00;
                break;
            default:
                throw new IllegalArgumentException("Invalid selected protocol");
        }

        /* Transmit and receive data - PPS */
        exchangeFrame(buildFrame((byte) 0x61, ppsData, 0, ppsData.length),
                (byte) 0x16, timeout);
    }

    /**
     * Provides the function to transmit a frame and receive a reply frame.
     *
     * @param apduData       The frame to send.
     * @param responseType   The expected response frame type.
     * @param timeout        The timeout in milliseconds.
     *
     * @return The reponded frame.
     *
     * @throws CommandException     the command exception.
     * @throws InterruptedException the interrupted exception.
     * @throws TimeoutException     the timeout exception.
     */
    private byte[] exchangeFrame(byte[] apduData, byte responseType, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] frameData;
        byte[] encryptedData = null;

        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            throw new DeviceNotConnectedException("Device not connected");
        }

        if (controlCharacteristic == null || responseCharacteristic == null) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        }

        /* Encrypt APDU if secure channel is enabled */
        if (secureChannelEnabled) {
            // Encryption wraps the complete inner frame, header and checksum included, in an outer
            // frame of type 0x72.
            try {
                encryptedData = AesCipher.encrypt(sessionKey, apduData);
            } catch (GeneralSecurityException e) {
                TraceLog.trace();
            }

            frameData = buildFrame((byte) 0x72, encryptedData, 0,
                    encryptedData == null ? 0 : encryptedData.length);

        } else {
            frameData = apduData;
        }

        /* Reset response buffer */
        clearQueue();

        /* Send the frame */
        writeCharacteristic(controlCharacteristic, frameData, 5000);

        long msTimeout = timeout;

        // Up to ten frames of an unexpected type are tolerated before giving up. Progress frames
        // and the awaited type do not count against this.
        int retry = 10;
        boolean isRight = false;
        byte[] frame = null;
        while (!isRight) {
            frame = dequeueData(msTimeout);
            // A stretch from a progress frame applies to one wait only.
            msTimeout = timeout;

            if (frame == null) {
                continue;
            }

            // The high bit is masked off so an error reply still matches the awaited type; that
            // bit is checked separately below.
            byte t = (byte)(frame[0] & 0x7f);
            if (t == responseType) {
                isRight = true;
            } else if (t == 0x18 && frame.length > 5) {
                /* Command in progress */
                if ((frame[4] & 0xff) > 0) {
                    // Example: a timeout of 1000 ms and byte 4 = 3 make the next wait 3000 ms. A
                    // zero byte leaves the wait at the base timeout.
                    msTimeout = timeout * (frame[4] & 0xff);
                }

                TraceLog.trace();

                /* Continue wait for reply */
            } else if (--retry <= 0) {
                throw new UnexpectedMessageException("Unexpected message type: " + t +
                        " (" + responseType + ")");
            }
        }

        // A set high bit marks a failed command. Byte 3 carries the status when the frame has room
        // for it plus the checksum; otherwise -1 is reported.
        if ((frame[0] & 0x80) != 0) {
            int errorStatus = -1;
            if (frame.length > 4) {
                errorStatus = frame[3] & 0xff;
            }

            throw new CardStatusException(errorStatus);
        }

        return frame;
    }

    /**
     * Provides the function to build a frame.
     *
     * @param frameType  The frame type.
     * @param apduCommand     The APDU command in the frame.
     * @param apduCommandOffset The offset of the APDU command in the frame.
     * @param apduCommandLength The length of the APDU command in the frame.
     *
     * @return The frame data.
     */
    private static byte[] buildFrame(byte frameType, byte[] apduCommand, int apduCommandOffset,
                                     int apduCommandLength) {
        // The layout is [type][length low][length high][payload][checksum], where the length
        // counts payload plus checksum. Example: a 2-byte payload gives length 3 and a 6-byte
        // frame, while a null or empty payload gives length 1 and a 4-byte frame.
        int size = 4;
        int ln = 1;
        if (apduCommand != null && apduCommandLength > 0) {
            ln += apduCommandLength;
            size += apduCommandLength;
        }

        byte[] frameData = new byte[size];
        frameData[0] = frameType;
        frameData[1] = (byte) (ln & 0xff);
        frameData[2] = (byte) ((ln >> 8) & 0xff);
        if (apduCommand != null && apduCommandLength > 0) {
            System.arraycopy(apduCommand, apduCommandOffset, frameData, 3, apduCommandLength);
        }
        // The checksum covers every preceding byte, and isChecksumValid recomputes it the same
        // way.
        frameData[size - 1] = checksum(frameData, 0, size - 1);

        TraceLog.trace();

        return frameData;
    }

    /**
     * Provides the function to check the checksum is valid or not.
     *
     * @param data The frame data.
     *
     * @return true if the checksum is valid.
     */
    private static boolean isChecksumValid(byte[] data) {
        // Four bytes is the smallest frame: three header bytes and the checksum.
        if (data == null || data.length < 4) {
            return false;
        }

        return checksum(data, 0, data.length - 1) == data[data.length - 1];
    }

    /**
     * Creates a new instance of BluetoothReaderDevice.
     *
     * @param device  The BluetoothDevice.
     *
     * @see BluetoothDevice
     */
    BluetoothReaderDevice(BluetoothTerminalManager manager, BluetoothDevice device) {
        super(manager, device);
        terminalState.setSupportedProtocols(3);
        terminalState.setState(0);
        terminalState.setDefaultClock(4800);
        terminalState.setMaxClock(4800);
        terminalState.setDefaultDataRate(12903);
        terminalState.setMaxDataRate(600000);
        terminalState.setMaxIfsd(254);
    }

    /**
     * Initializes the card terminal.
     *
     * @param timeout The timeout value in milliseconds.
     *
     * @throws CommandException     the command exception.
     * @throws InterruptedException the interrupted exception.
     * @throws TimeoutException     the timeout exception.
     */
    @Override
    void initializeReader(long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        String fwVersion = "";

        // Discovery and setup run only from a fully disconnected state. Authentication below runs
        // on every call while the secure channel is off.
        if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            modelNumberCharacteristic = null;
            serialNumberCharacteristic = null;
            versionCharacteristic = null;
            manufacturerNameCharacteristic = null;
            batteryCharacteristic = null;
            controlCharacteristic = null;
            responseCharacteristic = null;

            responseBuffer.reset();
            remainingPackets = 0;
            lastPacketLength = 0;
            secureChannelEnabled = false;

            batteryLevel = 0;
            batteryKnown = false;
            setParametersSupported = false;
            extendedApduSupported = false;

            synchronized (terminalState) {
                terminalState.setState(0);
            }

            connectGatt(timeout);

            discoverServices(timeout);

            List<BluetoothGattService> gattServices = getServices();
            if (gattServices != null) {
                for (BluetoothGattService gattService : gattServices) {
                    UUID serviceUUID = gattService.getUuid();
                    if (serviceUUID == null) {
                        continue;
                    }

                    if (serviceUUID.equals(SERVICE_DEVICE_INFO_UUID)) {
                        modelNumberCharacteristic = gattService.getCharacteristic(
                                CHARACTERISTIC_MODEL_NUMBER_UUID);
                        serialNumberCharacteristic = gattService.getCharacteristic(
                                CHARACTERISTIC_SERIAL_NUMBER_UUID);
                        versionCharacteristic = gattService.getCharacteristic(
                                CHARACTERISTIC_FIRMWARE_REVISION_UUID);
                        manufacturerNameCharacteristic = gattService.getCharacteristic(
                                CHARACTERISTIC_MANUFACTURER_NAME_UUID);
                    } else if (serviceUUID.equals(SERVICE_BATTERY_UUID)) {
                        batteryCharacteristic = gattService.getCharacteristic(
                                CHARACTERISTIC_BATTERY_LEVEL_UUID);
                    } else if (serviceUUID.equals(SERVICE_CARD_UUID)) {
                        controlCharacteristic = gattService.getCharacteristic(
                                CHARACTERISTIC_CONTROL_UUID);
                        responseCharacteristic = gattService.getCharacteristic(
                                CHARACTERISTIC_RESPONSE_UUID);
                        notifyCharacteristic = gattService.getCharacteristic(
                                CHARACTERISTIC_NOTIFY_UUID);
                    }
                }
            }

            // The device-info characteristics other than the version one are optional;
            // getDeviceInfo returns null when they are absent.
            if (versionCharacteristic == null || batteryCharacteristic == null ||
                    controlCharacteristic == null || responseCharacteristic == null ||
                    notifyCharacteristic == null) {
                throw new CharacteristicNotFoundException("Characteristic not found");
            }

            /* Enable Battery Level notification */
            setNotification(batteryCharacteristic, true, timeout);

            /* Enable Response notification */
            setNotification(responseCharacteristic, true, timeout);

            /* Enable Notify notification */
            setNotification(notifyCharacteristic, true, timeout);

            /* Get firmware version */
            readCharacteristic(versionCharacteristic, timeout);
            byte[] value = versionCharacteristic.getValue();
            if (value != null && value.length > 0) {
                try {
                    fwVersion = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    fwVersion = "";
                }
            }

            TraceLog.trace();

            /* Parse the firmware version */
            String[] tokens = new String[2];

            // Digits before the first dot form the major version and digits between the first and
            // second dots form the minor. Other characters and anything after a second dot are
            // ignored, and a field with no digits counts as 0. Example: "2.10" gives major 2, minor
            // 10.
            tokens[0] = tokens[1] = "0";

            int j = 0;
            final int k = 2;
            char c;
            for (int i = 0; i < fwVersion.length(); i++) {
                c = fwVersion.charAt(i);
                if (j < k) {
                    if (c == '.') {
                        j++;
                    } else if (c >= '0' && c <= '9') {
                        tokens[j] += c;
                    }
                }
            }

            int major = Integer.parseInt(tokens[0]);
            int minor = Integer.parseInt(tokens[1]);

            setParametersSupported = false;
            extendedApduSupported = false;

            // Feature flags follow the firmware version. Major 0 gets neither flag and unlisted
            // majors get both; the listed majors gain them at the minor thresholds below.
            switch (major) {

                case 0x00:
                    setParametersSupported = false;
                    extendedApduSupported = false;
                    break;

                case 0x01:
                    if (minor >= 20) {
                        setParametersSupported = true;
                        extendedApduSupported = true;
                    } else if (minor >= 12) {
                        setParametersSupported = true;
                    }
                    break;

                case 0x02:
                    if (minor >= 10) {
                        setParametersSupported = true;
                        extendedApduSupported = true;
                    } else if (minor >= 2) {
                        setParametersSupported = true;
                    }
                    break;

                case 0x03:
                    if (minor >= 10) {
                        setParametersSupported = true;
                        extendedApduSupported = true;
                    } else if (minor >= 2) {
                        extendedApduSupported = true;
                    }
                    break;

                case 0x06:
                    if (minor >= 1) {
                        setParametersSupported = true;
                        extendedApduSupported = true;
                    } else if (minor >= 0) {
                        setParametersSupported = true;
                    }
                    break;

                default:
                    setParametersSupported = true;
                    extendedApduSupported = true;
                    break;

            }
        }

        // Mutual authentication: the reader's challenge is turned into rand1 with the auth key,
        // and the host answers with rand2 followed by rand1, enciphered. The reader must then give
        // back rand2.
        if (!secureChannelEnabled) {
            byte[] authKey = this.authKey;
            byte[] authData;
            byte[] rand1 = new byte[16];
            byte[] rand2 = new byte[16];
            byte[] reply;

            TraceLog.trace();

            /* Get rand1 */
            authData = buildFrame((byte) 0x70, null, 0, 0);
            reply = exchangeFrame(authData, (byte) 0x20, timeout);
            // A valid reply has at least 20 bytes: three header bytes, a 16-byte block and the
            // checksum.
            if (reply.length < 20) {
                throw new AuthenticationException("Authentication failed");
            }

            try {
                AesCipher.encrypt(authKey, reply, 3, 16, rand1, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException("Authentication failed");
            }

            /* Generate rand2 */
            SecureRandom generator = new SecureRandom();
            generator.nextBytes(rand2);

            /* Create and encrypt rand2 and rand1 */
            byte[] rand2rand1 = new byte[32];
            byte[] rand2rand1Enc = new byte[32];

            System.arraycopy(rand2, 0, rand2rand1, 0, 16);
            System.arraycopy(rand1, 0, rand2rand1, 16, 16);
            try {
                AesCipher.encrypt(authKey, rand2rand1, 0, 32, rand2rand1Enc, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException("Authentication failed");
            }

            /* Send Authentication message */
            authData = buildFrame((byte) 0x71, rand2rand1Enc, 0, rand2rand1Enc.length);
            reply = exchangeFrame(authData, (byte) 0x21, timeout);
            if (reply.length < 20) {
                throw new AuthenticationException("Authentication failed");
            }

            /* The reader must return rand2 */
            byte[] rand2Dec = new byte[16];
            try {
                AesCipher.encrypt(authKey, reply, 3, 16, rand2Dec, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException("Authentication failed");
            }
            if (!Arrays.equals(rand2, rand2Dec)) {
                throw new AuthenticationException("Authentication failed");
            }

            // The session key is the first 8 bytes of rand1 followed by the first 8 of rand2. It
            // must be filled before the flag is set, since exchangeFrame reads both.
            System.arraycopy(rand1, 0, sessionKey, 0, 8);
            System.arraycopy(rand2, 0, sessionKey, 8, 8);
            // From here every exchangeFrame call, including the status query below, is wrapped in
            // a 0x72 frame. Any failure above leaves the flag off, so the next call authenticates
            // again.
            secureChannelEnabled = true;

            TraceLog.trace();

            reply = exchangeFrame(buildFrame((byte) 0x65, null, 0, 0), (byte) 0x14, timeout);

            int slotStatus = 0;
            if (reply.length > 4) {
                slotStatus = reply[3] & 0xff;
            }

            synchronized (terminalState) {
                // Slot status 1 marks the card absent. Status 2 or 3 raises the state to 2 only
                // from 0 or 1 and keeps any later state. Anything else resets the state to 0.
                switch (slotStatus) {
                    case 0x01:
                        /* Card is absent */
                        terminalState.setState(1);
                        break;

                    case 0x02:
                    case 0x03:
                        /* Card is present and inactive */
                        if (terminalState.getState() <= 1) {
                            terminalState.setState(2);
                        }
                        break;

                    default:
                        /* Not initialized */
                        terminalState.setState(0);
                }
            }
        }
    }

    /**
     * Provides the method to perform a card operation that powers on the card.
     *
     * @param mode    The specified slot operating mode.
     * @param timeout The timeout value in milliseconds.
     *
     * @return the response to the reset operation. If the reset operation fails, a null or empty
     * byte array should be returned.
     *
     * @throws CommandException     the command exception.
     * @throws InterruptedException the interrupted exception.
     * @throws TimeoutException     the timeout exception.
     */
    @Override
    byte[] resetCard(int mode, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] capduData;
        byte[] rapduData;
        byte[] atrData = null;

        // Session data is cleared on every call, including power off.
        atrParser.reset();

        switch (mode) {

            case 0:
                TraceLog.trace();

                /* Power off the card */
                capduData = buildFrame((byte) 0x63, null, 0, 0);
                exchangeFrame(capduData, (byte) 0x13, timeout);

                synchronized (terminalState) {
                    // Powering off drops any state above 2 back to 2 and leaves 0 and 1 untouched.
                    if (terminalState.getState() >= 2) {
                        terminalState.setState(2);
                    }
                }
                break;

            case 1:
                TraceLog.trace();

                capduData = buildFrame((byte) 0x63, null, 0, 0);
                exchangeFrame(capduData, (byte) 0x13, timeout);

                // Mode 1 powers off, waits 10 ms and then falls through to the same reset as mode
                // 2.
                Thread.sleep(10);

                /* fall through */
            case 2:
                TraceLog.trace();

                /* Reset the card */
                capduData = buildFrame((byte) 0x62, null, 0, 0);
                rapduData = exchangeFrame(capduData, (byte) 0x12, timeout);

                // The ATR is the reply without its three header bytes and checksum. Example: a
                // 15-byte reply holds an 11-byte ATR, and a reply of 4 bytes or fewer throws.
                int atrLength = rapduData.length - 4;
                if (atrLength <= 0) {
                    throw new CardNotRespondingException("Card is not responding to a reset");
                }

                atrData = new byte[atrLength];
                System.arraycopy(rapduData, 3, atrData, 0, atrLength);
                atrParser.setAtr(atrData.clone());

                synchronized (terminalState) {
                    atrParser.parseAtr();

                    // In this class state 6 is set only in setProtocol, so a reset after a
                    // protocol was chosen repeats the PPS with the new session values.
                    if (setParametersSupported && terminalState.getState() == 6) {
                        sendPps(timeout);
                    }
                }
                break;

            default:
                break;
        }

        // The result is null for mode 0 and for unknown modes.
        return atrData;
    }

    /**
     * Provides the command method to set the protocol for the card.
     *
     * @param protocols The preferred protocols.
     * @param timeout   The timeout value in milliseconds.
     *
     * @return the selected protocol.
     *
     * @throws CommandException     the command exception.
     * @throws InterruptedException the interrupted exception.
     * @throws TimeoutException     the timeout exception.
     */
    @Override
    int negotiateProtocol(int protocols, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        int selectedProtocol;

        // The request must share a bit with the terminal's protocols. Bit 2 is then chosen over
        // bit 1 when the card supports it too.
        if ((terminalState.getSupportedProtocols() & protocols) == 0) {
            throw new ProtocolMismatchException("Preferred protocols does not match with the terminal");
        }

        if ((protocols & 2) != 0 &&
                (atrParser.getProtocols() & 2) != 0) {
            selectedProtocol = 2;
        } else if ((protocols & 1) != 0 &&
                (atrParser.getProtocols() & 1) != 0) {
            selectedProtocol = 1;
        } else {
            throw new ProtocolMismatchException("Preferred protocols does not match with the card");
        }

        // Without PPS support the protocol is simply recorded and state 6 set. With it, state 6 is
        // reached only after a PPS exchange succeeds.
        if (setParametersSupported) {
            ProtocolAttempt protocolAttempt = ProtocolAttempt.PENDING;

            TransmissionParams savedParams = atrParser.getTransmissionParams();
            while (protocolAttempt == ProtocolAttempt.PENDING) {
                if ((selectedProtocol & 2) != 0) {
                    atrParser.setSelectedProtocol(2);
                } else {
                    atrParser.setSelectedProtocol(1);
                }

                try {
                    sendPps(timeout);
                    protocolAttempt = ProtocolAttempt.SUCCESS;
                } catch (CommandException | TimeoutException e) {
                    protocolAttempt = ProtocolAttempt.FAILURE;
                }

                if (protocolAttempt == ProtocolAttempt.SUCCESS) {
                    atrParser.setFi(savedParams.getFi());
                    atrParser.setDi(savedParams.getDi());
                } else if (savedParams.getRetries() != 0) {
                    // On a failure with retries left, Fi is cleared and the card reset before
                    // another attempt. With no retries left the loop ends in FAILURE.
                    savedParams.setFi(0);
                    try {
                        resetCard(1);
                        protocolAttempt = ProtocolAttempt.PENDING;
                    } catch (CommandException | TimeoutException e) {
                        protocolAttempt = ProtocolAttempt.FAILURE;
                    }

                } else {
                    break;
                }
            }

            if (protocolAttempt == ProtocolAttempt.SUCCESS) {
                synchronized (terminalState) {
                    terminalState.setState(6);
                }
            } else {
                // Failure clears the selected protocol. The return value is whatever the parser
                // now reports as selected.
                atrParser.setSelectedProtocol(0);
            }
        } else {
            atrParser.setSelectedProtocol(selectedProtocol);

            synchronized (terminalState) {
                terminalState.setState(6);
            }
        }

        return atrParser.getSelectedProtocol();
    }

    /**
     * Provides the method to transmit an APDU to the card and receive the APDU response.
     *
     * @param capdu   the command APDU.
     * @param offset  the offset of the APDU in the command APDU array.
     * @param length  the length of the APDU.
     * @param timeout the timeout value in milliseconds.
     *
     * @return the response APDU.
     *
     * @throws CommandException     the command exception.
     * @throws InterruptedException the interrupted exception.
     * @throws TimeoutException     the timeout exception.
     */
    @Override
    byte[] transmitApdu(byte[] capdu, int offset, int length, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] rapdu;

        // Extended mode sends the command in blocks of up to 261 bytes, tagged 0 for a single
        // block, 1 for the first of several, 3 for a middle one and 2 for the last. Example: 600
        // bytes go as 261 (1), 261 (3) and 78 (2), while exactly 261 bytes go as one block tagged
        // 0.
        if (extendedApduSupported) {
            ApduBlock requestBlock = new ApduBlock();

            int instruction = 0;
            int requestLength = length;
            int requestOffset = 0;
            if (requestLength > 261) {
                instruction = 1;
                requestLength = 261;
            }
            requestBlock.data = capdu;
            requestBlock.offset = offset + requestOffset;
            requestBlock.length = requestLength;
            requestBlock.instruction = (byte) instruction;

            ApduBlock replyBlock = transmitBlock(requestBlock, timeout);

            int remainingLength = length - requestLength;
            requestOffset += requestLength;
            while (remainingLength > 0) {
                instruction = 2;
                requestLength = remainingLength;
                if (requestLength > 261) {
                    instruction = 3;
                    requestLength = 261;
                }

                requestBlock.offset = offset + requestOffset;
                requestBlock.length = requestLength;
                requestBlock.instruction = (byte) instruction;

                // Only the reply to the final command block is kept; it starts the response.
                replyBlock = transmitBlock(requestBlock, timeout);

                remainingLength -= requestLength;
                requestOffset += requestLength;
            }

            /* Retrieve the whole response APDU */
            requestBlock.data = null;
            requestBlock.offset = 0;
            requestBlock.length = 0;
            requestBlock.instruction = (byte) 0x10;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            boolean finished = false;
            while (!finished) {
                if (replyBlock.data != null && replyBlock.length > 0) {
                    try {
                        stream.write(replyBlock.data);
                    } catch (IOException ignored) {
                    }
                }

                // A reply instruction of 0x10, 1 or 3 means more response data follows, which is
                // fetched with an empty block tagged 0x10.
                instruction = replyBlock.instruction;
                if (instruction == 0x10 ||
                        instruction == 1 ||
                        instruction == 3) {
                    replyBlock = transmitBlock(requestBlock, timeout);
                } else {
                    finished = true;
                }
            }

            rapdu = stream.toByteArray();

        } else {
            TraceLog.trace();

            byte[] capduData;
            byte[] rapduData;

            // Without extended support the whole APDU goes in one frame. The reply payload is
            // everything between the three header bytes and the checksum.
            capduData = buildFrame((byte) 0x6f, capdu, offset, length);
            rapduData = exchangeFrame(capduData, (byte) 0x11, timeout);

            int rapduLength = rapduData.length - 4;
            if (rapduLength < 0) {
                rapduLength = 0;
            }

            rapdu = new byte[rapduLength];
            if (rapduLength > 0) {
                System.arraycopy(rapduData, 3, rapdu, 0, rapduLength);
            }

        }

        return rapdu;
    }

    /**
     * Provides the method to send a control command to the card terminal and receives the card
     * terminal's response.
     *
     * @param controlCode the control code.
     * @param command     the command byte array.
     * @param offset      the offset of the command in the command byte array.
     * @param length      the length of the command.
     * @param timeout     the timeout value in milliseconds.
     *
     * @return the response byte array.
     *
     * @throws CommandException     the command exception.
     * @throws InterruptedException the interrupted exception.
     * @throws TimeoutException     the timeout exception.
     */
    @Override
    byte[] controlWithTimeout(int controlCode, byte[] command, int offset, int length, long timeout)
            throws CommandException, InterruptedException, TimeoutException {
        byte[] response;

        // Only control code 3500 is accepted; others throw IllegalArgumentException before
        // anything is sent.
        if (controlCode == 3500) {
            TraceLog.trace();

            byte[] commandData;
            byte[] responseData;

            commandData = buildFrame((byte) 0x6b, command, offset, length);
            responseData = exchangeFrame(commandData, (byte) 0x15, timeout);

            int responseLength = responseData.length - 4;
            if (responseLength < 0) {
                responseLength = 0;
            }

            response = new byte[responseLength];
            if (responseLength > 0) {
                System.arraycopy(responseData, 3, response, 0, responseLength);
            }

        } else {
            throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }

        return response;
    }

    /**
     * Sets the AES-128 authentication key.
     *
     * @param key the key, or null to fill the key with 0xFF bytes.
     */
    @Override
    void setAuthKey(byte[] key) {
        // The key is copied into the existing array. It is used the next time initializeReader
        // authenticates, which happens only while the secure channel is off.
        if (key == null) {
            Arrays.fill(authKey, (byte) 0xff);
        } else if (key.length != 16) {
            throw new IllegalArgumentException("Key length must be 16 bytes");
        } else {
            System.arraycopy(key, 0, authKey, 0, key.length);
        }
    }

    /**
     * Gets the number of slots.
     *
     * @return the number of slots, or 0 if not applicable.
     */
    @Override
    int getDeviceType() {
        return 0;
    }

    /**
     * Gets the battery status.
     *
     * @return the battery status.
     *
     * @throws CardException the card exception.
     */
    @Override
    synchronized int getBatteryStatus(long timeout) throws CardException {
        TraceLog.trace();

        ensureOpen();

        int level;
        boolean known;

        // The level is cached from notifications; the characteristic is read only while no value
        // is known.
        synchronized (batteryLock) {
            level = batteryLevel;
            known = batteryKnown;
        }

        if (!known) {
            try {
                readCharacteristic(batteryCharacteristic, timeout);
                byte[] value = batteryCharacteristic.getValue();
                if (value != null && value.length > 0) {
                    level = value[0] & 0xff;
                    synchronized (batteryLock) {
                        // A notification that arrived during the read wins over the value read.
                        if (!batteryKnown) {
                            batteryLevel = level;
                            batteryKnown = true;
                        } else {
                            level = batteryLevel;
                        }
                    }
                } else {
                    throw new InvalidResponseException("Response length is incorrect");
                }
            } catch (CommandException | InterruptedException | TimeoutException e) {
                throw new CardException("getBatteryStatus() failed", e);
            }
        }

        int status;
        switch (level) {
            case 255:
                status = 4;
                break;

            case 254:
                status = 3;
                break;

            case 0:
                status = 1;
                break;

            default:
                status = 2;
                break;
        }

        return status;
    }

    /**
     * Gets the reader information.
     *
     * @param infoId the info ID.
     *
     * @return the reader information.
     *
     * @throws CardException the card exception.
     */
    @Override
    synchronized String getDeviceInfo(int infoId, long timeout) throws CardException {
        BluetoothGattCharacteristic infoCharacteristic;
        String info = null;

        TraceLog.trace();

        ensureOpen();

        try {
            // The IDs are the first UUID group of each characteristic written in decimal, for
            // example 10788 is 0x2A24. An unknown ID or an absent characteristic returns null, and
            // an empty value returns an empty string.
            switch (infoId) {

                case 10788:
                    infoCharacteristic = modelNumberCharacteristic;
                    break;

                case 10789:
                    infoCharacteristic = serialNumberCharacteristic;
                    break;

                case 10790:
                    infoCharacteristic = versionCharacteristic;
                    break;

                case 10793:
                    infoCharacteristic = manufacturerNameCharacteristic;
                    break;

                default:
                    infoCharacteristic = null;
                    break;
            }

            if (infoCharacteristic == null) {
                return null;
            }

            readCharacteristic(infoCharacteristic, timeout);

            byte[] infoData = infoCharacteristic.getValue();
            info = "";
            if (infoData != null && infoData.length > 0) {
                try {
                    info = new String(infoData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    info = "";
                }
            }
        } catch (CommandException | InterruptedException | TimeoutException e) {
            throw new CardException("getDeviceInfo() failed", e);
        }

        return info;
    }

    /**
     * Handle the callback when the Bluetooth characteristic is changed.
     *
     * @param characteristic the Bluetooth characteristic.
     */
    @Override
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        byte[] frame = characteristic.getValue();
        if (frame == null || frame.length <= 0) {
            return;
        }

        TraceLog.trace();

        // Characteristics are matched by identity with those stored by initializeReader.
        if (characteristic == batteryCharacteristic) {
            synchronized (batteryLock) {
                batteryLevel = frame[0] & 0xff;
                batteryKnown = true;
            }
        } else if (characteristic == responseCharacteristic) {
            if (appendFragment(frame)) {
                byte[] rapduData;
                byte[] rapduDecryptedData = null;

                rapduData = responseBuffer.toByteArray();

                TraceLog.trace();

                // The outer checksum is checked first. A 0x22 frame carries an enciphered inner
                // frame and is accepted only while the secure channel is on. Other types are
                // dispatched as they are.
                if (isChecksumValid(rapduData)) {
                    if (rapduData[0] == (byte) 0x22) {
                        if (secureChannelEnabled) {
                            // The ciphertext is everything between the three header bytes and the
                            // checksum. Under 16 bytes it cannot hold one cipher block, and the
                            // frame is dropped.
                            int rapduEncryptedLength = rapduData.length - 3 - 1;
                            if (rapduEncryptedLength < 16) {
                                rapduData = null;
                            } else {
                                rapduDecryptedData = new byte[rapduEncryptedLength];
                                try {
                                    AesCipher.encrypt(sessionKey, rapduData, 3,
                                            rapduDecryptedData.length, rapduDecryptedData, 0);
                                } catch (GeneralSecurityException e) {
                                    TraceLog.trace();
                                }

                                // The inner frame's own length field drops trailing bytes, capped
                                // at what was deciphered. Example: a 36-byte outer frame holds 32
                                // enciphered bytes, and an inner length field of 5 keeps 8 of
                                // them.
                                int rapduLength = (rapduDecryptedData[1] & 0xff |
                                        (rapduDecryptedData[2] & 0xff) << 8) + 3;
                                if (rapduLength >= rapduEncryptedLength) {
                                    rapduLength = rapduEncryptedLength;
                                }

                                rapduData = new byte[rapduLength];
                                System.arraycopy(rapduDecryptedData, 0, rapduData, 0,
                                        rapduData.length);
                            }

                            // The inner checksum must also match before the frame is dispatched.
                            if (!isChecksumValid(rapduData)) {
                                rapduData = null;
                            }

                        } else {
                            rapduData = null;
                        }
                    }

                } else {
                    rapduData = null;
                }
                if (rapduData != null) {
                    enqueueData(rapduData);
                }
            }
        } else if (characteristic == notifyCharacteristic) {
            // Card notifications are type 0x50 with the event in byte 1. Event 3 raises the state
            // to 2 from 0 or 1, event 2 sets it to 1, and other values change nothing.
            if (frame.length > 1 && frame[0] == (byte) 0x50) {
                int oldState;
                int newState;
                synchronized (terminalState) {
                    oldState = terminalState.getState();
                    switch (frame[1]) {
                        case 3:
                            if (terminalState.getState() <= 1) {
                                terminalState.setState(2);
                            }
                            break;

                        case 2:
                            terminalState.setState(1);
                            break;
                    }

                    newState = terminalState.getState();
                }

                // Listeners are told outside the lock, even when the state did not change.
                onCardStateChanged(oldState, newState);
            }
        }
    }

    /**
     * Disconnects the Bluetooth device.
     */
    @Override
    synchronized void closeGatt() {
        TraceLog.trace();

        // Notifications are switched off only while connected, each with a fixed 5000 ms wait. The
        // checked exceptions are ignored so super.closeGatt still runs.
        if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattCharacteristic characteristic;
            if ((characteristic = batteryCharacteristic) != null) {
                try {
                    setNotification(characteristic, false, 5000);
                } catch (CommandException e) {
                    // do nothing
                } catch (InterruptedException e) {
                    // do nothing
                } catch (TimeoutException e) {
                    // do nothing
                }
            }
            if ((characteristic = responseCharacteristic) != null) {
                try {
                    setNotification(characteristic, false, 5000);
                } catch (CommandException e) {
                    // do nothing
                } catch (InterruptedException e) {
                    // do nothing
                } catch (TimeoutException e) {
                    // do nothing
                }
            }
            if ((characteristic = notifyCharacteristic) != null) {
                try {
                    setNotification(characteristic, false, 5000);
                } catch (CommandException e) {
                    // do nothing
                } catch (InterruptedException e) {
                    // do nothing
                } catch (TimeoutException e) {
                    // do nothing
                }
            }
        }

        super.closeGatt();
    }

    /**
     * A slice of data plus its instruction byte. The data field refers to the caller's array, and
     * transmitBlock copies the slice.
     */
    private class ApduBlock {

        private byte[] data;
        private int offset;
        private int length;
        private byte instruction;
    }
}
