// Test stand-in for a Bluetooth LE device (a device, not rebuilt): simulates the card reader of the
// AE44... GATT service that BluetoothReaderDevice talks to. Frames are [type][len lo][len hi]
// [payload][xor of all previous bytes] (len counts payload + checksum), written by the host to the
// control characteristic AE448003 and answered on the response characteristic AE448002 in 20-byte
// notifications; card events [0x50][3 inserted | 2 removed] go out on AE448004. It runs the AES
// mutual authentication with its key, then the 0x72 / 0x22 session-key wrapping, and serves
// status, power off/on, set parameters, APDU, chained transfer blocks, escape and error frames
// (reply type | 0x80, status byte at index 3), optionally preceded by 0x18 time extensions.
package com.obvario.smartcardio.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

public class DeviceReaderPeripheral extends SimulatedPeripheral {
    /** Command type and the type of its reply. */
    private static final int[][] REPLY_TYPES = {{0x70, 0x20}, {0x71, 0x21}, {0x6F, 0x11},
        {0x62, 0x12}, {0x63, 0x13}, {0x65, 0x14}, {0x6B, 0x15}, {0x61, 0x16}, {0x67, 0x17}};

    private final BluetoothGattCharacteristic response;
    private final BluetoothGattCharacteristic notify;
    private volatile int timeExtension;
    private volatile int timeExtensionFrames;

    // Worker-thread state of the current link.
    private byte[] rand1;
    private byte[] sessionKey;
    private boolean wrapped;

    /** A reader with firmware "2.10": chained transfer blocks (0x67) and set parameters. */
    public DeviceReaderPeripheral() {
        this("2.10");
    }

    /** @param firmware e.g. "2.10" (transfer blocks and PPS) or "1.00" (single 0x6F, no PPS) */
    public DeviceReaderPeripheral(String firmware) {
        super("AE44%04X-6E87-DF33-ADB8-51DFD29BE725", 0x2A24, 0x2A25, 0x2A26, 0x2A29);
        BluetoothGattService own = addService(uuid(0x8001));
        response = characteristic(own, uuid(0x8002), true);
        characteristic(own, uuid(0x8003), false);
        notify = characteristic(own, uuid(0x8004), true);
        setFirmwareVersion(firmware);
    }

    /** Sends a 0x18 progress frame with this multiplier before every reply; 0 turns it off. */
    public void setTimeExtension(int multiplier) {
        setTimeExtension(multiplier, 1);
    }

    /** Sends this many 0x18 progress frames with this multiplier before every reply. */
    public void setTimeExtension(int multiplier, int frames) {
        timeExtensionFrames = frames;
        timeExtension = multiplier;
    }

    /** Every fault but WRONG_SEQUENCE: this reader has no sequence numbers. */
    @Override
    public void injectFault(Fault fault) {
        if (fault == Fault.WRONG_SEQUENCE) {
            throw new IllegalArgumentException("No sequence numbers on this reader");
        }
        super.injectFault(fault);
    }

    @Override
    public UUID getServiceUuid() {
        return uuid(0x8001);
    }

    @Override
    int frameLength(byte[] head) {
        return head.length < 3 ? -1 : (head[1] & 0xFF | (head[2] & 0xFF) << 8) + 3;
    }

    @Override
    void resetSession() {
        rand1 = null;
        sessionKey = null;
    }

    @Override
    void onCardEvent(boolean inserted) {
        send(notify, new byte[] {0x50, (byte) (inserted ? 3 : 2)});
    }

