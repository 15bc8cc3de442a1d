/*
 * Feeds hand-written ATRs through AtrParser against a ReaderState whose clock and data rates setUp
 * fixes. Each test then checks the protocol mask, the card state, the protocol settings and the
 * PTS values that the parser derives. The parse helper turns a space-separated hex string into
 * bytes, sets the PTS mode and parses, so a test states only its ATR and mode. A malformed ATR
 * must fail with an AtrException, and the test compares that exception's message in full.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * ATRs written by hand from ISO/IEC 7816-3, parsed with the settings of the AE44 reader.
 */
public class AtrParserTest {

    private final ReaderState state = new ReaderState();

    @Before
    public void setUp() {
        // The default rate 12903 is this clock over F 372: 4800 * 1000 / 372 = 12903.
        state.setDefaultClock(4800);
        state.setDefaultDataRate(12903);
        state.setMaxDataRate(600000);
    }

    private AtrParser parse(String hex, int ptsMode) throws AtrException {
        AtrParser parser = new AtrParser(state);
        String[] bytes = hex.split(" ");
        byte[] atr = new byte[bytes.length];
        for (int i = 0; i < atr.length; i++) {
            // Parsing as int and then casting wraps values above 7F, so 80 becomes -128 and FE
            // becomes -2.
            atr[i] = (byte) Integer.parseInt(bytes[i], 16);
        }
        parser.setAtr(atr);
        // The mode goes into the parser's own PTS settings before parseAtr runs; 0 is default and
        // 1 optimal.
        parser.getTransmissionParams().setPtsMode(ptsMode);
        parser.parseAtr();
        return parser;
    }

    @Test
    public void t0WithoutTd1IsSpecificT0() throws Exception {
        AtrParser parser = parse("3B 02 14 50", 0);
        assertEquals(0x10001, parser.getProtocols());
        assertEquals(1, parser.getSelectedProtocol());
        assertEquals(6, state.getState());
        assertEquals(10, parser.getProtocol0Settings().getWi());
        // With no TA1 the rate stays at the reader default of 12903.
        assertEquals(12903, parser.getTransmissionParams().getBaudRate());
    }

    @Test
    public void t1ValuesComeFromTa3AndTb3() throws Exception {
        AtrParser parser = parse("3B 81 81 31 FE 45 4A C0", 0);
        assertEquals(0x10002, parser.getProtocols());
        assertEquals(2, parser.getSelectedProtocol());
        assertEquals(6, state.getState());
        ProtocolParams t1 = parser.getProtocol1Settings();
        // TA3 FE gives IFSC 254, and TB3 45 gives BWI 4 from its high nibble and CWI 5 from its
        // low nibble.
        assertEquals(254, t1.getIfsc());
        assertEquals(5, t1.getCwi());
        assertEquals(4, t1.getBwi());
        assertEquals(0, t1.getEdc());
    }

    @Test
    public void ta2MakesTheCardSpecificInItsProtocol() throws Exception {
        AtrParser parser = parse("3B 90 13 10 80", 0);
        // TA2 makes the card specific in the protocol that its low nibble names, here T=0, which
        // is selected as 1.
        assertEquals(6, state.getState());
        assertEquals(1, parser.getSelectedProtocol());
    }

    @Test
    public void ta1WithOtherRatesLeavesTheCardNegotiable() throws Exception {
        AtrParser parser = parse("3B 10 13", 0);
        // TA1 without TA2 leaves the rate open to negotiation, so no protocol is selected yet.
        assertEquals(5, state.getState());
        assertEquals(0, parser.getSelectedProtocol());
        assertEquals(0x10001, parser.getProtocols());
    }

    @Test
    public void optimalModeLowersDiUntilTheReaderCanFollow() throws Exception {
        state.setMaxDataRate(100000);
        AtrParser parser = parse("3B 10 18", 1);
        TransmissionParams pts = parser.getTransmissionParams();
        assertEquals(1, pts.getFi());
        assertEquals(3, pts.getDi());
        // At Di 8 the rate 4800 * 1000 * 12 / 372 = 154838 tops the 100000 limit. Di 7 down to Di
        // 4 (D 64, 32, 16, 8) are too fast as well, since D 8 still gives 103225. Di 3 with D 4
        // gives 51612, which fits.
        assertEquals(4800 * 1000 * 4 / 372, pts.getBaudRate());
    }

    @Test
    public void t0WaitingTimeIsMultipliedByD() throws Exception {
        // TA1 18: Fi index 1 (372), Di index 8 (12), which the reader follows at 4800 * 12 / 372.
        AtrParser parser = parse("3B 10 18", 1);
        assertEquals(8, parser.getTransmissionParams().getDi());
        int etu = 372 * 1000000 / (4800 * 1000 * 12) + 1;
        // The etu is 372000000 / 57600000 + 1 = 7, so with Wi 10 the expected time is 10 * 960 * 7
        // * 12 + 1 = 806401.
        assertEquals(10 * 960 * etu * 12 + 1, parser.getProtocol0Settings().getWaitingTime());
    }

    @Test
    public void invalidAtrsAreRefused() {
        // ISO/IEC 7816-3 allows only 3B and 3F as the initial character.
        assertMessage("Initial character 3C of ATR is invalid", "3C 00");
        // Only the check byte differs from the valid T=1 ATR above, so the XOR of T0 through TCK
        // is no longer zero.
        assertMessage("ATR checksum is invalid", "3B 81 81 31 FE 45 4A C1");
        // T0 02 announces two historical bytes, but only one follows.
        assertMessage("ATR length is inconsistent", "3B 02 14");
        assertMessage("ATR is too short (Min. length is 2)", "3B");
    }

    private void assertMessage(String message, String atr) {
        AtrException e = assertThrows(AtrException.class, () -> parse(atr, 0));
        // Passing the actual message as the failure text shows it whenever the exact match fails.
        assertTrue(e.getMessage(), e.getMessage().equals(message));
    }
}
