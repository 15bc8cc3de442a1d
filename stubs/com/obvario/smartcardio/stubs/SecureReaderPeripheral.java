// Test stand-in for a Bluetooth LE device (a device, not rebuilt): simulates the card reader of the
// framed, sequenced protocol that SecureBluetoothTerminal talks to (Device Information 0x180A,
// Battery 0x180F, reader service 5a1c0001-...). Packets both ways are [0x05][len hi][len lo]
// [payload][xor of length and payload][0x0A] in 20-byte pieces; the payload is a frame [type]
// [data len hi][lo][slot][sequence][parameter][checksum][data], enciphered with the session key
// after the mutual authentication that runs through escapes (E0 00 00 45 00 / E0 00 00 46 00).
// It serves escape, power on/off, slot status, single or chained APDU blocks, card events (0x50)
// and error frames (0x51, status in byte 5), echoing the slot and sequence of each command.
package com.obvario.smartcardio.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

public class SecureReaderPeripheral extends SimulatedPeripheral {
    public static final UUID SERVICE_UUID = UUID.fromString("5a1c0001-8f3e-4b6a-9c2d-7e4f10b2a6c3");
    public static final UUID WRITE_UUID = UUID.fromString("5a1c0002-8f3e-4b6a-9c2d-7e4f10b2a6c3");
    public static final UUID NOTIFY_UUID = UUID.fromString("5a1c0003-8f3e-4b6a-9c2d-7e4f10b2a6c3");

    private final BluetoothGattCharacteristic notify;

    // Worker-thread state of the current link.
    private byte[] readerRandom;
    private byte[] sessionKey;
    private byte[] request = new byte[7];

    /** A reader with firmware "2.0.0": chained APDU blocks. */
    public SecureReaderPeripheral() {
        this("2.0.0");
    }

    /** @param firmware major 0, 1 or 3: single APDU blocks; any other major: chained blocks */
    public SecureReaderPeripheral(String firmware) {
        super("0000%04X-0000-1000-8000-00805f9b34fb", 0x2A23, 0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A28, 0x2A29);
        BluetoothGattService own = addService(SERVICE_UUID);
        characteristic(own, WRITE_UUID, false);
        notify = characteristic(own, NOTIFY_UUID, true);
        setInfo(0x2A23, new byte[] {0x5A, 0x1C, 0, 0, 0, 0, 0, 1});
        setFirmwareVersion(firmware);
    }

    /** Escape rule of both readers (control code 3500): E1, then the command's bytes after the first. */
    static byte[] escapeAnswer(byte[] command) {
        byte[] r = new byte[Math.max(1, command.length)];
        r[0] = (byte) 0xE1;
        System.arraycopy(command, Math.min(1, command.length), r, 1, r.length - 1);
        return r;
    }

    @Override
    public UUID getServiceUuid() {
        return SERVICE_UUID;
    }

    @Override
    int frameLength(byte[] head) {
        return head[0] != 5 ? 0 : head.length < 3 ? -1 : ((head[1] & 0xFF) << 8 | head[2] & 0xFF) + 5;
    }

    @Override
    void resetSession() {
        readerRandom = null;
        sessionKey = null;
    }

    @Override
    void onCardEvent(boolean inserted) {
        request = new byte[7];
        reply(0x50, inserted ? 3 : 2, new byte[0]);
    }

