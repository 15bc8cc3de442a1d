/*
 * Parses a smart card Answer-To-Reset byte array and turns it into timing and protocol settings
 * for the reader. parseAtr checks the initial character and walks T0 and up to four groups of
 * interface bytes. It then verifies the checksum and length and copies the historical bytes. Next
 * it combines the card's Fi and Di indexes with the reader's PTS settings to pick a baud rate,
 * from which it derives the etu, the guard time and the T=0 and T=1 waiting times. Results live in
 * fields read through the getters, so setAtr must come before parseAtr, and reset clears
 * everything for the next card.
 */
package com.obvario.smartcardio;

import java.util.Locale;

class AtrParser {
    /**
     * Supplies the PTS settings and the default and maximum data rates, and receives the state
     * that parseAtr chooses.
     */
    private ReaderState reader;
    private boolean inverseConvention;
    /**
     * Derived in parseAtr from the negotiated Fi and Di and the clock value; the guard and waiting
     * times are multiples of it.
     */
    private int etu;
    private byte[] atr;
    private byte[] historicalBytes;
    /**
     * Holds a table index taken from a TA1 nibble, not the F value itself; parseAtr overwrites
     * anything set through setFi.
     */
    private int fi;
    private int di;
    private int programmingCurrent;
    private int programmingVoltage;
    private int extraGuardTime;
    private int guardTime;
    /**
     * Bit 0 marks T=0 and bit 1 marks T=1; bit 16 is added at the end of every successful parse.
     */
    private int protocolMask;
    private int selectedProtocol;
    private Protocol0Settings protocol0Settings;
    private ProtocolParams protocol1Settings;
    private TransmissionParams ptsSettings;
    
    /**
     * Indexed by the PTS type value, so types 0, 1 and 2 map to the three names in order.
     */
    private static final String[] ptsTypeNames = new String[]{"PTS_TYPE_DEFAULT", "PTS_TYPE_OPTIMAL", "PTS_TYPE_USER"};
    
    /**
     * fiTable and diTable map a 4-bit index to the F or D value, and a 0 entry marks an index that
     * parseAtr rejects.
     */
    private static final int[] fiTable = new int[]{372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};
    private static final int[] diTable = new int[]{0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0};
    
    /**
     * The three settings objects are created once, and reset clears them in place, so the objects
     * returned by the getters stay the same instances.
     */
    AtrParser(ReaderState reader) {
        this.protocol0Settings = new Protocol0Settings();
        this.protocol1Settings = new ProtocolParams();
        this.ptsSettings = new TransmissionParams();
        this.reader = reader;
    }
    
    /**
     * Returns 2 to the given power by repeated doubling; an exponent of zero or below gives 1.
     */
    private static int powerOfTwo(int exponent) {
        int result = 1;
        while (exponent > 0) {
            result = result * 2;
            exponent--;
        }
        return result;
    }
    
    /**
     * Also drops the ATR, so setAtr must be called again before the next parseAtr.
     */
    void reset() {
        this.inverseConvention = false;
        this.etu = 0;
        this.atr = null;
        this.historicalBytes = null;
        this.fi = 0;
        this.di = 0;
        this.programmingCurrent = 0;
        this.programmingVoltage = 0;
        this.extraGuardTime = 0;
        this.guardTime = 0;
        this.protocolMask = 0;
        this.selectedProtocol = 0;
        this.protocol0Settings.reset();
        this.protocol1Settings.reset();
        this.ptsSettings.reset();
    }
    
    boolean isInverseConvention() {
        return this.inverseConvention;
    }
    
    void setAtr(byte[] atr) {
        this.atr = atr;
    }
    
    void setFi(int fi) {
        this.fi = fi;
    }
    
    void setDi(int di) {
        this.di = di;
    }
    
    int getExtraGuardTime() {
        return this.extraGuardTime;
    }
    
    int getProtocols() {
        return this.protocolMask;
    }
    
    int getSelectedProtocol() {
        return this.selectedProtocol;
    }
    
    void setSelectedProtocol(int selectedProtocol) {
        this.selectedProtocol = selectedProtocol;
    }
    
    Protocol0Settings getProtocol0Settings() {
        return this.protocol0Settings;
    }
    
    ProtocolParams getProtocol1Settings() {
        return this.protocol1Settings;
    }
    
