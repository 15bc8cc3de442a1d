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
 * Implements methods to access ACR1255U-J1 as a card reader.
 * 
 */
final class Acr1255CardReader extends BluetoothReader {

    /**
     * Device Information service UUID.
     */
    private static final UUID deviceInfoServiceUuid = UUID
            .fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Model Number characteristic UUID.
     */
    private static final UUID modelNumberUuid = UUID
            .fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Serial Number characteristic UUID.
     */
    private static final UUID serialNumberUuid = UUID
            .fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Firmware Revision characteristic UUID.
     */
    private static final UUID firmwareRevisionUuid = UUID
            .fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Manufacturer Name characteristic UUID.
     */
    private static final UUID manufacturerNameUuid = UUID
            .fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Battery service UUID.
     */
    private static final UUID batteryServiceUuid = UUID
            .fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Battery Level characteristic UUID.
     */
    private static final UUID batteryLevelUuid = UUID
            .fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Reader service UUID.
     */
    private static final UUID acsServiceUuid = UUID
            .fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Response characteristic UUID.
     */
    private static final UUID acsResponseUuid = UUID
            .fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Command characteristic UUID.
     */
    private static final UUID acsCommandUuid = UUID
            .fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Status characteristic UUID.
     */
    private static final UUID acsStatusUuid = UUID
            .fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * List of reader service UUID.
     */
    static final UUID[] acsServiceUuids = { acsServiceUuid };

    /**
     * Data object of APDU messages exchanged with the reader.
     */
    private final class ApduMessage {

        /**
         * Instruction byte of the message
         */
        private byte instruction;

        /**
         * Byte array containing the APDU
         */
        private byte[] data;

        /**
         * Offset of the APDU in the byte array
         */
        private int offset;

        /**
         * Length of the APDU
         */
        private int length;
    }

    /**
     * Model Number characteristic. *
     */
    private BluetoothGattCharacteristic modelNumberCharacteristic;

    /**
     * Serial Number characteristic. *
     */
    private BluetoothGattCharacteristic serialNumberCharacteristic;

    /**
     * Firmware Revision characteristic. *
     */
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;

    /**
     * Manufacturer Name characteristic. *
     */
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;

    /**
     * Battery Level characteristic. *
     */
    private BluetoothGattCharacteristic batteryLevelCharacteristic;

    /**
     * Command characteristic. *
     */
    private BluetoothGattCharacteristic commandCharacteristic;

    /**
     * Response characteristic. *
     */
    private BluetoothGattCharacteristic responseCharacteristic;

    /**
     * Status characteristic. *
     */
    private BluetoothGattCharacteristic statusCharacteristic;

    /**
     * Buffer collecting the fragments of a response. *
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    /**
     * The number of remaining packets to be received. Used for fragment
     * collection. *
     */
    private int remainingPackets;

    /**
     * Length of the last packet to be received. Used for fragment collection. *
     */
    private int lastPacketLength;

