// Test stand-in for a Bluetooth LE device (a device, not rebuilt): a Robolectric shadow of
// BluetoothGatt that hands every GATT request of the library to the SimulatedPeripheral the gatt
// was connected to. The peripheral answers from its own worker thread.
package com.obvario.smartcardio.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Register with {@code @Config(shadows = ShadowGattPeripheral.class)} (or {@code shadows=} in
 * robolectric.properties). A gatt is attached when {@code BluetoothDevice.connectGatt} runs the
 * connection interceptor that {@link ReaderRange} installs; unattached gatts refuse every request.
 */
@Implements(BluetoothGatt.class)
public class ShadowGattPeripheral extends ShadowBluetoothGatt {
    private volatile SimulatedPeripheral peripheral;

    void attach(SimulatedPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    @Implementation
    protected void disconnect() {
        if (peripheral != null) {
            peripheral.disconnect(this);
        }
    }

    @Implementation
    protected void close() {
        if (peripheral != null) {
            peripheral.close(this);
        }
        super.close();
    }

    @Implementation
    protected boolean discoverServices() {
        return peripheral != null && peripheral.discover(this);
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return peripheral == null ? Collections.emptyList() : peripheral.services(this);
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return peripheral != null && peripheral.read(this, characteristic);
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        return peripheral != null && value != null
                && peripheral.write(this, characteristic, value.clone());
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        return peripheral != null && peripheral.isConnectedTo(this);
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue();
        return peripheral != null && value != null
                && peripheral.writeDescriptor(this, descriptor, value.clone());
    }
}