    TransmissionParams getTransmissionParams() {
        return this.ptsSettings;
    }
    
    /**
     * Throws AtrException for a missing, short, malformed or inconsistent ATR, and
     * IllegalArgumentException when the PTS settings hold an Fi or Di index outside the tables.
     */
    @SuppressWarnings("unused")
	void parseAtr() throws AtrException {
        if (this.atr == null) {
            throw new AtrException("ATR is null");
        }
        int atrLen = this.atr.length;
        if (atrLen < 2) {
            throw new AtrException("ATR is too short (Min. length is 2)");
        }
        // Only 63 and 59 are accepted as TS, and 63 sets the inverse convention flag.
        if (this.atr[0] == 63 || this.atr[0] == 59) {
            this.inverseConvention = this.atr[0] == 63;
            int idx = 1;
            int remaining = atrLen - 1;
            byte xorSum = 0;
            // XOR of every byte after TS, including TCK
            int pos = 0;
            while (pos < remaining) {
                pos++;
                xorSum = (byte) (xorSum ^ this.atr[pos]);
            }
            
            // Cleared here because the T=0 and T=1 bits are OR-ed in below.
            this.protocolMask = 0;
            
            // TA, TB, TC and TD interface bytes of up to four groups
            byte[] ta = new byte[]{17, 0, 0, 0};
            // Defaults stand in for absent bytes: TA1 17 gives Fi and Di indexes 1, and TB1 37
            // gives programming current 0 and voltage (37 & 31) * 10 = 50.
            byte[] tb = new byte[]{37, 0, 0, 0};
            byte[] tc = new byte[4];
            byte[] td = new byte[4];
            
            // TC2 defaults to 10, which becomes the T=0 Wi when TC2 is absent.
            tc[1] = 10;
            
            
            // The low nibble of T0 is the number of historical bytes, and its high nibble flags
            // which of TA1 to TD1 follow.
            int historicalLength = this.atr[idx] & 15;
            boolean specificMode = false;
            byte presence = (byte) (this.atr[idx] & -16);
            idx++;
            remaining--;
            int protocolCount = 0;
            int protocolFlags = 0;
            // Presence bits 16, 32, 64 and 128 stand for TA, TB, TC and TD of the current group.
            for (int i = 0; i < 4; i++) {
                if ((presence & 16) != 0) {
                    // A TA2 byte switches parsing to specific mode, which later forces reader
                    // state 6 and takes the protocol from TA2.
                    if (i == 1) {
                        specificMode = true;
                    }
                    // A read past the end keeps the default but still advances idx and remaining,
                    // so a truncated ATR fails the length check below instead of raising an index
                    // error.
                    if (idx < this.atr.length) {
                        ta[i] = this.atr[idx];
                    }
                    idx++;
                    remaining--;
                }
                if ((presence & 32) != 0) {
                    if (idx < this.atr.length) {
                        tb[i] = this.atr[idx];
                    }
                    idx++;
                    remaining--;
                }
                if ((presence & 64) != 0) {
                    if (idx < this.atr.length) {
                        tc[i] = this.atr[idx];
                    }
                    idx++;
                    remaining--;
                }
                // Without a TD byte no further group follows, so later groups keep their defaults.
                if ((presence & 128) == 0) {
                    break;
                }
                if (idx < this.atr.length) {
                    presence = (byte) (this.atr[idx] & -16);
                    // td[i] is the T announced by the TD byte of group i+1. Its high
                    // nibble becomes the presence flags of the next group.
                    td[i] = (byte) (this.atr[idx] & 15);
                }
                idx++;
                remaining--;
                // protocolFlags gets one bit per announced T value, and protocolCount counts the
                // distinct values.
                if ((protocolFlags & (1 << td[i])) == 0) {
                    protocolCount++;
                }
                protocolFlags |= 1 << td[i];
            }
            
            // TCK is present only when a protocol other than T=0 is indicated
            if ((protocolFlags & -2) != 0) {
                remaining--;
                // The XOR covers TCK as well, so a correct TCK makes the sum zero; with only T=0
                // the sum is ignored.
                if (xorSum != 0) {
                    throw new AtrException("ATR checksum is invalid");
                }
            }
            // After T0, the interface bytes and TCK are taken off, what remains must be exactly
            // the historical bytes. For example, a length of 4 with T0 = 2 and no interface bytes
            // leaves 2.
            if (remaining < 0 || remaining != historicalLength) {
                throw new AtrException("ATR length is inconsistent");
            }
            
            this.historicalBytes = new byte[historicalLength];
            // The historical bytes start right after the last interface byte, or after TCK's
            // predecessor when TCK is present.
            System.arraycopy(this.atr, idx, this.historicalBytes, 0, historicalLength);
            
            this.fi = (ta[0] & 240) >> 4;
            this.di = ta[0] & 15;
            this.programmingCurrent = (tb[0] & 192) >> 6;
            // TB2, when nonzero, overrides the voltage from the low five bits of TB1 times 10.
            this.programmingVoltage = (tb[1] & 255) != 0 ? tb[1] & 255 : (tb[0] & 31) * 10;
            this.extraGuardTime = tc[0] & 255;
            // fiTable index 0 is valid as 372, but diTable index 0 is rejected.
            if (fiTable[this.fi] == 0 || diTable[this.di] == 0) {
                throw new AtrException(String.format(Locale.US, "Fl = %02X or Dl = %02X invalid", this.fi, this.di));
            }
            TraceLog.reset();
            
            // PTS type 0 fixes indexes 1 and 1 at the reader's default rate; type 1 copies the
            // card's indexes; type 2 keeps the loaded values.
            this.ptsSettings.load(this.reader.getPtsSettings());
            if (this.ptsSettings.getPtsType() == 0) {
                this.ptsSettings.setFi(1);
                this.ptsSettings.setDi(1);
                this.ptsSettings.setBaudRate(this.reader.getDefaultDataRate());
            } else {
                if (this.ptsSettings.getPtsType() == 1) {
                    this.ptsSettings.setFi(this.fi);
                }
                // The range check short-circuits before fiTable is indexed, so an index outside
                // 0..15 raises IllegalArgumentException rather than an index error.
                if (this.ptsSettings.getFi() < 0 || this.ptsSettings.getFi() > 15 || fiTable[this.ptsSettings.getFi()] == 0) {
                    throw new IllegalArgumentException(String.format(Locale.US, "Fl = %02X invalid", this.ptsSettings.getFi()));
                }
                // Repeats until a baud rate is set. With type 1 each pass resets Di to the card's
                // index after a fallback.
                while (true) {
                    if (this.ptsSettings.getPtsType() == 1) {
                        this.ptsSettings.setDi(this.di);
                    }
                    if (this.ptsSettings.getDi() < 0 || this.ptsSettings.getDi() > 15 || diTable[this.ptsSettings.getDi()] == 0) {
                        throw new IllegalArgumentException(String.format(Locale.US, "Dl = %02X invalid", this.ptsSettings.getDi()));
                    }
                    this.ptsSettings.setBaudRate(0);
                    // Lower Di until the resulting baud rate is supported by the reader
                    while (this.ptsSettings.getDi() > 1) {
                        int i;
                        if (fiTable[this.ptsSettings.getFi()] != 0 && diTable[this.ptsSettings.getDi()] != 0 && (i = ((this.ptsSettings.getClockFrequency() * 1000) * diTable[this.ptsSettings.getDi()]) / fiTable[this.ptsSettings.getFi()]) <= this.reader.getMaxDataRate()) {
                            this.ptsSettings.setBaudRate(i);
                            break;
                        }
                        this.ptsSettings.decrementDi();
                    }
                    // Indexes 1 and 1 always use the reader's default rate, even when the loop
                    // above set none.
                    if (this.ptsSettings.getFi() == 1 && this.ptsSettings.getDi() == 1) {
                        this.ptsSettings.setBaudRate(this.reader.getDefaultDataRate());
                        break;
                    }
                    if (this.ptsSettings.getBaudRate() != 0) {
                        break;
                    }
                    // applyFallback changes the settings, and the outer loop tries again if it
                    // still leaves the baud rate at 0.
                    this.ptsSettings.applyFallback();
                    if (this.ptsSettings.getBaudRate() != 0) {
                        break;
                    }
                }
            }
            
            // With Fi index 1, Di index 1 and a clock value of 4000: 372000000 / 4000000 + 1 = 94.
            this.etu = ((fiTable[this.ptsSettings.getFi()] * 1000000) / ((this.ptsSettings.getClockFrequency() * 1000) * diTable[this.ptsSettings.getDi()])) + 1;
            
            this.guardTime = 0;
            // A TC1 of 0 or 255 selects a guard time mode. Any other value gives a guard time of
            // TC1 times etu.
            if (this.extraGuardTime == 0) {
                this.ptsSettings.setGuardTimeMode(2);
            } else if (this.extraGuardTime == 255) {
                this.ptsSettings.setGuardTimeMode(1);
            } else {
                // A TC1 of 2 with an etu of 94 gives a guard time of 188.
                this.guardTime = this.extraGuardTime * this.etu;
            }
            
            String ptsTypeName = ptsTypeNames[this.ptsSettings.getPtsType()];
            
            // The card's own Fi and Di indexes, not the negotiated ones, decide between states 6
            // and 5.
            if (specificMode || (protocolCount <= 1 && this.fi == 1 && this.di == 1)) {
                this.reader.setState(6);
            } else {
                this.reader.setState(5);
            }
            
            // td[0] stays 0 when TD1 is absent, so an ATR without TD bytes is treated as T=0.
            if (td[0] == 0) {
                this.protocolMask |= 1;
                this.protocol0Settings.setWi(tc[1] & 255);
                // The wait is scaled by D: 2 to the power Di-1 for Di indexes 1..5, the table's D
                // for the others. Wi 10, an etu of 94 and Di index 1 give 10 * 960 * 94 + 1
                // = 902401.
                if (this.ptsSettings.getDi() <= 0 || this.ptsSettings.getDi() >= 6) {
                    this.protocol0Settings.setWaitingTime((((this.protocol0Settings.getWi() * 960) * this.etu) * diTable[this.ptsSettings.getDi()]) + 1);
                } else {
                    this.protocol0Settings.setWaitingTime((((this.protocol0Settings.getWi() * 960) * this.etu) * powerOfTwo(this.ptsSettings.getDi() - 1)) + 1);
                }
            }
            if ((protocolFlags & 2) != 0) {
                // Skip to the interface bytes that follow the first TD announcing T=1
                int index = 0;
                // For td values 0, 1, 0, 0, index stops at 1, skips past the run of 1s to 2, and
                // the T=1 values come from ta[2], tb[2] and tc[2].
                while (index < 4 && td[index] != 1) {
                    index++;
                }
                while (index < 4 && td[index] == 1) {
                    index++;
                }
                if (index >= 4) {
                    throw new AtrException("T=1 specific data not found");
                }
                this.protocolMask |= 2;
                // Zero bytes fall back to IFSC 32, CWI 13 and BWI 4; EDC is bit 0 of the TC byte.
                this.protocol1Settings.setIfsc((ta[index] & 255) != 0 ? ta[index] & 255 : 32);
                this.protocol1Settings.setCwi((tb[index] & 15) != 0 ? tb[index] & 15 : 13);
                this.protocol1Settings.setBwi((tb[index] & 240) >> 4 != 0 ? (tb[index] & 240) >> 4 : 4);
                this.protocol1Settings.setEdc(tc[index] & 1);
                // With CWI 13 and an etu of 94: (8192 + 11) * 94 + 1 = 771083.
                this.protocol1Settings.setCwt((powerOfTwo(this.protocol1Settings.getCwi()) + 11) * this.etu + 1);
                // With BWI 4 and an etu of 94: 16 * 100000 + 1 + 11 * 94 = 1601035.
                this.protocol1Settings.setBwt(((((powerOfTwo(this.protocol1Settings.getBwi()) * 1000000) / 10) + 1) + (this.etu * 11)));
            }
            // In state 6, a TA2 low nibble of 1 selects 1 << 1 = 2, the T=1 bit; without TA2 the
            // whole protocol mask is used.
            if (this.reader.getState() == 6) {
                if (specificMode) {
                    this.selectedProtocol = 1 << (ta[1] & 15);
                } else {
                    this.selectedProtocol = this.protocolMask;
                }
            }
            this.protocolMask |= 65536;
            return;
        }
        // Reached for any TS byte other than 63 or 59.
        throw new AtrException(String.format(Locale.US, "Initial character %02X of ATR is invalid", this.atr[0]));
    }
}