    /**
     * Cipher key. *
     */
    private byte[] key = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1 };

    /**
     * Session key. *
     */
    private byte[] sessionKey = new byte[16];

    /**
     * Specifies whether the reader is authenticated or not. *
     */
    private boolean authenticated;

    /**
     * Contains the current battery level value returned by the reader. Used
     * both to cache the battery level value and also to sync access since it
     * may be retrieved multiple times concurrently *
     */
    private int batteryLevelValue;

    /**
     * Specifies whether the battery level field has been accessed before.
     * Ensures that the battery level value is fetched only during the first
     * time. *
     */
    private boolean batteryLevelKnown;

    /**
     * Object for synchronizing access to the battery level field when fetching
     * the battery level value. *
     */
    private final Object batteryLock = new Object();

    /**
     * Specifies whether the firmware version supports fallback computation of
     * the parameters. Depends on the firmware version. *
     */
    private boolean supportsProtocolFallback;

    /**
     * Specifies whether the reader supports command and response chaining.
     * Depends on the firmware version. *
     */
    private boolean chainingSupported;

    /**
     * Creates a card reader abstraction layer that is associated with the
     * specified Bluetooth manager instance and the specified Bluetooth device.
     * 
     * @param manager the Bluetooth manager instance.
     * @param device the Bluetooth device.
     */
    Acr1255CardReader(final BluetoothTerminalManager manager,
            final BluetoothDevice device) {
        super(manager, device);

        // Initialize the reader properties
        state.setSupportedProtocols(3);
        state.setState(0);
        state.setDefaultClock(4800);
        state.setDefaultDataRate(12903);
        state.setMaxDataRate(600000);
    }

    /**
     * Appends an incoming response packet.
     * 
     * @param packet the response packet.
     * 
     * @return true if command response is fully received, false if remaining
     *         fragmented packets are still being received.
     */
    private boolean appendPacket(final byte[] packet) {
        boolean isComplete = false;

        // Packets carry at most 20 bytes. A first packet of 2 bytes or fewer is ignored and leaves
        // the collection state unchanged.
        if (remainingPackets == 0) {
            // First packet, parse for packet length
            if (packet.length > 2) {
                int responseLength = (packet[1] & 0xff)
                        | ((packet[2] & 0xff) << 8);
                responseLength += 3;
                // responseLength is now the whole frame size: 3 header bytes plus the length
                // field, which already counts the checksum (see buildFrame). Example: a field of
                // 40 gives 43 bytes, sent as 20 + 20 + 3, so remainingPackets becomes 3 and
                // lastPacketLength 3.
                lastPacketLength = responseLength % 20;
                if (lastPacketLength == 0) {
                    lastPacketLength = 20;
                }

                remainingPackets = responseLength / 20;
                if (lastPacketLength != 20) {
                    remainingPackets++;
                }

                // The buffer is reset only on a first packet, so a frame abandoned midway is
                // overwritten by the next one.
                responseBuffer.reset();
                try {
                    responseBuffer.write(packet);
                } catch (IOException e) {
                    // Ignored
                }

                // Check if we have just one packet
                if (remainingPackets == 1) {
                    remainingPackets = 0;
                    isComplete = true;
                } else if (remainingPackets > 1) {
                    // The first packet counts as received.
                    remainingPackets--;
                }
            }
        } else if (remainingPackets == 1) {
            // Last packet
            remainingPackets = 0;
            // A last packet of the wrong size discards the frame. remainingPackets is already 0,
            // so the next packet is parsed as the start of a new frame.
            if (packet.length == lastPacketLength) {
                try {
                    responseBuffer.write(packet);
                } catch (IOException e) {
                    // Ignored
                }
                isComplete = true;
            }
        } else if (remainingPackets > 1) {
            // Wait for more packets
            if (packet.length == 20) {
                remainingPackets--;
                try {
                    responseBuffer.write(packet);
                } catch (IOException e) {
                    // Ignored
                }
            } else {
                // A short middle packet abandons the frame. Nothing is returned, and the next
                // packet is parsed as a first packet.
                remainingPackets = 0;
            }
        }

        return isComplete;
    }

    /**
     * Sends one APDU block to the reader and returns the reader's answer
     * block.
     * 
     * @param request the APDU block and its instruction byte.
     * @param timeout the timeout in ms for the operation.
     * 
     * @return the answer block with its instruction byte and data.
     * 
     * @throws ReaderException if an error occurred while communicating with the
     *             reader.
     * @throws InterruptedException if interrupted while waiting activation or
     *             card command response.
     * @throws TimeoutException if the request or the response or operation
     *             timed out.
     */
    private ApduMessage exchangeApdu(final ApduMessage request,
            final long timeout) throws ReaderException, InterruptedException,
            TimeoutException {
        byte[] response;

        // Prepend the instruction byte to the APDU
        byte[] nextCmdApdu = new byte[request.length + 1];
        // The block is sent as the instruction followed by the APDU bytes; a zero length sends the
        // instruction byte alone.
        nextCmdApdu[0] = request.instruction;
        if (request.data != null && request.length > 0) {
            System.arraycopy(request.data, request.offset, nextCmdApdu, 1,
                    request.length);
        }

        // Send the command APDU frame
        byte[] frame = buildFrame((byte) 103, nextCmdApdu, nextCmdApdu.length);
        response = transmitAndReceive(frame, (byte) 23, timeout);

        // Initialize next_rsp ApduMessage data structure object
        ApduMessage nextRsp = new ApduMessage();
        // Answer layout: 3 header bytes, the answer instruction at byte 3, data from byte 4,
        // checksum last. Example: a 10-byte frame gives 5 data bytes, bytes 4 to 8.
        if (response.length > 4) {
            nextRsp.instruction = response[3];
        }

        // Get the response APDU which is the byte 4 to the last byte
        nextRsp.length = response.length - 5;
        // Frames of 5 bytes or fewer yield empty data instead of a negative array size.
        if (nextRsp.length < 0) {
            nextRsp.length = 0;
        }
        nextRsp.data = new byte[nextRsp.length];
        if (nextRsp.length > 0) {
            System.arraycopy(response, 4, nextRsp.data, 0, nextRsp.length);
        }
        return nextRsp;
    }

    /**
     * Sends a 'Set Parameters' command to notify the device of the type of
     * protocol and its parameters.
     */
    private void sendProtocolCommand(final long timeout)
            throws ReaderException, InterruptedException, TimeoutException {
        TransmissionParams ptsParams = atrParser.getPtsParams();
        byte[] data;
        switch (atrParser.getSelectedProtocol()) {
        case 1:
            // T=0
            data = new byte[6];
            data[0] = 0;
            // Fi goes in the high nibble and Di in the low nibble. Example: Fi 1 and Di 3 give
            // 0x13. Each value must fit in 4 bits for this packing to hold.
            data[1] = (byte) ((ptsParams.getFi() << 4) | ptsParams
                    .getDi());
            data[2] = (byte) ((atrParser.isInverseConvention()) ? 2 : 0);
            data[3] = (byte) atrParser.getExtraGuardTime();
            data[4] = (byte) atrParser.getT0Params().getWi();
            data[5] = 0;
            break;

        case 2:
            // T=1
            ProtocolParams cardParams = atrParser.getT1Params();
            int ifsc = cardParams.getIfsc();
            data = new byte[8];
            data[0] = 1;
            data[1] = (byte) ((ptsParams.getFi() << 4) | ptsParams
                    .getDi());
            data[2] = (byte) ((atrParser.isInverseConvention()) ? 0x12 : 0x10);
            data[2] |= cardParams.getEdc();
            data[3] = (byte) atrParser.getExtraGuardTime();
            data[4] = (byte) ((cardParams.getBwi() << 4) | cardParams
                    .getCwi());
            data[5] = 0;
            // An IFSC of 0 or 0xFF is sent as 32.
            data[6] = (byte) ((ifsc == 0 || ifsc == 0xff) ? 32 : ifsc);
            data[7] = 0;
            break;

        default:
            // Only protocol 1 (T=0) and protocol 2 (T=1) have a parameter layout.
            throw new IllegalArgumentException("Invalid selected protocol");
        }

        // Send the protocol command frame
        byte[] frame = buildFrame((byte) 97, data, data.length);
        // The answer content is not used. An error answer surfaces as CardStatusException from
        // transmitAndReceive.
        transmitAndReceive(frame, (byte) 22, timeout);
    }

    /**
     * Transmits the frame and waits for the response.
     * 
     * @param data the complete frame to send. The frame must include the
     *            checksum.
     * @param expectedType the expected message type.
     * @param timeout the timeout for the operation.
     * 
     * @return the complete response frame.
     * 
     * @throws ReaderException if an error occurs while communicating with the
     *             device.
     * @throws InterruptedException if interrupted while waiting for the
     *             response frame.
     * @throws TimeoutException if the operation times out.
     */
    private byte[] transmitAndReceive(final byte[] data,
            final byte expectedType, final long timeout) throws ReaderException,
            InterruptedException, TimeoutException {

        byte type;
        byte[] response;
        boolean isResponseReceived;
        int loopCount = 10;
        long currentTimeout = timeout;
        byte[] frame = data;

        // These checks run before anything is written. initialize must already have found the
        // command and response characteristics.
        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            throw new DeviceNotConnectedException("Device not connected");
        }

        if (commandCharacteristic == null || responseCharacteristic == null) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        }

        // Encrypt the data when sending if authenticated
        if (authenticated) {
            // Once authenticated, the whole plain frame, including its checksum, is encrypted with
            // the session key. The result is wrapped in a new type 114 frame with its own header
            // and checksum.
            byte[] encrypted;
            try {
                encrypted = AesCipher.encrypt(sessionKey, frame);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException();
            }
            int encryptedLength = 0;
            if (encrypted != null) {
                encryptedLength = encrypted.length;
            }
            frame = buildFrame((byte) 114, encrypted, encryptedLength);
        }

        // Reset the response
        clearResponses();

        // Send the command
        writeCharacteristic(commandCharacteristic, frame);

        isResponseReceived = false;
        response = null;
        while (!isResponseReceived) {
            // Wait for response
            response = receiveResponse(currentTimeout);
            if (response != null) {
                // The error bit is masked off, so error answers still match expectedType and are
                // reported as CardStatusException.
                type = (byte) (response[0] & 0x7f);
                if (type == expectedType) {
                    // The high bit marks an error response
                    boolean isError = ((response[0] & 0x80) != 0);
                    if (isError) {
                        int status = -1;
                        // Status comes from byte 3 only when the frame is longer than 4 bytes;
                        // otherwise -1 is reported.
                        if (response.length > 4) {
                            status = response[3] & 0xff;
                        }
                        throw new CardStatusException(status);
                    }
                    isResponseReceived = true;
                    currentTimeout = timeout;
                    continue;
                }
                // A type 24 message does not end the wait. It scales the next wait by byte 4.
                // Example: a timeout of 2000 ms with multiplier 3 waits 6000 ms. These messages do
                // not count against loopCount.
                if (type == 24 && response.length > 5) {
                    // Extend the timeout by the multiplier sent by the reader
                    long multiplier = response[4] & 0xff;
                    if (multiplier > 0) {
                        currentTimeout = timeout * multiplier;
                    } else {
                        currentTimeout = timeout;
                    }
                    // The continue skips the reset at the bottom of the loop, so the extended
                    // timeout applies to the next wait only.
                    continue;
                }

                // Skip the response if it is not what we want
                loopCount--;
                // Up to 9 unrelated messages are skipped; the 10th one throws.
                if (loopCount <= 0) {
                    throw new UnexpectedMessageException(
                            "Unexpected message type: " + type + " ("
                                    + expectedType + ")");
                }
            }
            currentTimeout = timeout;
        }
        return response;
    }

    /**
     * Build the frame.
     * 
     * @param type the frame type.
     * @param data the content of the frame. If not null, the data is appended
     *            after the frame header.
     * @param length the length of the frame. Can be zero or greater.
     * 
     * @return the complete frame.
     */
    private static byte[] buildFrame(final byte type, final byte[] data,
            final int length) {
        int frameLength = 4;
        int apduLength = 1;
        // length is ignored when data is null, which gives a 4-byte frame with a length field of
        // 1.
        if (data != null && length > 0) {
            frameLength += length;
            apduLength += length;
        }

        byte[] frame = new byte[frameLength];
        frame[0] = type;
        // The length field is little-endian and counts the data plus the checksum byte. Example: 5
        // data bytes give a 9-byte frame with a length field of 6.
        frame[1] = (byte) (apduLength & 0xff);
        frame[2] = (byte) ((apduLength >> 8) & 0xff);
        if (data != null && length > 0) {
            // Only the first length bytes of data are copied, always starting at index 0.
            System.arraycopy(data, 0, frame, 3, length);
        }
        frame[frame.length - 1] = BluetoothReader
                .computeChecksum(frame, 0, frame.length - 1);

        return frame;
    }

    /**
     * Checks if the CRC of the frame is valid.
     * 
     * @param data the frame.
     * 
     * @return true if the CRC is valid, false if the CRC is invalid or if a
     *         parameter is null.
     */
    private static boolean verifyChecksum(final byte[] data) {
        boolean crcValid = false;

        // Null input or fewer than 4 bytes cannot hold both header and checksum, so the check
        // fails.
        if ((data != null) && (data.length >= 4)) {
            if (BluetoothReader.computeChecksum(data, 0, data.length - 1) == data[data.length - 1]) {
                crcValid = true;
            }
        }
        return crcValid;
    }

    /**
     * Initializes the card reader abstraction layer.
     * 
     * @param timeout the connection timeout.
     * 
     * @throws ReaderException if the connection fails or an error occurred
     *             while performing the connection.
     * @throws TimeoutException if the operation timed out.
     * @throws InterruptedException if interrupted before the connection is
     *             completed.
     */
    @Override
    final void initializeReader(final long timeout) throws ReaderException,
            InterruptedException, TimeoutException {

        // Service discovery and capability detection run only from the disconnected state.
        // Authentication below runs whenever the session is not yet authenticated, so a repeated
        // call on an authenticated reader does nothing.
        if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            // Initialize the reader
            modelNumberCharacteristic = null;
            serialNumberCharacteristic = null;
            firmwareRevisionCharacteristic = null;
            manufacturerNameCharacteristic = null;
            batteryLevelCharacteristic = null;
            commandCharacteristic = null;
            responseCharacteristic = null;
            responseBuffer.reset();
            remainingPackets = 0;
            lastPacketLength = 0;
            authenticated = false;
            batteryLevelValue = 0;
            batteryLevelKnown = false;
            supportsProtocolFallback = false;
            chainingSupported = false;

            // Update the state and notify
            synchronized (state) {
                state.setState(0);
            }

            // Connect to the GATT service
            connectGatt(timeout);

            // Discover services
            discoverServices(timeout);

            // Store the GATT characteristics
            List<BluetoothGattService> services = getServices();
            if (services != null) {
                UUID uuid;
                for (BluetoothGattService service : services) {
                    uuid = service.getUuid();
                    if (uuid != null) {
                        if (uuid.equals(deviceInfoServiceUuid)) {
                            modelNumberCharacteristic = service
                                    .getCharacteristic(modelNumberUuid);
                            serialNumberCharacteristic = service
                                    .getCharacteristic(serialNumberUuid);
                            firmwareRevisionCharacteristic = service
                                    .getCharacteristic(firmwareRevisionUuid);
                            manufacturerNameCharacteristic = service
                                    .getCharacteristic(manufacturerNameUuid);
                        } else if (uuid.equals(batteryServiceUuid)) {
                            batteryLevelCharacteristic = service
                                    .getCharacteristic(batteryLevelUuid);
                        } else if (uuid.equals(acsServiceUuid)) {
                            commandCharacteristic = service
                                    .getCharacteristic(acsCommandUuid);
                            responseCharacteristic = service
                                    .getCharacteristic(acsResponseUuid);
                            statusCharacteristic = service
                                    .getCharacteristic(acsStatusUuid);
                        }
                    }
                }
            }

            // These five characteristics are required. Model number, serial number and
            // manufacturer name are optional and may stay null.
            if ((firmwareRevisionCharacteristic != null)
                    && (batteryLevelCharacteristic != null)
                    && (commandCharacteristic != null)
                    && (responseCharacteristic != null)
                    && (statusCharacteristic != null)) {
                // Enable notification and get the device capabilities
                enableNotifications(batteryLevelCharacteristic, true, timeout);
                enableNotifications(responseCharacteristic, true, timeout);
                enableNotifications(statusCharacteristic, true, timeout);

                // Read the firmware revision
                readCharacteristic(firmwareRevisionCharacteristic, timeout);
                byte[] data = firmwareRevisionCharacteristic.getValue();
                String firmwareVersion = "";
                if (data != null && data.length > 0) {
                    try {
                        firmwareVersion = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Ignore conversion failure
                        firmwareVersion = "";
                    }
                }

                // Collect the digits of the first two dot-separated fields
                String[] tokens = { "0", "0" };
                int field = 0;
                final int maxFields = tokens.length;

                // Only the digits of the first two dot-separated fields are kept; other characters
                // are dropped, and a field with no digits counts as 0. Example: "V3.05.xx" gives the
                // tokens "03" and "005", so major 3 and minor 5.
                for (int i = 0; i < firmwareVersion.length(); i++) {
                    char c = firmwareVersion.charAt(i);
                    if (field < maxFields) {
                        if (c == '.') {
                            // Go to the next field
                            field++;
                        } else if ((c >= '0') && (c <= '9')) {
                            // Append digit to the current token
                            tokens[field] += c;
                        }
                    }
                }

                // Parse the major and minor versions
                int majorVersion = Integer.parseInt(tokens[0]);
                int minorVersion = Integer.parseInt(tokens[1]);

                supportsProtocolFallback = false;
                chainingSupported = false;
                // Feature flags by firmware major.minor. Example: 3.05 enables chaining but not
                // protocol fallback, 1.15 enables fallback only, and majors 4, 5 and 7 or higher
                // enable both.
                switch (majorVersion) {
                case 0:
                    supportsProtocolFallback = false;
                    chainingSupported = false;
                    break;

                case 1:
                    if (minorVersion >= 20) {
                        supportsProtocolFallback = true;
                        chainingSupported = true;
                    } else if (minorVersion >= 12) {
                        supportsProtocolFallback = true;
                    }
                    break;

                case 2:
                    if (minorVersion >= 10) {
                        supportsProtocolFallback = true;
                        chainingSupported = true;
                    } else if (minorVersion >= 2) {
                        supportsProtocolFallback = true;
                    }
                    break;

                case 3:
                    if (minorVersion >= 10) {
                        supportsProtocolFallback = true;
                        chainingSupported = true;
                    } else if (minorVersion >= 2) {
                        chainingSupported = true;
                    }
                    break;

                case 6:
                    if (minorVersion >= 1) {
                        supportsProtocolFallback = true;
                        chainingSupported = true;
                    } else if (minorVersion >= 0) {
                        supportsProtocolFallback = true;
                    }
                    break;

                default:
                    supportsProtocolFallback = true;
                    chainingSupported = true;
                    break;
                }
            } else {
                throw new CharacteristicNotFoundException("Characteristic not found");
            }
        }

        if (!authenticated) {
            // Step 1: request the encrypted Rnd_B from the reader
            byte[] authKey = key;
            byte[] response;

            byte[] rndA; // 16 bytes
            byte[] rndB; // 16 bytes
            byte[] rndAb; // 32 bytes

            // Create the message
            final int messageLength = 0;
            // The step 1 frame carries no data. The answer must hold at least 20 bytes: 3 header
            // bytes, 16 encrypted bytes and the checksum.
            byte[] message = buildFrame((byte) 112, null, messageLength);

            response = transmitAndReceive(message, (byte) 32, timeout);
            if (response.length < 20) {
                throw new AuthenticationException();
            }

            // Decrypt the Rnd_B
            rndB = new byte[16];
            try {
                // Bytes 3 to 18 are decrypted with the configured key, not the session key.
                AesCipher.encrypt(authKey, response, 3, 16, rndB, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException();
            }

            // Generate Rnd_A
            SecureRandom random = new SecureRandom();
            rndA = new byte[16];
            random.nextBytes(rndA);

            // Concatenate Rnd_A and Rnd_B
            rndAb = new byte[32];
            byte[] encryptedRndAb = new byte[32];
            System.arraycopy(rndA, 0, rndAb, 0, 16);
            System.arraycopy(rndB, 0, rndAb, 16, 16);

            // Encrypted Rnd_A and Rnd_B using secret key
            try {
                AesCipher.encrypt(authKey, rndAb, 0, 32, encryptedRndAb, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException();
            }

            // Step 2: send the encrypted Rnd_A and Rnd_B, receive the
            // encrypted Rnd_A

            // Create the message
            message = buildFrame((byte) 113, encryptedRndAb,
                    encryptedRndAb.length);

            // Compare Rnd_A in response with original Rnd_A
            byte[] decryptedRndAStep2;

            response = transmitAndReceive(message, (byte) 33, timeout);
            if (response.length < 20) {
                throw new AuthenticationException();
            }

            decryptedRndAStep2 = new byte[16];
            try {
                AesCipher.encrypt(authKey, response, 3, 16,
                        decryptedRndAStep2, 0);
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException();
            }
            // A matching Rnd_A shows that the reader holds the same key. The session key is the
            // first 8 bytes of Rnd_B followed by the first 8 bytes of Rnd_A.
            if (Arrays.equals(rndA, decryptedRndAStep2)) {
                // Create Session Key for the send and receive data
                System.arraycopy(rndB, 0, sessionKey, 0, 8);
                System.arraycopy(rndA, 0, sessionKey, 8, 8);
            } else {
                throw new AuthenticationException();
            }
            // This must be set before the status request, so that the request is sent encrypted
            // and its answer is decrypted in onCharacteristicChanged.
            authenticated = true;

            // Get the reader status
            message = buildFrame((byte) 101, null, 0);
            response = transmitAndReceive(message, (byte) 20, timeout);

            int status = 0;
            if (response.length > 4) {
                status = response[3] & 0xff;
            }

            // Update the card state and notify
            synchronized (state) {
                // Status 2 or 3 raises a state of 0 or 1 to 2 and keeps any higher state.
                if (status == 2 || status == 3) {
                    if (state.getState() <= 1) {
                        state.setState(2);
                    }
                } else if (status == 1) {
                    state.setState(1);
                } else {
                    state.setState(0);
                }
            }
        }
    }

    /**
     * Powers on the card, waits for the ATR and returns the ATR value.
     * 
     * @param timeout the timeout for the operation.
     * 
     * @return the ATR bytes.
     * 
     * @throws ReaderException if the operation failed.
     * @throws InterruptedException if the operation is interrupted.
     * @throws TimeoutException if the operation timed out.
     */
    @Override
    final byte[] getAtr(final long timeout) throws ReaderException,
            InterruptedException, TimeoutException {
        byte[] response;
        byte[] atr;

        atrParser.reset();

        // Send command 0x63 and wait for its response
        byte[] frame = buildFrame((byte) 99, null, 0);
        transmitAndReceive(frame, (byte) 19, timeout);

        Thread.sleep(10);

        // Power on the card
        frame = buildFrame((byte) 98, null, 0);
        response = transmitAndReceive(frame, (byte) 18, timeout);

        // Extract ATR
        int atrLength = response.length - 4;
        // The ATR is the frame without its 3 header bytes and checksum. A frame of 4 bytes or
        // fewer carries no ATR and raises CardNotRespondingException.
        if (atrLength > 0) {
            atr = new byte[atrLength];
            System.arraycopy(response, 3, atr, 0, atrLength);
            // A clone is stored, so the returned array is separate from the one held by the ATR
            // parser.
            atrParser.setAtr(atr.clone());

            // Sync the ATR parser to the reader state
            synchronized (state) {
                atrParser.parseAtr();
                // With fallback support, a card already in state 6 has its protocol parameters
                // sent again after the ATR is completed.
                if (supportsProtocolFallback
                        && state.getState() == 6) {
                    sendProtocolCommand(timeout);
                }
            }
        } else {
            throw new CardNotRespondingException("Card is not responding to a reset");
        }
        return atr;
    }

    /**
     * Perform the necessary operations to establish the communication between
     * the reader and the card.
     * 
     * @param preferredProtocols preferred/allowed card protocols.
     * @param timeout the timeout in ms for the operation.
     * 
     * @return the protocol 1 for T0 or 2 for T1.
     * 
     * @throws ReaderException if a reader error occurred.
     * @throws TimeoutException if the operation timed out.
     * @throws InterruptedException if interrupted while waiting activation.
     */
    @Override
    final int negotiateProtocol(final int preferredProtocols, final long timeout)
            throws ReaderException, InterruptedException, TimeoutException {
        TransmissionParams origPtsParams;
        int connectProtocol;

        // The check fails fast when none of the requested protocols is offered by the reader. The
        // constructor sets both bits: 1 for T=0 and 2 for T=1.
        if ((state.getSupportedProtocols() & preferredProtocols) == 0) {
            throw new ProtocolMismatchException("Preferred protocols"
                    + " does not match with the terminal");
        }

        // Select the protocol
        if (((preferredProtocols & 2) != 0)
                && ((atrParser.getProtocolFlags() & 2) != 0)) {
            // Prefer T=1 protocol
            connectProtocol = 2;
        } else if (((preferredProtocols & 1) != 0)
                && ((atrParser.getProtocolFlags() & 1) != 0)) {
            connectProtocol = 1;
        } else {
            throw new ProtocolMismatchException("Preferred protocols"
                    + " does not match with the card");
        }

        // With fallback, a failed parameter command is retried after a card reset while
        // origPtsParams still has retries left. Reader and timeout errors end the attempt;
        // InterruptedException propagates.
        if (supportsProtocolFallback) {
            // Result: 1 negotiated, 2 unsupported, 3 reset and retry
            int protocolResult = 3;
            origPtsParams = atrParser.getPtsParams();
            while (protocolResult == 3) {
                if ((connectProtocol & 2) != 0) {
                    atrParser.setSelectedProtocol(2);
                } else {
                    atrParser.setSelectedProtocol(1);
                }
                try {
                    sendProtocolCommand(timeout);
                    protocolResult = 1;
                } catch (ReaderException e) {
                    protocolResult = 2;
                } catch (TimeoutException e) {
                    protocolResult = 2;
                }
                if (protocolResult == 1) {
                    // Protocol handshake successful. Restore the di and fi
                    // values from before the reset.
                    atrParser.setDi(origPtsParams.getDi());
                    atrParser.setFi(origPtsParams.getFi());
                    break;
                }

                // Request failed. Give up if no retries are left, otherwise
                // clear the fi value and reset the card.
                if (origPtsParams.getRetries() == 0) {
                    break;
                }
                origPtsParams.setFi(0);
                try {
                    resetCard();
                    protocolResult = 3;
                } catch (ReaderException e) {
                    protocolResult = 2;
                } catch (TimeoutException e) {
                    protocolResult = 2;
                }
            }
            // On failure the selected protocol is cleared and no exception is thrown; the caller
            // receives whatever atrParser.getSelectedProtocol() then reports.
            if (protocolResult == 1) {
                // Set the reader state to powered specific
                synchronized (state) {
                    state.setState(6);
                }
            } else {
                // Protocol handshake failed, clear the protocol
                atrParser.setSelectedProtocol(0);
            }
        } else {
            // The firmware does not support parameter fallback
            // computation. Set the protocol.
            atrParser.setSelectedProtocol(connectProtocol);

            // Advance reader state to 'powered specific'.
            synchronized (state) {
                state.setState(6);
            }
        }
        return atrParser.getSelectedProtocol();
    }

    /**
     * Transmits an APDU command to the reader and retrieves the response. If
     * the reader supports chaining, the command is sent in blocks of at most
     * 261 bytes and the response is collected block by block.
     * 
     * @param command the command APDU from the application.
     * @param length the length of the command APDU.
     * @param timeout the timeout.
     * 
     * @return the response APDU from the card.
     * 
     * @throws ReaderException if an operation failed.
     * @throws InterruptedException if interrupted while waiting for the
     *             response from the reader.
     * @throws TimeoutException if the operation timed out.
     */
    @Override
    final byte[] transmitTpdu(final byte[] command, final int length,
            final long timeout) throws ReaderException, InterruptedException,
            TimeoutException {
        byte[] responseApdu;
        int currentApduLength;
        ApduMessage nextCmdMessage;
        // This local buffer hides the field of the same name, so response assembly here never
        // touches the fragment buffer used by appendPacket.
        ByteArrayOutputStream responseBuffer;

        // Check if command/response chaining is not supported
        if (!chainingSupported) {
            // Without chaining, the whole command goes in one frame whatever its length, and the
            // answer is the frame without its 3 header bytes and checksum.
            byte[] response = transmitAndReceive(buildFrame((byte) 111,
                    command, length), (byte) 17, timeout);

            // Get the response APDU which is the byte 3 to the last byte
            currentApduLength = response.length - 4;
            if (currentApduLength < 0) {
                currentApduLength = 0;
            }

            // Copy to responseApdu array
            responseApdu = new byte[currentApduLength];
            if (currentApduLength > 0) {
                System.arraycopy(response, 3, responseApdu, 0,
                        currentApduLength);
            }
        } else {
            // Send the first block; instruction 1 means more blocks follow
            int instruction;
            // Blocks are at most 261 bytes. Example: a 600-byte command goes as 261 (instruction
            // 1), 261 (instruction 3) and 78 (instruction 2). A command of up to 261 bytes goes as
            // one block with instruction 0.
            if (length > 261) {
                currentApduLength = 261;
                instruction = 1;
            } else {
                instruction = 0;
                currentApduLength = length;
            }

            ApduMessage request = new ApduMessage();
            // The request refers to the caller's array; exchangeApdu copies only the slice given
            // by offset and length.
            request.data = command;
            request.offset = 0;
            request.length = currentApduLength;
            request.instruction = (byte) instruction;
            nextCmdMessage = exchangeApdu(request, timeout);

            int remaining = length - currentApduLength;
            int offset = currentApduLength;

            // Send the remaining blocks; 3 for a middle block, 2 for the last
            while (remaining > 0) {
                if (remaining > 261) {
                    currentApduLength = 261;
                    instruction = 3;
                } else {
                    instruction = 2;
                    currentApduLength = remaining;
                }
                request.offset = offset;
                request.length = currentApduLength;
                request.instruction = (byte) instruction;
                // Only the answer to the last block is kept; earlier answers are overwritten.
                nextCmdMessage = exchangeApdu(request, timeout);

                remaining -= currentApduLength;
                offset += currentApduLength;
            }

            // Request for the remaining response data
            request.data = null;
            request.offset = 0;
            request.length = 0;
            // Instruction 16 with no data asks the reader for the next part of the response.
            request.instruction = 16;

            responseBuffer = new ByteArrayOutputStream();
            boolean isComplete = false;
            while (!isComplete) {
                if (nextCmdMessage.data != null && nextCmdMessage.length > 0) {
                    try {
                        responseBuffer.write(nextCmdMessage.data);
                    } catch (IOException e) {
                        // Ignored
                    }
                }

                // Instructions 16, 1 and 3 mean that more data follows
                byte answer = nextCmdMessage.instruction;
                // Any other answer instruction ends the loop after its data has been kept.
                if (answer != 16 && answer != 1 && answer != 3) {
                    isComplete = true;
                    continue;
                }
                nextCmdMessage = exchangeApdu(request, timeout);
            }
            responseApdu = responseBuffer.toByteArray();
        }
        return responseApdu;
    }

    /**
     * Performs control command.
     * 
     * @param controlCode the control code.
     * @param command the command data.
     * @param length the length of the command data.
     * @param timeout the timeout.
     * 
     * @return the response data.
     * 
     * @throws ReaderException if an operation failed.
     * @throws InterruptedException if interrupted while waiting for the
     *             response from the reader.
     * @throws TimeoutException if the operation timed out.
     */
    @Override
    final byte[] transmitControlCommand(final int controlCode, final byte[] command,
            final int length, final long timeout) throws ReaderException,
            InterruptedException, TimeoutException {
        byte[] responseData;
        // 3500 is the only accepted control code. Its answer data is the frame without the header
        // and checksum.
        if (controlCode == 3500) {
            byte[] response = transmitAndReceive(buildFrame((byte) 107,
                    command, length), (byte) 21, timeout);

            // Get the response data which is the byte 3 to the last byte
            int responseLength = response.length - 4;
            if (responseLength < 0) {
                responseLength = 0;
            }
            responseData = new byte[responseLength];
            if (responseLength > 0) {
                System.arraycopy(response, 3, responseData, 0, responseLength);
            }
        } else {
            throw new IllegalArgumentException("Invalid control code: "
                    + controlCode);
        }
        return responseData;
    }

    /**
     * Set the authentication key.
     * 
     * @param key the key array or null to reset to default key.
     * 
     */
    @Override
    final void setMasterKey(final byte[] key) {
        // The key is copied, so later changes to the caller's array have no effect. A new key
        // takes effect at the next authentication, because initialize authenticates only while not
        // authenticated.
        if (key == null) {
            /* Reset to "FF.. FF" key */
            Arrays.fill(this.key, (byte) 0xff);
        } else if (key.length == this.key.length) {
            System.arraycopy(key, 0, this.key, 0, key.length);
        } else {
            throw new IllegalArgumentException(
                    "Key length must be 16 bytes");
        }
    }

    /**
     * Returns the number of available slots.
     * 
     * @return the number of slots.
     */
    @Override
    final int getDeviceType() {
        return 0;
    }

    /**
     * Get the battery status.
     * 
     * @param timeout the timeout.
     * 
     * @return 1 if empty, 2 if low, 3 if charging, 4 if full.
     * 
     * @throws CardException if an error occurs while communicating with the
     *             card.
     */
    @Override
    final synchronized int getBatteryStatus(final long timeout)
            throws CardException {
        int status;
        int value;
        boolean hasValue;

        checkConnected();

        // The cache may already be filled by a notification. The lock is released before the GATT
        // read so that notifications are not blocked during it.
        synchronized (batteryLock) {
            value = batteryLevelValue;
            hasValue = batteryLevelKnown;
        }

        if (!hasValue) {
            try {
                readCharacteristic(batteryLevelCharacteristic, timeout);

                final byte[] data = batteryLevelCharacteristic.getValue();
                if (data == null || data.length <= 0) {
                    throw new InvalidResponseException("Response length is incorrect");
                }

                // Convert to unsigned integer
                value = data[0] & 0xff;

                // Update the battery level field
                synchronized (batteryLock) {
                    // A notification that arrived during the read takes precedence over the value
                    // just read.
                    if (!batteryLevelKnown) {
                        batteryLevelValue = value;
                        batteryLevelKnown = true;
                    } else {
                        value = batteryLevelValue;
                    }
                }
            } catch (ReaderException e) {
                throw new CardException("getBatteryStatus() failed", e);
            } catch (InterruptedException e) {
                throw new CardException("getBatteryStatus() failed", e);
            } catch (TimeoutException e) {
                throw new CardException("getBatteryStatus() failed", e);
            }
        }

        // Compute for the battery status
        switch (value) {
            // Mapping: 0 is empty, 0xFF is full, 0xFE is charging, and any other value is low.
            case 0x00:
                status = 1;
                break;
            case 0xFF:
                status = 4;
                break;
            case 0xFE:
                status = 3;
                break;
            default:
                status = 2;
                break;
        }

        return status;
    }

    /**
     * Gets the specified device information property.
     * 
     * @param propertyId the property ID.
     * @param timeout the timeout.
     * 
     * @return the device information property or null if it is not available.
     * 
     * @throws CardException if an error occurs while communicating with the
     *             card.
     */
    @Override
    final synchronized String getDeviceInfo(final int propertyId,
            final long timeout) throws CardException {
        String result;

        checkConnected();

        result = null;
        try {
            BluetoothGattCharacteristic characteristic = null;
            switch (propertyId) {
            // Each id equals, in hex, the 16-bit field of the matching characteristic UUID.
            // Example: 10788 is 0x2A24.
            case 10788:
                characteristic = modelNumberCharacteristic;
                break;

            case 10789:
                characteristic = serialNumberCharacteristic;
                break;

            case 10790:
                characteristic = firmwareRevisionCharacteristic;
                break;

            case 10793:
                characteristic = manufacturerNameCharacteristic;
                break;

            default:
                break;
            }

            // Unknown ids and characteristics not found during discovery return null; an empty
            // value returns an empty string.
            if (characteristic != null) {
                String value;

                readCharacteristic(characteristic, timeout);

                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    try {
                        value = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Ignore conversion failure
                        value = "";
                    }
                } else {
                    value = "";
                }
                result = value;
            }
        } catch (ReaderException e) {
            throw new CardException("getDeviceInfo() failed", e);
        } catch (InterruptedException e) {
            throw new CardException("getDeviceInfo() failed", e);
        } catch (TimeoutException e) {
            throw new CardException("getDeviceInfo() failed", e);
        }

        return result;
    }

    /**
     * Handles notifications from the reader.
     * 
     * @param characteristic the characteristic that has changed.
     */
    @Override
    final void onCharacteristicChanged(
            final BluetoothGattCharacteristic characteristic) {
        byte[] data;
        data = characteristic.getValue();
        if ((data != null) && (data.length > 0)) {
            boolean isNewDataAvailable;
            byte[] packetData;

            if (characteristic == batteryLevelCharacteristic) {
                synchronized (batteryLock) {
                    // Notifications keep the cache current, so getBatteryStatus skips the GATT
                    // read once any value has arrived.
                    batteryLevelValue = data[0] & 0xff;
                    batteryLevelKnown = true;
                }
            } else if (characteristic == responseCharacteristic) {
                isNewDataAvailable =
                        appendPacket(data);
                // Only a fully assembled frame with a valid checksum is processed; anything else
                // is dropped without notice.
                if (isNewDataAvailable) {
                    packetData = responseBuffer.toByteArray();

                    // Process new data
                    if (verifyChecksum(packetData)) {
                        switch (packetData[0]) {
                        // Type 34 frames carry an encrypted inner frame and are dropped when not
                        // authenticated. Other types pass through as received.
                        case 34:
                            // Decrypt the data if authenticated
                            if (authenticated) {
                                byte[] decrypted;
                                int tlvLen;
                                // The ciphertext lies between the 3-byte header and the outer
                                // checksum, so 4 bytes are excluded. Fewer than 16 bytes cannot be
                                // decrypted here and the frame is dropped.
                                tlvLen = packetData.length - 3 - 1;

                                if (tlvLen >= 16) {
                                    decrypted = new byte[tlvLen];
                                    boolean isDecrypted = true;
                                    try {
                                        AesCipher.encrypt(sessionKey,
                                                packetData, 3, tlvLen,
                                                decrypted, 0);
                                    } catch (GeneralSecurityException e) {
                                        isDecrypted = false;
                                    }

                                    if (isDecrypted) {
                                        // Reduce the tlvLen according to the
                                        // 'length of data' value in the
                                        // response packet
                                        int unpaddedDataLen = (decrypted[1] & 0xff)
                                                | ((decrypted[2] & 0xff) << 8);
                                        // The length field plus the 3 header bytes gives the inner
                                        // frame's real size; anything after it in the decrypted
                                        // block is padding. Example: a field of 5 keeps 8 of 16
                                        // decrypted bytes.
                                        unpaddedDataLen += 3;
                                        if (unpaddedDataLen < tlvLen) {
                                            tlvLen = unpaddedDataLen;
                                        }

                                        packetData = new byte[tlvLen];
                                        System.arraycopy(decrypted, 0,
                                                packetData, 0, tlvLen);
                                    } else {
                                        packetData = null;
                                    }
                                } else {
                                    packetData = null;
                                }

                                // Determine if the decrypted data is valid
                                if (!verifyChecksum(packetData)) {
                                    packetData = null;
                                }
                            } else {
                                packetData = null;
                            }
                            break;

                        default:
                            break;
                        }
                    } else {
                        packetData = null;
                    }

                    // Process the response
                    if (packetData != null) {
                        enqueueResponse(packetData);
                    }
                }
            } else if (characteristic == statusCharacteristic
                    && data.length > 1 && data[0] == 80) {
                int oldState;
                int newState;
                synchronized (state) {
                    oldState = state.getState();
                    // Status notifications start with 80. Value 2 sets state 1; value 3 raises a
                    // state of 0 or 1 to 2 and keeps any higher state.
                    if (data[1] == 2) {
                        state.setState(1);
                    } else if (data[1] == 3
                            && state.getState() <= 1) {
                        state.setState(2);
                    }
                    newState = state.getState();
                }
                // This is called outside the lock, and also when the state did not change.
                onCardStateChanged(oldState, newState);
            }
        }
    }

    /**
     * Reset the reader object, release all resources, dispose all threads, and
     * reset all variables/states.
     */
    @Override
    final synchronized void disconnect() {
        // Notifications are switched off only while connected, each with a fixed 5000 ms timeout.
        // All errors, including interruption, are ignored so that super.disconnect always runs.
        if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            // Disable notification of the characteristics
            if (batteryLevelCharacteristic != null) {
                try {
                    enableNotifications(batteryLevelCharacteristic, false,
                            5000);
                } catch (ReaderException e) {
                    // Ignored
                } catch (InterruptedException e) {
                    // Ignored
                } catch (TimeoutException e) {
                    // Ignored
                }
            }
            if (responseCharacteristic != null) {
                try {
                    enableNotifications(responseCharacteristic, false, 5000);
                } catch (ReaderException e) {
                    // Ignored
                } catch (InterruptedException e) {
                    // Ignored
                } catch (TimeoutException e) {
                    // Ignored
                }
            }
            if (statusCharacteristic != null) {
                try {
                    enableNotifications(statusCharacteristic, false, 5000);
                } catch (ReaderException e) {
                    // Ignored
                } catch (InterruptedException e) {
                    // Ignored
                } catch (TimeoutException e) {
                    // Ignored
                }
            }
        }
        super.disconnect();
    }
}
