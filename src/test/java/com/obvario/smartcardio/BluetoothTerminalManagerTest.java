/*
 * Brings two simulated readers of different kinds into range and checks that scanning lists each
 * of them as one terminal of the class for its kind. Nothing is listed before the scan, and a
 * second scan adds no duplicates.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvario.smartcardio.stubs.DeviceReaderPeripheral;
import com.obvario.smartcardio.stubs.ReaderRange;
import com.obvario.smartcardio.stubs.SecureReaderPeripheral;
import com.obvario.smartcardio.stubs.ShadowGattPeripheral;

import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattPeripheral.class)
public class BluetoothTerminalManagerTest {

    @Test
    public void scanTurnsEachReaderInRangeIntoOneTerminal() throws Exception {
        ReaderRange.bringIntoRange(new DeviceReaderPeripheral(), "AE44 reader");
        ReaderRange.bringIntoRange(new SecureReaderPeripheral(), "Secure reader");
        BluetoothTerminalManager manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        CardTerminals terminals = manager.terminals();
        // Before any scan the manager knows no terminal, so the wait times out and returns false.
        assertFalse(terminals.waitForChange(100));

        manager.startScan();
        assertTrue(terminals.waitForChange(5000));
        Map<String, Class<?>> found = new HashMap<>();
        for (CardTerminal terminal : terminals.list()) {
            found.put(terminal.getName(), terminal.getClass());
        }
        // The name given to each reader keys its terminal, so each reader kind maps to its own
        // terminal class.
        assertEquals(Map.of("AE44 reader", BluetoothReaderDevice.class,
                "Secure reader", SecureBluetoothTerminal.class), found);

        manager.stopScan();
        manager.startScan();
        // Scanning again finds the same two readers and keeps the count at two rather than adding
        // copies.
        assertEquals(2, terminals.list().size());
        manager.stopScan();
    }
}
