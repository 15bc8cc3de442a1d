// Test stand-in for a smart card in a Bluetooth LE reader (a device, not rebuilt): the card behind
// a SimulatedPeripheral. It has an ATR (T=1 by default, T=0 on request), a power state,
// MANAGE CHANNEL open/close for logical channels, and answers every other command from the
// command itself (see transmit).
package com.obvario.smartcardio.stubs;

import java.util.Arrays;

public class SimulatedCard {
    /**
     * T=1 only: TS 3B, T0 85 (TD1 follows, 5 historical bytes), TD1 81 (TD2 follows, T=1),
     * TD2 31 (TA3 TB3 follow, T=1), TA3 FE (IFSC 254), TB3 45 (BWI 4, CWI 5), "OBVAR", TCK.
     */
    public static final byte[] ATR_T1 = withTck(0x3B, 0x85, 0x81, 0x31, 0xFE, 0x45, 'O', 'B', 'V', 'A', 'R');
    /** T=0 only: TS 3B, T0 65 (TB1 TC1 follow, 5 historical bytes), TB1 00, TC1 00, "OBVAR"; no TCK. */
    public static final byte[] ATR_T0 = bytes(0x3B, 0x65, 0x00, 0x00, 'O', 'B', 'V', 'A', 'R');

    private final byte[] atr;
    private volatile boolean powered;
    private final boolean[] openChannels = new boolean[20];

    /** A card with the T=1 ATR. */
    public SimulatedCard() {
        this(ATR_T1);
    }

    public SimulatedCard(byte[] atr) {
        this.atr = atr.clone();
    }

    /** A card with the T=0-only ATR. */
    public static SimulatedCard t0() {
        return new SimulatedCard(ATR_T0);
    }

    /** The given bytes followed by their TCK (XOR of every byte after TS). */
    public static byte[] withTck(int... values) {
        byte[] b = Arrays.copyOf(bytes(values), values.length + 1);
        b[values.length] = SimulatedPeripheral.xor(b, 1, values.length - 1);
        return b;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    public byte[] getAtr() {
        return atr.clone();
    }

    public boolean isPowered() {
        return powered;
    }

    /** Cold or warm reset: powers the card, closes every logical channel, returns the ATR. */
    public synchronized byte[] powerOn() {
        powered = true;
        Arrays.fill(openChannels, false);
        return atr.clone();
    }

    public synchronized void powerOff() {
        powered = false;
    }

    /** Protocols the ATR's TD bytes announce, bit 0 T=0, bit 1 T=1 (T=0 when there is no TD). */
    public int protocols() {
        int mask = 0;
        for (int i = 1, y = atr[1] & 0xF0; ; y = atr[i] & 0xF0) {
            i += Integer.bitCount(y & 0x70);
            if ((y & 0x80) == 0 || ++i >= atr.length) {
                return mask == 0 ? 1 : mask;
            }
            mask |= 1 << (atr[i] & 0x0F);
        }
    }

    public synchronized boolean isChannelOpen(int channel) {
        return channel == 0 || openChannels[channel];
    }

    /**
     * Answers a command APDU, short or extended:
     * <ul>
     * <li>CLA selects the channel (bits 1-0; or 4 + bits 3-0 when bits 7-6 are 01); a channel
     * that is not open answers 68 81.</li>
     * <li>MANAGE CHANNEL (INS 70): P1 00 opens channel P2, or the lowest free one of 1..19 when P2
     * is 00, answering the channel number + 90 00 (6A 81 when it cannot); P1 80 closes channel P2
     * (90 00, or 6A 88 when it is not open).</li>
     * <li>Any other command: the command data reversed; when Le is present, cut or extended to
     * Le bytes, byte i beyond the data being (byte) i; then 90 00.</li>
     * <li>A malformed APDU answers 67 00, an unpowered card 6F 00.</li>
     * </ul>
     */
    public synchronized byte[] transmit(byte[] apdu) {
        int n = apdu.length;
        boolean ext = n >= 7 && apdu[4] == 0;
        int off = ext ? 7 : 5;
        int field = n < 5 ? 0 : ext ? (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF : apdu[4] & 0xFF;
        int lc = 0;
        int le = n == off ? field : -1;
        if (n > off) {
            lc = field;
            int rest = n - off - lc;
            le = rest == (ext ? 2 : 1) ? (ext ? (apdu[n - 2] & 0xFF) << 8 | apdu[n - 1] & 0xFF : apdu[n - 1] & 0xFF)
                    : rest == 0 ? -1 : -2;
        }
        if (!powered) {
            return bytes(0x6F, 0x00);
        } else if (n < 4 || le == -2) {
            return bytes(0x67, 0x00);
        }
        le = le == 0 ? (ext ? 65536 : 256) : le;
        int cla = apdu[0] & 0xFF;
        int channel = (cla & 0xC0) == 0x40 ? 4 + (cla & 0x0F) : cla & 0x03;
        if (!isChannelOpen(channel)) {
            return bytes(0x68, 0x81);
        } else if (apdu[1] == 0x70) {
            return manageChannel(apdu[2] & 0xFF, apdu[3] & 0xFF);
        }
        int length = le < 0 ? lc : le;
        byte[] r = new byte[length + 2];
        for (int i = 0; i < length; i++) {
            r[i] = i < lc ? apdu[off + lc - 1 - i] : (byte) i;
        }
        r[length] = (byte) 0x90;
        return r;
    }

    private byte[] manageChannel(int p1, int p2) {
        int channel = p2;
        for (int i = 1; p1 == 0 && channel == 0 && i < openChannels.length; i++) {
            channel = openChannels[i] ? 0 : i;
        }
        boolean open = channel > 0 && channel < openChannels.length && openChannels[channel];
        if (p1 == 0x80 && open || p1 == 0 && channel > 0 && channel < openChannels.length && !open) {
            openChannels[channel] = p1 == 0;
            return p1 == 0 ? bytes(channel, 0x90, 0x00) : bytes(0x90, 0x00);
        }
        return p1 == 0x80 ? bytes(0x6A, 0x88) : bytes(0x6A, 0x81);
    }
}
