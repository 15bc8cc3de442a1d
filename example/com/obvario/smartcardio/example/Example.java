/*
 * Two simulated readers, each holding a simulated card, are placed in range before the manager is
 * created, so its scan can find them. For every listed terminal the test connects with any
 * protocol and sends one command on the basic channel. It prints the ATR, protocol, command and
 * response in hex, along with the battery and device info it queries through the manager. It then
 * disconnects, and scanning stops after the loop.
 */
package com.obvario.smartcardio.example;

import com.obvario.smartcardio.BluetoothTerminalManager;
import com.obvario.smartcardio.stubs.DeviceReaderPeripheral;
import com.obvario.smartcardio.stubs.ReaderRange;
import com.obvario.smartcardio.stubs.SecureReaderPeripheral;
import com.obvario.smartcardio.stubs.ShadowGattPeripheral;
import com.obvario.smartcardio.stubs.SimulatedCard;
import com.obvario.smartcardio.stubs.SimulatedPeripheral;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What an app does with the library, run under Robolectric with one stand-in reader of each kind
 * in range (see stubs/): find the readers, connect to each card, send one APDU, read the reader's
 * battery and firmware version, and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattPeripheral.class)
public class Example {

    @Test
    public void run() throws Exception {
        for (SimulatedPeripheral reader : new SimulatedPeripheral[] {
                new DeviceReaderPeripheral("2.10"), new SecureReaderPeripheral("2.00")}) {
            reader.insertCard(new SimulatedCard());
            // Each reader is registered under its class's simple name, such as
            // DeviceReaderPeripheral.
            ReaderRange.bringIntoRange(reader, reader.getClass().getSimpleName());
        }

        BluetoothTerminalManager manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
        manager.startScan();
        CardTerminals terminals = manager.terminals();
        // Waits at most 10000 ms for the set of terminals to change, and list() is read afterwards
        // either way.
        terminals.waitForChange(10000);

        for (CardTerminal terminal : terminals.list()) {
            Card card = terminal.connect("*");
            // With five data bytes and an Ne of 8, this encodes as the 11 bytes 00 CA 00 00 05 68
            // 65 6C 6C 6F 08.
            CommandAPDU command = new CommandAPDU(0x00, 0xCA, 0x00, 0x00, "hello".getBytes("US-ASCII"), 8);
            ResponseAPDU response = card.getBasicChannel().transmit(command);
            System.out.println("Terminal: " + terminal.getName());
            System.out.println("  ATR:      " + hex(card.getATR().getBytes()));
            System.out.println("  protocol: " + card.getProtocol());
            System.out.println("  command:  " + hex(command.getBytes()));
            System.out.println("  response: " + hex(response.getBytes()));
            System.out.println("  battery:  status " + manager.getBatteryStatus(terminal)
                    + ", level " + manager.getBatteryLevel(terminal));
            System.out.println("  firmware: " + manager.getDeviceInfo(terminal, 10790));
            // Passing false leaves the card without a reset.
            card.disconnect(false);
        }
        manager.stopScan();
    }

    /**
     * Writes two uppercase hex digits per byte, separated by spaces, with the trailing space
     * trimmed, so {0x90, 0x00} gives "90 00".
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b));
        }
        return builder.toString().trim();
    }
}
