/*
 * Runs a Bluetooth LE scan filtered on the service UUIDs of two reader types and turns each new
 * scan result into a CardTerminal. Results are added to a shared list under a lock on that list,
 * with one terminal per device address. The reader type comes from the first advertised UUID that
 * matches. A single ConnectionListener is both the readers' state listener and their owner. Its
 * monitor holds a changed flag that addReader and card events set and that waitForChange consumes.
 * The reader queries cast the CardTerminal back to BluetoothTerminal and use that reader's control
 * timeout.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Finds Bluetooth LE card readers and offers them as javax.smartcardio card terminals.
 */
public class BluetoothTerminalManager {

    /**
     * Told by the readers when a card goes in or out; a waitForChange caller then wakes.
     */
    static class ConnectionListener implements BluetoothTerminal.StateListener, BluetoothReader.Owner {

        /**
         * The flag keeps a change until waitForChange clears it, so a signal sent while no thread
         * waits is not lost.
         */
        static class Monitor {
            final Lock stateLock = new ReentrantLock();
            final Condition stateCondition = stateLock.newCondition();
            boolean stateChanged;
        }

        final Monitor monitor = new Monitor();

        /**
         * signalAll wakes every waiter, but only the first to retake the lock sees the flag set,
         * because it clears the flag; the others go back to waiting.
         */
        @Override
        public void onCardStateChanged() {
            monitor.stateLock.lock();
            try {
                monitor.stateChanged = true;
                monitor.stateCondition.signalAll();
            } finally {
                monitor.stateLock.unlock();
            }
        }
    }

    private final Context context;
    /** The readers found so far, guarded by synchronizing on the list. */
    private final ArrayList<CardTerminal> terminals = new ArrayList<>();
    /**
     * Returned by both getStateListener and getOwner, so all readers share one change flag.
     */
    private final ConnectionListener listener = new ConnectionListener();

    /**
     * stopScan must receive this same instance to stop the scan; single and batched results both
     * go through addReader.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addReader(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                addReader(result);
            }
        }
    };

    public BluetoothTerminalManager(Context context) {
        this.context = context;
    }

    public BluetoothCardTerminals terminals() {
        return new BluetoothCardTerminals(this);
    }

    /**
     * Starts a Bluetooth LE scan for the readers' services. Each reader seen for the first time
     * is added to the terminals and signalled as a change.
     */
    public void startScan() {
        // One filter per UUID; a result that matches any one filter is reported.
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : serviceUuids()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        getScanner().startScan(filters, new ScanSettings.Builder().build(), scanCallback);
    }

    public void stopScan() {
        getScanner().stopScan(scanCallback);
    }

    public int getBatteryStatus(CardTerminal terminal) throws CardException {
        // The cast in reader throws ClassCastException for a terminal that is not a
        // BluetoothTerminal.
        return reader(terminal).getBatteryStatus(reader(terminal).getTimeouts().getControlTimeout());
    }

    public int getBatteryLevel(CardTerminal terminal) throws CardException {
        return reader(terminal).getBatteryLevel(reader(terminal).getTimeouts().getControlTimeout());
    }

    public String getDeviceInfo(CardTerminal terminal, int infoId) throws CardException {
        return reader(terminal).getDeviceInfo(infoId, reader(terminal).getTimeouts().getControlTimeout());
    }

    public int getDeviceType(CardTerminal terminal) {
        return reader(terminal).getDeviceType();
    }

    /** Sets the reader's 16-byte authentication key; null restores the default. */
    public void setMasterKey(CardTerminal terminal, byte[] key) {
        reader(terminal).setAuthKey(key);
    }

    Context getContext() {
        return context;
    }

    List<CardTerminal> getTerminals() {
        // Returns the list itself, not a copy, so callers must also synchronize on it.
        return terminals;
    }

    ConnectionListener getStateListener() {
        return listener;
    }

    ConnectionListener getOwner() {
        return listener;
    }

    /**
     * Waits until a reader is added or a card goes in or out, and consumes that change. A timeout
     * of 0 waits without limit.
     */
    boolean waitForChange(long timeout) throws CardException {
        // Example: a timeout of 500 gives 500,000,000 ns, and awaitNanos returns what is left
        // after each wakeup. The loop therefore survives spurious wakeups and stops once the flag
        // is set or the time runs out. A negative timeout breaks at once and just reports the
        // current flag.
        ConnectionListener.Monitor monitor = listener.monitor;
        monitor.stateLock.lock();
        try {
            long remaining = TimeUnit.MILLISECONDS.toNanos(timeout);
            while (!monitor.stateChanged) {
                if (timeout == 0) {
                    monitor.stateCondition.await();
                } else if (remaining <= 0) {
                    break;
                } else {
                    remaining = monitor.stateCondition.awaitNanos(remaining);
                }
            }
            // Clearing here consumes the change, so a change signalled before the call makes it
            // return true at once.
            boolean changed = monitor.stateChanged;
            monitor.stateChanged = false;
            return changed;
        } catch (InterruptedException e) {
            // An interrupted wait surfaces as a CardException with the InterruptedException as its
            // cause.
            throw new CardException("waitForChange() failed", e);
        } finally {
            monitor.stateLock.unlock();
        }
    }

    private void addReader(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        synchronized (terminals) {
            for (CardTerminal terminal : terminals) {
                // Deduplicates by device address, so a reader seen again in later scan results is
                // ignored.
                if (((BluetoothTerminal) terminal).getDevice().getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            // A result with no scan record or no service UUIDs adds no terminal.
            List<ParcelUuid> advertised = result.getScanRecord() == null ? null
                    : result.getScanRecord().getServiceUuids();
            BluetoothTerminal reader = null;
            // Stops at the first advertised UUID found in either set; for each UUID the
            // BluetoothReaderDevice set is checked first.
            for (int i = 0; advertised != null && i < advertised.size() && reader == null; i++) {
                UUID uuid = advertised.get(i).getUuid();
                if (Arrays.asList(BluetoothReaderDevice.SUPPORTED_SERVICE_UUIDS).contains(uuid)) {
                    reader = new BluetoothReaderDevice(this, device);
                } else if (Arrays.asList(SecureBluetoothTerminal.serviceUuids).contains(uuid)) {
                    reader = new SecureBluetoothTerminal(this, device);
                }
            }
            if (reader == null) {
                return;
            }
            terminals.add(reader);
        }
        // Signalled after the list lock is released, and only when a terminal was actually added.
        listener.onCardStateChanged();
    }

    private List<UUID> serviceUuids() {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would reject
        // addAll.
        List<UUID> uuids = new ArrayList<>(Arrays.asList(BluetoothReaderDevice.SUPPORTED_SERVICE_UUIDS));
        uuids.addAll(Arrays.asList(SecureBluetoothTerminal.serviceUuids));
        return uuids;
    }

    private BluetoothLeScanner getScanner() {
        // Looked up on every call rather than cached.
        return context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
    }

    private static BluetoothTerminal reader(CardTerminal terminal) {
        return (BluetoothTerminal) terminal;
    }
}
