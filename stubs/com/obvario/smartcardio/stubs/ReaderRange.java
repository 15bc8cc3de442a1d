// Test stand-in for Bluetooth LE devices (devices, not rebuilt): puts a simulated reader
// peripheral "in range" of Robolectric's Bluetooth adapter, that is, a BluetoothDevice with a
// name, a ScanResult advertising the peripheral's service UUID in ShadowBluetoothLeScanner, and a
// GATT connection interceptor that attaches the peripheral to every gatt connected to the device.
package com.obvario.smartcardio.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.*;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

public final class ReaderRange {
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(1);

    private ReaderRange() {
    }

    /**
     * Makes the peripheral visible to BLE scans under the given name (a unique address is chosen)
     * and connectable through {@code device.connectGatt}. Scans already running get the result
     * at once; later scans get it when they start. Enables the default adapter.
     */
    public static BluetoothDevice bringIntoRange(SimulatedPeripheral peripheral, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        int n = NEXT_ADDRESS.getAndIncrement();
        BluetoothDevice device = adapter.getRemoteDevice(
                String.format("5A:1C:00:00:%02X:%02X", (n >> 8) & 0xFF, n & 0xFF));
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(peripheral::attach);

        ScanResult result = new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement(peripheral.getServiceUuid(), name)), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : match ? List.<ScanFilter>of() : scan.scanFilters()) {
                match |= filter.matches(result);
            }
            if (callback != null && match) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        return device;
    }

    /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
    static byte[] advertisement(UUID service, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) 17).put((byte) 0x07);
        b.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        b.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return b.array();
    }

}