    @Override
    void onFrame(byte[] frame) {
        wrapped = frame[0] == 0x72 && sessionKey != null && frame.length > 4 && (frame.length - 4) % 16 == 0;
        if (wrapped) {
            byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, frame, 3, frame.length - 4);
            frame = valid(frame) ? Arrays.copyOf(inner, Math.min(frameLength(inner), inner.length)) : frame;
        }
        if (!valid(frame) || frame[0] == 0x72) {
            return;
        }
        int type = frame[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(frame, 3, frame.length - 1);
        log(type == 0x67 && p.length > 0 ? "%02X/%02X" : "%02X", type, p.length > 0 ? p[0] : 0);
        int replyType = -1;
        for (int[] pair : REPLY_TYPES) {
            replyType = pair[0] == type ? pair[1] : replyType;
        }
        if (replyType < 0) {
            return;
        } else if (type == 0x70) {
            sessionKey = null;
            rand1 = random16();
            reply(0x20, aes(Cipher.DECRYPT_MODE, key, rand1, 0, 16));
        } else if (type == 0x71) {
            authenticate(p);
        } else if (!wrapped) {
            reply(replyType | 0x80, new byte[] {(byte) ERROR_SECURITY});
        } else if (type == 0x65) {
            reply(0x14, new byte[] {(byte) (card == null ? 1 : card.isPowered() ? 3 : 2)});
        } else if (type == 0x63) {
            if (card != null) {
                card.powerOff();
            }
            reply(0x13, new byte[0]);
        } else if (type == 0x6B) {
            reply(0x15, SecureReaderPeripheral.escapeAnswer(p));
        } else if (card == null || (type != 0x62 && !card.isPowered())) {
            reply(replyType | 0x80, new byte[] {(byte) ERROR_NO_CARD});
        } else if (type == 0x62) {
            reply(0x12, card.powerOn());
        } else if (type == 0x61) {
            boolean ok = p.length == 6 && p[0] == 0 || p.length == 8 && p[0] == 1;
            boolean supported = ok && (card.protocols() & (1 << p[0])) != 0;
            reply(supported ? 0x16 : 0x96, supported ? p : new byte[] {(byte) ERROR_PARAMETER});
        } else if (type == 0x6F) {
            reply(0x11, card.transmit(p));
        } else {
            byte[] block = chainBlock(p.length > 0 ? p[0] : -1, p, 1, 261);
            reply(block != null ? 0x17 : 0x97, block != null ? block : new byte[] {(byte) ERROR_PARAMETER});
        }
    }

    /** 0x71: rand2 || rand1 enciphered by the host; a wrong rand1 means a wrong key. */
    private void authenticate(byte[] p) {
        byte[] expected = rand1;
        rand1 = null;
        byte[] plain = expected == null || p.length != 32 ? null : aes(Cipher.DECRYPT_MODE, key, p, 0, 32);
        if (plain == null || !Arrays.equals(expected, Arrays.copyOfRange(plain, 16, 32))) {
            reply(0xA1, new byte[] {(byte) ERROR_SECURITY});
            return;
        }
        reply(0x21, aes(Cipher.DECRYPT_MODE, key, plain, 0, 16));
        sessionKey = concat(Arrays.copyOf(expected, 8), Arrays.copyOf(plain, 8));
    }

    private void reply(int type, byte[] payload) {
        for (int i = 0; timeExtension > 0 && i < timeExtensionFrames; i++) {
            send(response, wrap(frame(0x18, new byte[] {0, (byte) timeExtension})));
        }
        byte[] f = frame(type, payload);
        byte[] sent = wrap(f);
        Fault fault = takeFault(sent.length);
        if (fault == Fault.ERROR) {
            sent = wrap(frame(type | 0x80, new byte[] {(byte) ERROR_PARAMETER}));
        } else if (fault == Fault.SHORT_CHUNK) {
            send(response, Arrays.copyOf(sent, 30));
        } else if (fault == Fault.BAD_CHECKSUM) {
            byte[] bad = f.clone();
            bad[Math.max(3, bad.length - 2)] ^= 1;
            send(response, wrap(bad));
        }
        send(response, sent);
    }

    /** The frame as it is, or wrapped in 0x22 when the request came wrapped in 0x72. */
    private byte[] wrap(byte[] frame) {
        return wrapped ? frame(0x22, aesPadded(Cipher.DECRYPT_MODE, sessionKey, frame)) : frame;
    }

    private static byte[] frame(int type, byte[] payload) {
        int len = payload.length + 1;
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) type;
        f[1] = (byte) len;
        f[2] = (byte) (len >> 8);
        System.arraycopy(payload, 0, f, 3, payload.length);
        f[f.length - 1] = xor(f, 0, f.length - 1);
        return f;
    }

    private boolean valid(byte[] f) {
        return f.length >= 4 && frameLength(f) == f.length && xor(f, 0, f.length - 1) == f[f.length - 1];
    }
}
