/*
 * Injects one fault at a time into a simulated reader's replies, for both the device and the
 * secure kind. Broken or delayed replies must still end in the full card response, while an error
 * reply must fail the APDU with the reader's status. Each test reuses one 70-byte command whose
 * 72-byte reply needs several notifications, so a fault can strike in the middle of a reply.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.obvario.smartcardio.stubs.DeviceReaderPeripheral;
import com.obvario.smartcardio.stubs.ReaderRange;
import com.obvario.smartcardio.stubs.SecureReaderPeripheral;
import com.obvario.smartcardio.stubs.ShadowGattPeripheral;
import com.obvario.smartcardio.stubs.SimulatedCard;
import com.obvario.smartcardio.stubs.SimulatedPeripheral;
import com.obvario.smartcardio.stubs.SimulatedPeripheral.Fault;

import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * How each reader kind's protocol handles broken, erroneous and delayed replies, through
 * the public API, with faults injected into the stand-in reader's replies.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowGattPeripheral.class)
public class ReaderRulesTest {
    /** The card answers the 70 data bytes reversed and 90 00: a reply of several notifications. */
    private static final CommandAPDU COMMAND;
    /**
     * Bytes 70 and 71 hold the status; index 71 keeps Java's default 0, so the status is 90 00.
     */
    private static final byte[] RESPONSE = new byte[72];

    static {
        byte[] data = new byte[70];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
            // Reply byte i mirrors data byte 69 - i, so the data comes back reversed.
            RESPONSE[i] = (byte) (69 - i);
        }
        RESPONSE[70] = (byte) 0x90;
        COMMAND = new CommandAPDU(0x00, 0x10, 0, 0, data);
    }

    @Parameters(name = "{0}")
    public static List<Object[]> readers() {
        return Arrays.asList(new Object[] {"device"}, new Object[] {"secure"});
    }

    private final boolean device;
    private SimulatedPeripheral reader;
    private CardTerminal terminal;

    public ReaderRulesTest(String kind) {
        device = kind.equals("device");
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh reader with a card, so no fault carries over between tests.
        reader = device ? new DeviceReaderPeripheral() : new SecureReaderPeripheral();
        reader.insertCard(new SimulatedCard());
        ReaderRange.bringIntoRange(reader, "Reader");
        BluetoothTerminalManager manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        manager.startScan();
        terminal = manager.terminals().list().get(0);
    }

    @Test
    public void brokenOrDelayedReplyEndsInTheGoodOne() throws Exception {
        CardChannel channel = terminal.connect("*").getBasicChannel();
        // Only the secure kind is also tested with a wrong sequence.
        List<Fault> faults = device ? Arrays.asList(Fault.SHORT_CHUNK, Fault.BAD_CHECKSUM)
                : Arrays.asList(Fault.SHORT_CHUNK, Fault.BAD_CHECKSUM, Fault.WRONG_SEQUENCE);
        for (Fault fault : faults) {
            // The fault is set before each transmit, and that transmit must still return the whole
            // response.
            reader.injectFault(fault);
            assertArrayEquals(fault.name(), RESPONSE, channel.transmit(COMMAND).getBytes());
        }
        if (device) {
            // More progress frames than the ten unexpected frames the exchange tolerates.
            ((DeviceReaderPeripheral) reader).setTimeExtension(2, 12);
            // The full reply still arrives, so these progress frames do not count toward that
            // limit.
            assertArrayEquals(RESPONSE, channel.transmit(COMMAND).getBytes());
        }
    }

    @Test
    public void errorReplyFailsTheApduWithTheReaderStatus() throws Exception {
        CardChannel channel = terminal.connect("*").getBasicChannel();
        reader.injectFault(Fault.ERROR);
        // The CardException wraps the reader's own status exception as its cause.
        Throwable cause = assertThrows(CardException.class, () -> channel.transmit(COMMAND)).getCause();
        // The device kind reports a CardStatusException and the secure kind a
        // ResponseStatusException, and each message ends with ERROR_PARAMETER.
        assertEquals(device ? CardStatusException.class : ResponseStatusException.class, cause.getClass());
        assertEquals((device ? "Card status error: " : "Response status error: ")
                + SimulatedPeripheral.ERROR_PARAMETER, cause.getMessage());
    }
}