    @Override
    void onFrame(byte[] packet) {
        int n = packet.length - 5;
        if (packet[n + 4] != 0x0A || xor(packet, 1, n + 2) != packet[n + 3]
                || sessionKey != null && (n == 0 || n % 16 != 0)) {
            return;
        }
        byte[] f = sessionKey == null ? Arrays.copyOfRange(packet, 3, 3 + n)
                : aes(Cipher.DECRYPT_MODE, sessionKey, packet, 3, n);
        int dataLength = f.length < 7 ? -1 : (f[1] & 0xFF) << 8 | f[2] & 0xFF;
        if (dataLength < 0 || 7 + dataLength > f.length
                || (xor(f, 0, 6) ^ xor(f, 7, dataLength)) != f[6]) {
            return;
        }
        request = f;
        int type = f[0] & 0xFF;
        int param = f[5] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 7, 7 + dataLength);
        log(type == 0x6F ? "%02X/%02X" : "%02X", type, param);
        if (type == 0x6B) {
            escape(data);
        } else if (sessionKey == null) {
            reply(0x51, ERROR_SECURITY, new byte[0]);
        } else if (type == 0x65) {
            reply(0x81, card == null ? 2 : card.isPowered() ? 0 : 1, new byte[0]);
        } else if (type == 0x63) {
            if (card != null) {
                card.powerOff();
            }
            reply(0x81, card == null ? 2 : 1, new byte[0]);
        } else if (type != 0x62 && type != 0x6F) {
            reply(0x51, ERROR_PARAMETER, new byte[0]);
        } else if (card == null || (type == 0x6F && !card.isPowered())) {
            reply(0x51, ERROR_NO_CARD, new byte[0]);
        } else if (type == 0x62) {
            reply(0x80, 0, card.powerOn());
        } else {
            int major = firmwareMajor();
            boolean chaining = major != 0 && major != 1 && major != 3;
            byte[] block = chainBlock(param, data, 0, chaining ? 256 : Integer.MAX_VALUE);
            if (block == null) {
                reply(0x51, ERROR_PARAMETER, new byte[0]);
            } else {
                reply(0x80, block[0], Arrays.copyOfRange(block, 1, block.length));
            }
        }
    }

    private void escape(byte[] data) {
        boolean auth = data.length >= 5 && data[0] == (byte) 0xE0 && data[1] == 0 && data[2] == 0 && data[4] == 0;
        byte[] head = escapeAnswer(Arrays.copyOf(data, Math.min(5, data.length)));
        if (auth && data[3] == 0x45) {
            sessionKey = null;
            readerRandom = random16();
            reply(0x83, 0, concat(head, aes(Cipher.ENCRYPT_MODE, key, readerRandom, 0, 16)));
        } else if (auth && data[3] == 0x46) {
            // hostRandom || readerRandom, deciphered by the host; a wrong readerRandom means a wrong key
            byte[] expected = readerRandom;
            readerRandom = null;
            byte[] plain = expected == null || data.length != 37 ? null : aes(Cipher.ENCRYPT_MODE, key, data, 5, 32);
            if (plain == null || !Arrays.equals(expected, Arrays.copyOfRange(plain, 16, 32))) {
                reply(0x51, ERROR_SECURITY, new byte[0]);
                return;
            }
            reply(0x83, 0, concat(head, aes(Cipher.ENCRYPT_MODE, key, plain, 0, 16)));
            sessionKey = concat(Arrays.copyOf(expected, 8), Arrays.copyOf(plain, 8));
        } else {
            reply(0x83, 0, escapeAnswer(data));
        }
    }

    /** Sends a frame echoing the slot and sequence of the current request, as faulted. */
    private void reply(int type, int param, byte[] data) {
        byte[] packet = packet(frame(type, request[4], param, data));
        Fault fault = type == 0x50 ? null : takeFault(packet.length);
        if (fault == Fault.ERROR) {
            packet = packet(frame(0x51, request[4], ERROR_PARAMETER, new byte[0]));
        } else if (fault == Fault.SHORT_CHUNK) {
            send(notify, Arrays.copyOf(packet, 30));
        } else if (fault == Fault.BAD_CHECKSUM) {
            byte[] bad = frame(type, request[4], param, data);
            bad[Math.max(6, bad.length - 1)] ^= 1;
            send(notify, packet(bad));
        } else if (fault == Fault.WRONG_SEQUENCE) {
            byte[] other = data.clone();
            for (int i = 0; i < other.length; i++) {
                other[i] ^= -1;
            }
            send(notify, packet(frame(type, request[4] + 1, param, other)));
        }
        send(notify, packet);
    }

    private byte[] frame(int type, int sequence, int param, byte[] data) {
        byte[] f = new byte[7 + data.length];
        f[0] = (byte) type;
        f[1] = (byte) (data.length >> 8);
        f[2] = (byte) data.length;
        f[3] = request[3];
        f[4] = (byte) sequence;
        f[5] = (byte) param;
        System.arraycopy(data, 0, f, 7, data.length);
        f[6] = (byte) (xor(f, 0, 6) ^ xor(data, 0, data.length));
        return f;
    }

    private byte[] packet(byte[] f) {
        byte[] payload = sessionKey == null ? f : aesPadded(Cipher.ENCRYPT_MODE, sessionKey, f);
        byte[] packet = new byte[payload.length + 5];
        packet[0] = 5;
        packet[1] = (byte) (payload.length >> 8);
        packet[2] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 3, payload.length);
        packet[packet.length - 2] = xor(packet, 1, payload.length + 2);
        packet[packet.length - 1] = 0x0A;
        return packet;
    }
}
