/*
 * Runs each public javax.smartcardio job once against a device-kind simulated reader and once
 * against a secure-kind one. The jobs are listing, waiting for cards, connecting, sending APDUs on
 * basic and logical channels, control commands, exclusive access and disconnecting, plus the
 * manager's reader information and master key. setUp brings one reader with a card into range and
 * scans. Tests then insert and remove cards on the simulated reader, often from another thread
 * through later, so that the waiting call has already started.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obvario.smartcardio.stubs.DeviceReaderPeripheral;
import com.obvario.smartcardio.stubs.ReaderRange;
import com.obvario.smartcardio.stubs.SecureReaderPeripheral;
import com.obvario.smartcardio.stubs.ShadowGattPeripheral;
import com.obvario.smartcardio.stubs.SimulatedCard;
import com.obvario.smartcardio.stubs.SimulatedPeripheral;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each job of the library, through its public API, on a stand-in reader of each kind.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowGattPeripheral.class)
public class ReaderJobsTest {

    /**
     * The names label each run, and the constructor turns them into the device flag.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> readers() {
        return Arrays.asList(new Object[] {"device"}, new Object[] {"secure"});
    }

    private final boolean device;
    private SimulatedPeripheral peripheral;
    /**
     * Kept in a field so that tests can ask the card which logical channels are open.
     */
    private final SimulatedCard simulatedCard = new SimulatedCard();
    private BluetoothTerminalManager manager;
    private CardTerminals terminals;
    private CardTerminal terminal;

    public ReaderJobsTest(String kind) {
        device = kind.equals("device");
    }

    private SimulatedPeripheral newPeripheral(String firmware) {
        return device ? new DeviceReaderPeripheral(firmware) : new SecureReaderPeripheral(firmware);
    }

    @Before
    public void setUp() throws Exception {
        peripheral = newPeripheral(device ? "2.10" : "2.00");
        peripheral.insertCard(simulatedCard);
        ReaderRange.bringIntoRange(peripheral, "Reader");
        manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        manager.startScan();
        terminals = manager.terminals();
        // Only one reader is in range, so the first listed terminal is that reader's.
        terminal = terminals.list().get(0);
    }

    /** Runs the action on another thread after the caller has started waiting. */
    private static void later(Runnable action) {
        new Thread(() -> {
            try {
                // The 300 ms pause lets the caller enter its wait first; an interrupt skips the
                // action entirely.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    @Test
    public void readersAreListedByCardState() throws Exception {
        assertEquals(Arrays.asList(terminal), terminals.list(CardTerminals.State.ALL));
        // The card inserted in setUp already counts as present, so the absent list does not hold
        // the terminal.
        assertEquals(Arrays.asList(terminal), terminals.list(CardTerminals.State.CARD_PRESENT));
        assertTrue(terminals.list(CardTerminals.State.CARD_ABSENT).isEmpty());
        peripheral.removeCard();
        // Waiting for absence first makes sure the removal has reached the terminal before the
        // list is read.
        assertTrue(terminal.waitForCardAbsent(5000));
        assertEquals(Arrays.asList(terminal), terminals.list(CardTerminals.State.CARD_ABSENT));
    }

    @Test
    public void waitForChangeReportsInsertionAndRemoval() throws Exception {
        // The insertion from setUp counts as a change, so this first wait returns true.
        assertTrue(terminals.waitForChange(5000));
        later(peripheral::removeCard);
        assertTrue(terminals.waitForChange(5000));
        // After a removal only the removal list holds the terminal.
        assertEquals(Arrays.asList(terminal), terminals.list(CardTerminals.State.CARD_REMOVAL));
        assertTrue(terminals.list(CardTerminals.State.CARD_INSERTION).isEmpty());
        later(() -> peripheral.insertCard(new SimulatedCard()));
        assertTrue(terminals.waitForChange(5000));
        assertEquals(Arrays.asList(terminal), terminals.list(CardTerminals.State.CARD_INSERTION));
        // With no further insertion or removal, the short wait ends false.
        assertFalse(terminals.waitForChange(200));
    }

    @Test
    public void cardPresenceIsWaitedFor() throws Exception {
        assertTrue(terminal.isCardPresent());
        // A card that is already present ends this wait with true.
        assertTrue(terminal.waitForCardPresent(1000));
        later(peripheral::removeCard);
        assertTrue(terminal.waitForCardAbsent(5000));
        assertFalse(terminal.isCardPresent());
        // With the card gone, the wait for a card runs out after 200 ms and returns false.
        assertFalse(terminal.waitForCardPresent(200));
    }

    @Test
    public void connectChoosesAndChecksTheProtocol() throws Exception {
        // Any protocol is allowed here, and the default card's T=1 ATR leads to T=1.
        Card card = terminal.connect("*");
        assertEquals("T=1", card.getProtocol());
        assertArrayEquals(SimulatedCard.ATR_T1, card.getATR().getBytes());
        // Asking again for the connected protocol returns the same Card object, while T=0 is
        // refused as long as the card is connected with T=1.
        assertSame(card, terminal.connect("T=1"));
        assertThrows(CardException.class, () -> terminal.connect("T=0"));
        card.disconnect(false);
        // After the disconnect, direct mode connects without reading an ATR, so the ATR is empty.
        Card direct = terminal.connect("direct");
        assertEquals("direct", direct.getProtocol());
        assertEquals(0, direct.getATR().getBytes().length);
        direct.disconnect(false);
        peripheral.removeCard();
        assertTrue(terminal.waitForCardAbsent(5000));
        // With no card left, connect fails with CardNotPresentException.
        assertThrows(CardNotPresentException.class, () -> terminal.connect("*"));
    }

    @Test
    public void t0CardConnectsWithT0() throws Exception {
        peripheral.removeCard();
        peripheral.insertCard(SimulatedCard.t0());
        // The wait makes sure the T=0 card's insertion has reached the terminal before connecting.
        assertTrue(terminal.waitForCardPresent(5000));
        Card card = terminal.connect("T=0");
        assertEquals("T=0", card.getProtocol());
        assertThrows(CardException.class, () -> terminal.connect("T=1"));
    }

    @Test
    public void apdusGoOnTheBasicChannelChainedOrNot() throws Exception {
        // The 300 data bytes exceed the 255 that a short APDU can carry, so CommandAPDU encodes
        // this command with extended length.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // A firmware version with no digits counts as 0, like 1.00 without extended APDUs.
        for (String firmware : new String[] {"", "1.00", device ? "2.10" : "2.00"}) {
            // Each firmware gets its own reader, named after it so that the terminals stay apart.
            SimulatedPeripheral reader = newPeripheral(firmware);
            reader.insertCard(new SimulatedCard());
            ReaderRange.bringIntoRange(reader, "Reader " + firmware);
            // The reader just brought into range is taken to be listed last.
            CardTerminal t = terminals.list().get(terminals.list().size() - 1);
            CardChannel channel = t.connect("*").getBasicChannel();

            ResponseAPDU shortResponse = channel.transmit(new CommandAPDU(0x00, 0x10, 0, 0,
                    new byte[] {1, 2, 3}));
            // The simulated card answers with the data reversed, followed by 90 00.
            assertArrayEquals(new byte[] {3, 2, 1, (byte) 0x90, 0x00}, shortResponse.getBytes());

            ByteBuffer response = ByteBuffer.allocate(400);
            // The ByteBuffer form of transmit writes into response and returns the number of bytes
            // it wrote.
            int length = channel.transmit(ByteBuffer.wrap(new CommandAPDU(0x00, 0x10, 0, 0, data)
                    .getBytes()), response);
            // The 302 bytes are the 300 reversed data bytes plus the two status bytes.
            assertEquals(302, length);
            for (int i = 0; i < 300; i++) {
                assertEquals((byte) (299 - i), response.get(i));
            }
            // Only firmware starting with 2 logs the 67/01 or 6F/01 command. Older firmware and
            // firmware with no digits reach the same reply by another path.
            assertEquals(firmware.startsWith("2"), String.join(" ", reader.getCommandLog())
                    .contains(device ? "67/01" : "6F/01"));

        }
    }

    @Test
    public void logicalChannelIsOpenedUsedAndClosed() throws Exception {
        Card card = terminal.connect("*");
        CardChannel channel = card.openLogicalChannel();
        // Channel 1 is the first logical channel after basic channel 0.
        assertEquals(1, channel.getChannelNumber());
        assertEquals(0x9000, channel.transmit(new CommandAPDU(0x00, 0x10, 0, 0, new byte[] {5}))
                .getSW());
        // The card itself records channel 1 as open, and closing the channel reaches the card too.
        assertTrue(simulatedCard.isChannelOpen(1));
        channel.close();
        assertFalse(simulatedCard.isChannelOpen(1));
        // A closed channel and the basic channel both refuse use with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> channel.transmit(new CommandAPDU(0, 0x10, 0, 0)));
        assertThrows(IllegalStateException.class, () -> card.getBasicChannel().close());
        // INS 70 is MANAGE CHANNEL, which javax.smartcardio refuses on transmit with
        // IllegalArgumentException. Channels are therefore managed only through the Card methods.
        assertThrows(IllegalArgumentException.class,
                () -> card.getBasicChannel().transmit(new CommandAPDU(0x00, 0x70, 0, 0, 1)));
    }

    @Test
    public void controlCommandReachesTheReader() throws Exception {
        Card card = terminal.connect("*");
        byte[] command = {(byte) 0xE0, 0x00, 0x00, 0x18, 0x00};
        // Control code 3500 is accepted and its reply starts with E1, while code 42 is refused
        // below.
        byte[] response = card.transmitControlCommand(3500, command);
        assertNotNull(response);
        assertTrue(response.length > 0);
        assertEquals((byte) 0xE1, response[0]);
        assertThrows(IllegalArgumentException.class, () -> card.transmitControlCommand(42, command));
    }

    @Test
    public void exclusiveAccessShutsOutOtherThreads() throws Exception {
        Card card = terminal.connect("*");
        // The exclusive lock belongs to this thread, so another thread's transmit must fail.
        card.beginExclusive();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread other = new Thread(() -> {
            try {
                card.getBasicChannel().transmit(new CommandAPDU(0x00, 0x10, 0, 0, 1));
            } catch (Exception e) {
                failure.set(e);
            }
        });
        other.start();
        // Joining before the check makes sure the other thread has stored its failure.
        other.join();
        assertTrue(failure.get() instanceof CardException);
        // The thread that owns exclusive access can still transmit.
        assertEquals(0x9000, card.getBasicChannel().transmit(new CommandAPDU(0x00, 0x10, 0, 0, 1)).getSW());
        card.endExclusive();
    }

    @Test
    public void disconnectEndsTheCard() throws Exception {
        Card card = terminal.connect("*");
        // Counts the log entries that start with 62, so that disconnect(true) shows up as exactly
        // one more of them.
        long resets = peripheral.getCommandLog().stream().filter(c -> c.startsWith("62")).count();
        card.disconnect(true);
        assertEquals(resets + 1, peripheral.getCommandLog().stream().filter(c -> c.startsWith("62")).count());
        // A disconnected card refuses getBasicChannel with IllegalStateException.
        assertThrows(IllegalStateException.class, card::getBasicChannel);
        Card next = terminal.connect("*");
        next.disconnect(false);
        // disconnect(false) ends the card just the same, so openLogicalChannel is refused.
        assertThrows(IllegalStateException.class, () -> next.openLogicalChannel());
    }

    @Test
    public void readerInformationIsPassedOn() throws Exception {
        peripheral.setBatteryLevel(80);
        peripheral.setFirmwareVersion(device ? "2.10" : "2.00");
        peripheral.setInfo(0x2A24, "Model 7");
        assertEquals(device ? 0 : 1, manager.getDeviceType(terminal));
        assertEquals(device ? 2 : 0, manager.getBatteryStatus(terminal));
        // The device kind reports level -1 whatever level the simulated reader holds, while the
        // secure kind passes on the 80 set above.
        assertEquals(device ? -1 : 80, manager.getBatteryLevel(terminal));
        // 10790 is 0x2A26, which returns the firmware version set above; 10788 is 0x2A24, the key
        // under which setInfo stored the model.
        assertEquals(device ? "2.10" : "2.00", manager.getDeviceInfo(terminal, 10790));
        assertEquals("Model 7", manager.getDeviceInfo(terminal, 10788));
    }

    @Test
    public void masterKeyAuthenticatesTheReader() throws Exception {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0x5A);
        // The reader still holds its own key, so the next call that reaches it is refused, with a
        // cause class that depends on the reader kind.
        manager.setMasterKey(terminal, key);
        CardException refused = assertThrows(CardException.class, terminal::isCardPresent);
        assertEquals(device ? CardStatusException.class : ResponseStatusException.class,
                refused.getCause().getClass());
        peripheral.setKey(key);
        // Once both sides share the key, the same call succeeds.
        assertTrue(terminal.isCardPresent());
        // An 8-byte key is rejected, while the 16-byte keys above are accepted.
        assertThrows(IllegalArgumentException.class, () -> manager.setMasterKey(terminal, new byte[8]));
    }

    @Test
    public void nullMasterKeyRestoresTheDefault() throws Exception {
        byte[] key = new byte[16];
        manager.setMasterKey(terminal, key);
        // The simulated reader does not hold this key, so the check fails.
        assertThrows(CardException.class, terminal::isCardPresent);
        manager.setMasterKey(terminal, null);
        // Null puts back the default key, which the simulated reader accepts again.
        assertTrue(terminal.isCardPresent());
    }
}
