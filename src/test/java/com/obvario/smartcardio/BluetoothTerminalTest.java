/*
 * Checks two waits that all reader kinds share, on one simulated reader with a card. A refused
 * connection ends the caller's wait with a CardException that carries the GATT status. The
 * notification queue hands out data as soon as it arrives.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obvario.smartcardio.stubs.DeviceReaderPeripheral;
import com.obvario.smartcardio.stubs.ReaderRange;
import com.obvario.smartcardio.stubs.ShadowGattPeripheral;
import com.obvario.smartcardio.stubs.SimulatedCard;
import com.obvario.smartcardio.stubs.SimulatedPeripheral;

import javax.smartcardio.CardException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The waits that every reader kind shares: the connection and the notification queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattPeripheral.class)
public class BluetoothTerminalTest {
    private SimulatedPeripheral peripheral;
    private BluetoothTerminal terminal;

    @Before
    public void setUp() throws Exception {
        peripheral = new DeviceReaderPeripheral();
        peripheral.insertCard(new SimulatedCard());
        ReaderRange.bringIntoRange(peripheral, "Reader");
        BluetoothTerminalManager manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        manager.startScan();
        // The cast reaches the package-level queue methods that the CardTerminal interface lacks.
        terminal = (BluetoothTerminal) manager.terminals().list().get(0);
    }

    @Test
    public void failedConnectionAttemptEndsTheWaitWithItsStatus() throws Exception {
        peripheral.refuseConnections(true);
        CardException e = assertThrows(CardException.class, terminal::isCardPresent);
        // The cause carries the failed attempt's status as a GattStatusException.
        assertEquals(GattStatusException.class, e.getCause().getClass());
        peripheral.refuseConnections(false);
        // Once connections are allowed again, the same terminal connects, so the failed attempt
        // left nothing stuck.
        assertTrue(terminal.isCardPresent());
    }

    @Test
    public void notificationTakenAtOnceLeavesTheNextReadWaiting() throws Exception {
        terminal.enqueueData(new byte[] {1});
        // Data already queued comes back at once and empties the queue for the next read.
        assertArrayEquals(new byte[] {1}, terminal.dequeueData(1000));
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupt skips the enqueue, so the read below would run to its timeout.
                return;
            }
            terminal.enqueueData(new byte[] {2});
        }).start();
        // This read finds the queue empty and waits until the other thread enqueues after 300 ms,
        // well inside the 5000 ms limit.
        assertArrayEquals(new byte[] {2}, terminal.dequeueData(5000));
    }
}
